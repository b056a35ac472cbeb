// Stand-in for the app's coupon servers (offers, featured programs, print engine, clip server), not the real service.
package com.obletix.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/**
 * The coupon operations: offers for a zip code or a location, featured programs, the offers a
 * user has loaded onto savings cards (user restrictions), adding offers to cards, e-mailing offers,
 * and the offer and program images. The offers are the server's own small table below; each is
 * valid in some zip regions (first digit of the zip code) or everywhere, and runs until the end of
 * the current month.
 */
public class Coupons {
    /** One offer of the table; regions are zip first digits, "" = everywhere. */
    static final class Entry {
        final int id, value, type, categoryId, slot;
        final String brand, burst, l1, l2, category, regions, stores;

        Entry(int id, String brand, String l1, String l2, int value, int type, int categoryId, String category,
                String burst, String regions, String stores, int slot) {
            this.id = id;
            this.brand = brand;
            this.l1 = l1;
            this.l2 = l2;
            this.value = value;
            this.type = type;
            this.categoryId = categoryId;
            this.category = category;
            this.burst = burst;
            this.regions = regions;
            this.stores = stores;
            this.slot = slot;
        }
    }

    /** Offer types: 0 print at home, 26 savings card, 27 both. Category ids are the product database's. */
    static final List<Entry> OFFERS = Arrays.asList(
            new Entry(1001, "Meadowvale", "$0.75 off", "Meadowvale Milk, any half gallon", 75, 0, 3, "Dairy", "New", "", "", 1),
            new Entry(1002, "Meadowvale", "$1.00 off", "Meadowvale Cheddar Cheese, 8 oz", 100, 27, 3, "Dairy", "", "", "1001", 2),
            new Entry(1003, "Hearthstone", "$0.50 off", "Hearthstone Sourdough Bread", 50, 0, 4, "Bakery", "", "0123", "", 3),
            new Entry(1004, "Summit Roasters", "$2.00 off", "Summit Roasters Coffee, 12 oz", 200, 0, 6, "Beverages", "Hot", "", "", 4),
            new Entry(1005, "Bubbly Springs", "Save $1.00", "Bubbly Springs Sparkling Water, 8 pack", 100, 26, 6, "Beverages", "", "", "1001,1002", 5),
            new Entry(1006, "Nonna Rosa", "$0.60 off", "Nonna Rosa Pasta Sauce", 60, 0, 7, "Pantry", "", "456789", "", 6),
            new Entry(1007, "Golden Grove", "$0.40 off", "Golden Grove Peanut Butter", 40, 0, 7, "Pantry", "", "", "", 7),
            new Entry(1008, "Polar Kitchen", "$1.50 off 2", "Polar Kitchen Frozen Pizza, any 2", 150, 0, 8, "Frozen", "", "0123", "", 8),
            new Entry(1009, "CleanRite", "$0.50 off", "CleanRite Dish Soap", 50, 26, 9, "Household", "", "", "1002", 9),
            new Entry(1010, "Crunchtime", "$1.00 off", "Crunchtime Potato Chips, 2 bags", 100, 0, 10, "Snacks", "", "456789", "", 10));

    /** Zip regions (first digit) with the latitude and longitude of their middle, for location requests. */
    private static final double[][] REGION_CENTRES = {
            {0, 42.4, -71.4}, {1, 41.5, -75.0}, {2, 37.5, -78.5}, {3, 32.5, -84.5}, {4, 40.0, -84.0},
            {5, 44.5, -93.5}, {6, 39.0, -94.5}, {7, 32.0, -96.5}, {8, 40.0, -108.0}, {9, 37.0, -120.0}};

    /** Featured programs: id, category id, offer ids (only those a request's offers include are sent). */
    private static final Object[][] PROGRAMS = {
            {501L, 3L, "1001,1002"},
            {502L, 6L, "1004,1005"}};

    /** Offers each user has loaded onto savings cards (user id as given; nothing else identifies users here). */
    final Map<String, Set<Integer>> mCardOffers = new ConcurrentHashMap<String, Set<Integer>>();
    /** The mails sent: address and offer ids. */
    final List<String[]> mOutbox = new CopyOnWriteArrayList<String[]>();

    private final String mImageBase;

    private static final Map<ReplacementServer, Coupons> INSTANCES = new ConcurrentHashMap<ReplacementServer, Coupons>();

    /** The coupons part of a running server (its outbox and card offers). */
    public static Coupons of(ReplacementServer server) {
        return INSTANCES.get(server);
    }

    /** The mails sent so far: {address, comma-separated offer ids}. */
    public List<String[]> outbox() {
        return mOutbox;
    }

