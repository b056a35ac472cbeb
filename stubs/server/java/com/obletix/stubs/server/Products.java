// Stand-in for the app's product server (UPC look-up and product images), not the real service.
package com.obletix.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The server's own product table, keyed by GTIN-14 (the UPC left-padded with zeros, so UPC-A
 * 012345678905 and EAN-13 0012345678905 are one product).
 * <ul>
 * <li>Operation "UPCSearch" (form value UPC): Status OK with Brand, Description, Size; or Status
 * FAIL with a Message when the table has no such product.</li>
 * <li>GET /_Images/&lt;90|200&gt;/&lt;md5 of the GTIN-14&gt;.jpg: a JPEG of that many pixels a side
 * for each product in the table; 404 for any other path.</li>
 * </ul>
 */
public class Products {
    private static final String[][] PRODUCTS = {
        // UPC, brand, description, size
        {"480000000017", "Northwind", "Northwind Cold Brew Coffee", "11 fl. oz."},
        {"480000000024", "Harbor Bakery", "Harbor Bakery Sourdough Loaf", "24 oz."},
        {"480000000031", "", "Sea Salt", "26 oz."},
        {"470000000018", "", "Bananas", "1 lb."},
        {"470000000063", "", "Whole milk", "1 gal."},
        {"470000000070", "Meadowvale", "Meadowvale Farmhouse Organic whole milk", "1 gal."},
    };

    private static final String IMAGES = "/_Images/";

    private final Map<String, String[]> mByGtin = new LinkedHashMap<String, String[]>();
    private final Map<String, String[]> mByImageHash = new LinkedHashMap<String, String[]>();

    Products() {
        for (String[] product : PRODUCTS) {
            String gtin = gtin14(product[0]);
            mByGtin.put(gtin, product);
            mByImageHash.put(md5(gtin), product);
        }
    }

    static void register(ReplacementServer server) {
        final Products products = new Products();
        server.operation("UPCSearch", new ReplacementServer.Operation() {
            @Override
            public ReplacementServer.Reply handle(Map<String, String> form) {
                return products.upcSearch(form.get("UPC"));
            }
        });
        server.context(IMAGES, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] image = products.image(exchange.getRequestURI().getPath().substring(IMAGES.length()));
                if (image == null) {
                    ReplacementServer.send(exchange, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
                } else {
                    ReplacementServer.send(exchange, 200, "image/jpeg", image);
                }
            }
        });
    }

    ReplacementServer.Reply upcSearch(String upc) {
        String[] product = (upc == null || !upc.matches("\\d{1,14}")) ? null : mByGtin.get(gtin14(upc));
        if (product == null) {
            return ReplacementServer.Reply.status("FAIL").put("Message", "No product with UPC " + upc);
        }
        return ReplacementServer.Reply.status("OK").put("Message", "")
                .put("Brand", product[1]).put("Description", product[2]).put("Size", product[3]);
    }

    /** path "90/&lt;hash&gt;.jpg" or "200/&lt;hash&gt;.jpg" */
    byte[] image(String path) throws IOException {
        String[] parts = path.split("/");
        if (parts.length != 2 || !(parts[0].equals("90") || parts[0].equals("200")) || !parts[1].endsWith(".jpg")) {
            return null;
        }
        String[] product = mByImageHash.get(parts[1].substring(0, parts[1].length() - 4));
        if (product == null) {
            return null;
        }
        int size = Integer.parseInt(parts[0]);
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        // One colour per product, taken from its UPC.
        Color colour = new Color(0x404040 | (Long.valueOf(product[0]).hashCode() & 0xBFBFBF));
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                image.setRGB(x, y, colour.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    static String gtin14(String upc) {
        StringBuilder padded = new StringBuilder(upc);
        while (padded.length() < 14) {
            padded.insert(0, '0');
        }
        return padded.toString();
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.US_ASCII))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
