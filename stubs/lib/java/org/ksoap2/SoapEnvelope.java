// Stand-in for ksoap2-android (not served by any registry), written from its callers here; not the real library.
package org.ksoap2;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * A SOAP envelope: bodyOut is written into the request's Body, and the reply's Body content
 * (or a SoapFault) is read into bodyIn. Subclasses say how a body is written and read.
 */
public abstract class SoapEnvelope {

    /** SOAP 1.2; any other version number means SOAP 1.1. */
    public static final int VER12 = 120;

    private static final String ENV_1_2 = "http://www.w3.org/2003/05/soap-envelope";
    private static final String ENV_1_1 = "http://schemas.xmlsoap.org/soap/envelope/";

    public int version;

    /** Namespace of the Envelope, Header, Body and Fault elements. */
    public String env;

    public Object bodyOut;

    public Object bodyIn;

    public SoapEnvelope(int version) {
        this.version = version;
        env = (version == VER12) ? ENV_1_2 : ENV_1_1;
    }

    /**
     * Writes Envelope and Body, with bodyOut inside the Body.
     */
    public void write(XmlSerializer writer) throws IOException {
        writer.setPrefix("v", env);
        writer.startTag(env, "Envelope");
        writer.startTag(env, "Body");
        writeBody(writer);
        writer.endTag(env, "Body");
        writer.endTag(env, "Envelope");
    }

    /**
     * Reads a reply from its start: Envelope, an optional Header (skipped), then the Body through
     * parseBody, which is called with the parser on the Body start tag.
     */
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, env, "Envelope");
        parser.nextTag();
        if ("Header".equals(parser.getName())) {
            int depth = parser.getDepth();
            while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
                if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                    throw new XmlPullParserException("Unterminated SOAP Header");
                }
            }
            parser.nextTag();
        }
        parser.require(XmlPullParser.START_TAG, env, "Body");
        parseBody(parser);
    }

    /**
     * Writes bodyOut as the Body's content.
     */
    protected abstract void writeBody(XmlSerializer writer) throws IOException;

    /**
     * Reads the Body's content into bodyIn; the parser is on the Body start tag.
     */
    public abstract void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException;
}