    Coupons(ReplacementServer server) {
        mImageBase = server.baseUrl() + "offerimages/";
    }

    static void register(ReplacementServer server) {
        final Coupons coupons = new Coupons(server);
        server.operation("TargetedOffers", new ReplacementServer.Operation() {
            public ReplacementServer.Reply handle(Map<String, String> form) {
                return coupons.targetedOffers(form.get("zipcode"), form.get("lat"), form.get("lon"));
            }
        });
        server.operation("FeaturedPrograms", new ReplacementServer.Operation() {
            public ReplacementServer.Reply handle(Map<String, String> form) {
                return coupons.featuredPrograms();
            }
        });
        ReplacementServer.Operation restrictions = new ReplacementServer.Operation() {
            public ReplacementServer.Reply handle(Map<String, String> form) {
                return coupons.restrictions(form.get("userId"));
            }
        };
        server.operation("UserRestrictions", restrictions);
        server.operation("UserRestrictionsForCards", restrictions);
        server.operation("AddOffersToCards", new ReplacementServer.Operation() {
            public ReplacementServer.Reply handle(Map<String, String> form) {
                return coupons.addToCards(form.get("userId"), form.get("couponList"));
            }
        });
        server.operation("SendOffersByEmail", new ReplacementServer.Operation() {
            public ReplacementServer.Reply handle(Map<String, String> form) {
                return coupons.sendByEmail(form.get("email"), form.get("ids"));
            }
        });
        server.context("/offerimages/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                coupons.image(exchange);
            }
        });
        INSTANCES.put(server, coupons);
    }

    /** The zip region of a request: the zip's first digit, or the nearest region to lat/lon; -1 = none. */
    static int region(String zipcode, String lat, String lon) {
        if (lat != null && lat.length() > 0 && lon != null && lon.length() > 0) {
            double la = Double.parseDouble(lat), lo = Double.parseDouble(lon);
            int best = -1;
            double bestDistance = Double.MAX_VALUE;
            for (double[] centre : REGION_CENTRES) {
                double d = (centre[1] - la) * (centre[1] - la) + (centre[2] - lo) * (centre[2] - lo);
                if (d < bestDistance) {
                    bestDistance = d;
                    best = (int) centre[0];
                }
            }
            return best;
        }
        if (zipcode != null && zipcode.matches("\\d{5}") && !zipcode.equals("99999")) {
            return zipcode.charAt(0) - '0';
        }
        return -1;
    }

    static List<Entry> offersFor(int region) {
        List<Entry> result = new ArrayList<Entry>();
        for (Entry e : OFFERS) {
            if (e.regions.isEmpty() || (region >= 0 && e.regions.indexOf((char) ('0' + region)) >= 0)) {
                result.add(e);
            }
        }
        return result;
    }

    /** Offers run from the first to the last millisecond of the current month (UTC). */
    static long[] currentPeriod() {
        Calendar start = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        start.set(Calendar.DAY_OF_MONTH, 1);
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.MONTH, 1);
        return new long[] {start.getTimeInMillis(), end.getTimeInMillis() - 1};
    }

    public ReplacementServer.Reply targetedOffers(String zipcode, String lat, String lon) {
        boolean hasLocation = lat != null && lat.length() > 0;
        if (!hasLocation && (zipcode == null || !zipcode.matches("\\d{5}"))) {
            return ReplacementServer.Reply.status("InvalidZipcode");
        }
        long[] period = currentPeriod();
        StringBuilder xml = new StringBuilder("<Offers>");
        for (Entry e : offersFor(region(zipcode, lat, lon))) {
            xml.append("<Offer>");
            tag(xml, "offerId", e.id);
            tag(xml, "imageUrl", mImageBase + e.id + ".png");
            tag(xml, "value", e.value);
            tag(xml, "type", e.type);
            tag(xml, "brand", e.brand);
            tag(xml, "burst", e.burst);
            tag(xml, "summary", e.l1);
            tag(xml, "l1Text", e.l1);
            tag(xml, "l2Text", e.l2);
            tag(xml, "l3Text", "Limit one per purchase");
            tag(xml, "categoryId", e.categoryId);
            tag(xml, "categoryDescription", e.category);
            tag(xml, "expirationDate", period[1]);
            tag(xml, "activeDate", period[0]);
            tag(xml, "slot", e.slot);
            tag(xml, "pSpt", 2);
            tag(xml, "canHasADI", false);
            tag(xml, "storeIDs", e.stores);
            tag(xml, "stcDisclaimer", e.type == 0 ? "" : "Loads to your savings card");
            tag(xml, "upcPurchaseQty", e.l1.contains(" 2") ? 2 : 1);
            tag(xml, "upcQtyDesc", e.l1.contains(" 2") ? "2 items" : "1 item");
            tag(xml, "redemptionLimitText", "Print limit 2");
            xml.append("</Offer>");
        }
        return ReplacementServer.Reply.status("OK").raw(xml.append("</Offers>").toString());
    }

    ReplacementServer.Reply featuredPrograms() {
        long[] period = currentPeriod();
        StringBuilder xml = new StringBuilder("<Programs>");
        for (Object[] p : PROGRAMS) {
            xml.append("<Program>");
            tag(xml, "id", p[0]);
            tag(xml, "type", 1);
            tag(xml, "imgUrl", mImageBase + "program" + p[0] + ".png");
            tag(xml, "startDate", period[0] / 1000);
            tag(xml, "endDate", period[1] / 1000);
            tag(xml, "categoryId", p[1]);
            tag(xml, "couponIds", p[2]);
            xml.append("</Program>");
        }
        return ReplacementServer.Reply.status("OK").raw(xml.append("</Programs>").toString());
    }

    ReplacementServer.Reply restrictions(String userId) {
        if (userId == null || userId.length() == 0) {
            return ReplacementServer.Reply.status("NoUser");
        }
        StringBuilder xml = new StringBuilder("<Restrictions>");
        Set<Integer> onCard = mCardOffers.get(userId);
        if (onCard != null) {
            for (Integer id : onCard) {
                xml.append("<Restriction>");
                tag(xml, "offerId", id);
                xml.append("</Restriction>");
            }
        }
        return ReplacementServer.Reply.status("OK").raw(xml.append("</Restrictions>").toString());
    }

    ReplacementServer.Reply addToCards(String userId, String couponList) {
        if (userId == null || userId.length() == 0) {
            return ReplacementServer.Reply.status("NoUser");
        }
        Set<Integer> ids = new LinkedHashSet<Integer>();
        for (String id : split(couponList)) {
            Entry e = find(id);
            if (e == null || (e.type != 26 && e.type != 27)) {
                return ReplacementServer.Reply.status("InvalidOffer");
            }
            ids.add(e.id);
        }
        if (ids.isEmpty()) {
            return ReplacementServer.Reply.status("InvalidOffer");
        }
        Set<Integer> onCard = mCardOffers.get(userId);
        if (onCard == null) {
            onCard = new LinkedHashSet<Integer>();
            mCardOffers.put(userId, onCard);
        }
        onCard.addAll(ids);
        return ReplacementServer.Reply.status("OK");
    }

    ReplacementServer.Reply sendByEmail(String email, String ids) {
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return ReplacementServer.Reply.status("InvalidEmail");
        }
        List<String> offerIds = split(ids);
        if (offerIds.isEmpty()) {
            return ReplacementServer.Reply.status("InvalidOffer");
        }
        for (String id : offerIds) {
            if (find(id) == null) {
                return ReplacementServer.Reply.status("InvalidOffer");
            }
        }
        mOutbox.add(new String[] {email, String.join(",", offerIds)});
        return ReplacementServer.Reply.status("OK");
    }

    /** GET /offerimages/&lt;offerId&gt;.png or program&lt;id&gt;.png: a small PNG coloured by the offer's category. */
    void image(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/offerimages/".length());
        Entry e = name.endsWith(".png") ? find(name.substring(0, name.length() - 4)) : null;
        int hue = -1;
        if (e != null) {
            hue = e.categoryId;
        } else {
            for (Object[] p : PROGRAMS) {
                if (name.equals("program" + p[0] + ".png")) {
                    hue = ((Long) p[1]).intValue();
                }
            }
        }
        if (hue < 0) {
            ReplacementServer.send(exchange, 404, "text/plain", "no such image".getBytes("UTF-8"));
            return;
        }
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB(hue / 11f, 0.6f, 0.9f);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        ReplacementServer.send(exchange, 200, "image/png", out.toByteArray());
    }

    private static Entry find(String id) {
        for (Entry e : OFFERS) {
            if (String.valueOf(e.id).equals(id.trim())) {
                return e;
            }
        }
        return null;
    }

    private static List<String> split(String list) {
        List<String> result = new ArrayList<String>();
        if (list != null) {
            for (String s : list.split(",")) {
                if (s.trim().length() > 0) {
                    result.add(s.trim());
                }
            }
        }
        return result;
    }

    private static void tag(StringBuilder xml, String name, Object value) {
        xml.append('<').append(name).append('>').append(ReplacementServer.escape(String.valueOf(value))).append("</").append(name).append('>');
    }
}
