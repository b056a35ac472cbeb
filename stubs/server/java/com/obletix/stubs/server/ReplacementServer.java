// Stand-in for the app's servers: a small HTTP server on loopback that does the real work of the
// operations the app calls (see com.obletix.mobile.networking.NetworkHandler for the wire format).
package com.obletix.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;
public class ReplacementServer {
    /** One operation of the message protocol: the posted form values in, the reply's values out. */
    public interface Operation {
        Reply handle(Map<String, String> form) throws IOException;
    }

    /** A reply document: &lt;Response&gt; with one element per value, plus raw XML (lists) after them. */
    public static class Reply {
        private final StringBuilder mXml = new StringBuilder();

        public static Reply status(String status) {
            return new Reply().put("Status", status);
        }

        public Reply put(String name, Object value) {
            mXml.append('<').append(name).append('>').append(escape(String.valueOf(value))).append("</").append(name).append('>');
            return this;
        }

        public Reply raw(String xml) {
            mXml.append(xml);
            return this;
        }

        public String toXml() {
            return "<?xml version=\"1.0\" encoding=\"utf-8\"?><Response>" + mXml + "</Response>";
        }
    }

    private final HttpServer mServer;
    private final Map<String, Operation> mOperations = new ConcurrentHashMap<String, Operation>();

    private ReplacementServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                dispatch(exchange);
            }
        });
        Modules.registerAll(this);
        mServer.start();
    }

    /** Starts a server on a free loopback port. */
    public static ReplacementServer start() throws IOException {
        return new ReplacementServer(0);
    }

    public void stop() {
        mServer.stop(0);
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    /** "http://127.0.0.1:port/" */
    public String baseUrl() {
        return "http://" + mServer.getAddress().getAddress().getHostAddress() + ":" + port() + "/";
    }

    /** Adds an operation, reached by a POST to any path that ends in "/" + name. */
    public void operation(String name, Operation operation) {
        mOperations.put(name, operation);
    }

    /** Adds a handler of its own for the paths under prefix (images, venue search, ...). */
    public void context(String prefix, HttpHandler handler) {
        mServer.createContext(prefix, handler);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Operation operation = mOperations.get(path.substring(path.lastIndexOf('/') + 1));
        if (operation == null) {
            send(exchange, 404, "text/plain", "no such operation".getBytes(StandardCharsets.UTF_8));
            return;
        }
        try {
            Reply reply = operation.handle(parseForm(new String(IOUtils.toByteArray(exchange.getRequestBody()), StandardCharsets.UTF_8)));
            send(exchange, 200, "text/xml; charset=utf-8", reply.toXml().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    public static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return form;
    }

    public static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
