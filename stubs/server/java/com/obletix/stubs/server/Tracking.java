// Stand-in for the app's usage-tracking server (TrackingNetworkCall's https POST of ua_backup.db), not the real server.
package com.obletix.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
/**
 * The tracking part: an HTTPS listener of its own on loopback (TrackingNetworkCall builds an https
 * address), whose certificate is the test keystore (system property obletix.tracking.keystore,
 * default src/test/resources/tls/server.p12, password "changeit"); the JVM that calls it trusts it
 * through javax.net.ssl.trustStore. It takes a POST to /Track.ashx whose body is an SQLite file and
 * whose query names the device (did), keeps it, and answers 200; anything else gets 400 or 404.
 * The listener is one per JVM; each server started gets its own store of uploads.
 */
public class Tracking {
    public static final String PATH = "/Track.ashx";
    private static final byte[] SQLITE_HEADER = "SQLite format 3\0".getBytes(StandardCharsets.US_ASCII);

    /** One upload: its query values and the database file as received. */
    public static class Upload {
        public final Map<String, String> query;
        public final byte[] database;

        Upload(Map<String, String> query, byte[] database) {
            this.query = query;
            this.database = database;
        }
    }

    private static HttpsServer sListener;
    private static volatile Tracking sCurrent;
    private static final Map<ReplacementServer, Tracking> sByServer = new WeakHashMap<ReplacementServer, Tracking>();

    private final List<Upload> mUploads = Collections.synchronizedList(new ArrayList<Upload>());

    static void register(ReplacementServer server) {
        Tracking tracking = new Tracking();
        synchronized (Tracking.class) {
            try {
                startListener();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            sByServer.put(server, tracking);
        }
        sCurrent = tracking;
    }

    /** The tracking part of a started server. */
    public static synchronized Tracking of(ReplacementServer server) {
        return sByServer.get(server);
    }

    /** "localhost:port", the value of the app's UA_AUTHORITY setting. */
    public static synchronized String authority() {
        return "localhost:" + sListener.getAddress().getPort();
    }

    /** The uploads received so far, oldest first. */
    public List<Upload> uploads() {
        synchronized (mUploads) {
            return new ArrayList<Upload>(mUploads);
        }
    }

    private static void startListener() throws IOException {
        if (sListener != null) {
            return;
        }
        try {
            sListener = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            sListener.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        sListener.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "tracking-https");
            thread.setDaemon(true);
            return thread;
        }));
        sListener.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Tracking current = sCurrent;
                current.receive(exchange);
            }
        });
        // The listener lives as long as the JVM: started from a daemon thread, its dispatcher is one too.
        Thread starter = new Thread(sListener::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static SSLContext sslContext() throws IOException, GeneralSecurityException {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("obletix.tracking.keystore", "src/test/resources/tls/server.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private void receive(HttpExchange exchange) throws IOException {
        byte[] body = IOUtils.toByteArray(exchange.getRequestBody());
        if (!PATH.equals(exchange.getRequestURI().getPath()) || !"POST".equals(exchange.getRequestMethod())) {
            ReplacementServer.send(exchange, 404, "text/plain", "no such page".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String rawQuery = exchange.getRequestURI().getRawQuery();
        Map<String, String> query = ReplacementServer.parseForm(rawQuery == null ? "" : rawQuery);
        boolean isDatabase = body.length >= SQLITE_HEADER.length
                && Arrays.equals(Arrays.copyOf(body, SQLITE_HEADER.length), SQLITE_HEADER);
        if (!isDatabase || query.get("did") == null || query.get("did").isEmpty()) {
            ReplacementServer.send(exchange, 400, "text/plain", "expected a device id and an SQLite file".getBytes(StandardCharsets.UTF_8));
            return;
        }
        mUploads.add(new Upload(query, body));
        ReplacementServer.send(exchange, 200, "text/plain", new byte[0]);
    }
}
