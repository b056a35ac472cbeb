// Stand-in for ksoap2-android (not served by any registry), written from its callers here; not the real library.
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Posts a SOAP envelope to url over HTTP and reads the reply into the envelope's bodyIn.
 */
public class HttpTransportSE {

    /** When true, requestDump and responseDump keep the last request and reply text. */
    public boolean debug;

    public String requestDump;

    public String responseDump;

    protected String url;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    /**
     * Writes the envelope, POSTs it with the given SOAPAction, and parses the reply (an error
     * reply's body too, since SOAP faults come with HTTP 500) into envelope.bodyIn.
     *
     * @throws SoapFault when the reply is a SOAP Fault
     */
    public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
        XmlPullParserFactory xmlFactory = XmlPullParserFactory.newInstance();
        xmlFactory.setNamespaceAware(true);
        ByteArrayOutputStream requestBytes = new ByteArrayOutputStream();
        XmlSerializer writer = xmlFactory.newSerializer();
        writer.setOutput(requestBytes, "UTF-8");
        writer.startDocument("UTF-8", null);
        envelope.write(writer);
        writer.endDocument();
        writer.flush();
        byte[] request = requestBytes.toByteArray();
        requestDump = debug ? new String(request, "UTF-8") : null;
        responseDump = null;

        ServiceConnection connection = getServiceConnection();
        byte[] response;
        try {
            connection.setRequestProperty("SOAPAction", (soapAction == null) ? "\"\"" : soapAction);
            connection.setRequestProperty("Content-Type", (envelope.version == SoapEnvelope.VER12)
                    ? "application/soap+xml; charset=utf-8" : "text/xml; charset=utf-8");
            connection.setRequestMethod("POST");
            connection.connect();

            OutputStream os = connection.openOutputStream();
            os.write(request);
            os.close();

            InputStream is;
            try {
                is = connection.openInputStream();
            }
            catch (IOException e) {
                is = connection.getErrorStream();
                if (is == null) {
                    throw e;
                }
            }
            response = IOUtils.toByteArray(is);
            is.close();
        }
        finally {
            connection.disconnect();
        }
        if (debug) {
            responseDump = new String(response, "UTF-8");
        }

        XmlPullParser parser = xmlFactory.newPullParser();
        parser.setInput(new ByteArrayInputStream(response), null);
        envelope.parse(parser);
        if (envelope.bodyIn instanceof SoapFault) {
            throw (SoapFault) envelope.bodyIn;
        }
    }

    /**
     * A new connection to url for one call.
     */
    protected ServiceConnection getServiceConnection() throws IOException {
        return new HttpServiceConnection(url);
    }

    private static class HttpServiceConnection implements ServiceConnection {
        private final HttpURLConnection mConnection;

        HttpServiceConnection(String url) throws IOException {
            mConnection = (HttpURLConnection) new URL(url).openConnection();
            mConnection.setUseCaches(false);
            mConnection.setDoOutput(true);
            mConnection.setDoInput(true);
        }

        public void connect() throws IOException {
            mConnection.connect();
        }

        public void disconnect() {
            mConnection.disconnect();
        }

        public void setRequestProperty(String name, String value) {
            mConnection.setRequestProperty(name, value);
        }

        public void setRequestMethod(String requestMethod) throws IOException {
            mConnection.setRequestMethod(requestMethod);
        }

        public OutputStream openOutputStream() throws IOException {
            return mConnection.getOutputStream();
        }

        public InputStream openInputStream() throws IOException {
            return mConnection.getInputStream();
        }

        public InputStream getErrorStream() {
            return mConnection.getErrorStream();
        }
    }
}
