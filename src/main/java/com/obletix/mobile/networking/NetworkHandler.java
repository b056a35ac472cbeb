package com.obletix.mobile.networking;

import android.util.Log;

import com.obletix.mobile.listsharing.SyncMessage;
import com.obletix.mobile.util.AppInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Sends the web-service messages to the app's servers.
 * <p>
 * Wire format (shared with the replacement server):
 * <ul>
 * <li>Request: HTTP POST to {@link SimpleRequest#getTargetURI()}, by default
 * CLIP_URL + CLIP_CONTEXT + operation name (e.g. http://host/clip/Login).
 * Body: application/x-www-form-urlencoded, UTF-8, the message's values plus "nPID" (the PID).
 * Header User-Agent: AppInfo.getUserAgent().</li>
 * <li>Response: HTTP 200 with a UTF-8 XML document, any root element, e.g.
 * &lt;Response&gt;&lt;Status&gt;OK&lt;/Status&gt;&lt;Message/&gt;&lt;/Response&gt;.
 * Every child element of the root that has no child elements becomes a response value
 * (element name to its text). Nested elements (lists) are read by the message's own handler.</li>
 * <li>Any other HTTP status, an I/O failure or an unreadable document makes SendRequest return false.</li>
 * <li>The list sync (SyncMessage) does not go through SendRequest: ListSyncService posts its own
 * ciphered SOAP body to CLIP_URL + CLIP_CONTEXT + "Sync".</li>
 * </ul>
 */
public class NetworkHandler {
    private static final String TAG = "NetworkHandler";

    private static final int CONNECT_TIMEOUT_MS = 30000;
    private static final int READ_TIMEOUT_MS = 60000;

    /* Servers; the dev-server settings replace these (each ends with "/"). */
    public static String CLIP_URL = "http://clip.example/";
    public static String CLIP_CONTEXT = "services/";
    public static String COUPONWEB_URL = "http://couponweb.example/";
    public static String COUPONWEB_CONTEXT = "coupons/";

    private static String sPID = "";

    /** Sets the partner id sent with every request (and used by the list sync). */
    public static void setPID(String pid) {
        sPID = pid;
        SyncMessage.Request.PID = pid;
        SyncMessage.Response.PID = pid;
    }

    public static String getPID() {
        return sPID;
    }

    /** Base of every request: an operation name and the values posted with it. */
    public static abstract class SimpleRequest {
        protected HashMap<String, String> mValueMap = new LinkedHashMap<String, String>();

        /** The operation name, last part of the default target URI. */
        public abstract String getOperationName();

        public String getTargetURI() {
            return CLIP_URL + CLIP_CONTEXT + getOperationName();
        }

        public HashMap<String, String> getValues() {
            return mValueMap;
        }
    }

    /** Base of every response: the values read from the answer document. */
    public static abstract class SimpleResponse {
        protected HashMap<String, String> mResponseValues = new HashMap<String, String>();

        public HashMap<String, String> getResponseValues() {
            return mResponseValues;
        }

        /** The SAX handler reading the answer; messages returning lists extend ValueHandler. */
        protected DefaultHandler getResponseHandler() {
            return new ValueHandler();
        }

        /** Parses the answer document (a String); returns false when it cannot be read. */
        public boolean process(Object result) {
            try {
                SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader((String) result)), getResponseHandler());
                return true;
            } catch (Exception e) {
                Log.e(TAG, "Cannot parse response: " + e);
                return false;
            }
        }

        /** The element name, whether or not the parser reads namespaces. */
        protected static String name(String localName, String qName) {
            return (localName != null && localName.length() > 0) ? localName : qName;
        }

        /** Puts each leaf child of the root element into the response values. */
        protected class ValueHandler extends DefaultHandler {
            protected int mDepth = 0;
            private boolean mLeaf = false;
            protected StringBuilder mText = new StringBuilder();

            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                mDepth++;
                mLeaf = true;
                mText.setLength(0);
            }

            @Override
            public void endElement(String uri, String localName, String qName) throws SAXException {
                if (mDepth == 2 && mLeaf) {
                    mResponseValues.put(name(localName, qName), mText.toString());
                }
                mLeaf = false;
                mDepth--;
            }

            @Override
            public void characters(char[] ch, int start, int length) throws SAXException {
                mText.append(ch, start, length);
            }
        }
    }

    /**
     * Posts the request and reads the answer into the response. Blocking; call it on a worker thread.
     * Returns true when the server answered (read the response values), false on a network failure.
     */
    public static boolean SendRequest(SimpleRequest request, SimpleResponse response, AppInfo appInfo) {
        HttpURLConnection connection = null;
        try {
            StringBuilder body = new StringBuilder();
            Map<String, String> values = new LinkedHashMap<String, String>(request.getValues());
            values.put("nPID", sPID);
            for (Map.Entry<String, String> entry : values.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                String value = entry.getValue() == null ? "" : entry.getValue();
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
            }
            byte[] bytes = body.toString().getBytes("UTF-8");

            if (NetworkLogging.isLoggable()) {
                NetworkLogging.logv("POST " + request.getTargetURI() + " " + body);
            }
            connection = (HttpURLConnection) new URL(request.getTargetURI()).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(bytes.length);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            if (appInfo != null) {
                connection.setRequestProperty("User-Agent", appInfo.getUserAgent());
            }
            OutputStream out = connection.getOutputStream();
            out.write(bytes);
            out.close();

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "HTTP " + connection.getResponseCode() + " from " + request.getTargetURI());
                return false;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) > 0) {
                answer.write(buffer, 0, count);
            }
            in.close();
            String document = answer.toString("UTF-8");
            if (NetworkLogging.isLoggable()) {
                NetworkLogging.logv("Answer " + document);
            }
            return response.process(document);
        } catch (IOException e) {
            Log.e(TAG, "Request to " + request.getTargetURI() + " failed: " + e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
