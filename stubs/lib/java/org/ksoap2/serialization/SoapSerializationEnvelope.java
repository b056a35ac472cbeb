// Stand-in for ksoap2-android (not served by any registry), written from its callers here; not the real library.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Envelope whose body is a SoapObject tree. Writing: bodyOut's properties become child elements
 * (in bodyOut's namespace when dotNet, unqualified otherwise), typed with xsi:type unless
 * implicitTypes, and with a root="1" mark on the body element when adornments are on. Reading:
 * the Body's element becomes bodyIn as a SoapObject (leaf elements as String properties), or a
 * SoapFault when it is a Fault.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {

    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    private static final String XSD = "http://www.w3.org/2001/XMLSchema";
    private static final String ENC_1_2 = "http://www.w3.org/2003/05/soap-encoding";
    private static final String ENC_1_1 = "http://schemas.xmlsoap.org/soap/encoding/";

    /** When true no xsi:type attributes are written. */
    public boolean implicitTypes;

    /** When true child elements are qualified with their parent's namespace, as .NET services expect. */
    public boolean dotNet;

    private boolean mAddAdornments = true;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setAddAdornments(boolean addAdornments) {
        mAddAdornments = addAdornments;
    }

    @Override
    protected void writeBody(XmlSerializer writer) throws IOException {
        if (bodyOut instanceof SoapObject) {
            SoapObject body = (SoapObject) bodyOut;
            writer.setPrefix("i", XSI);
            writer.setPrefix("d", XSD);
            writer.setPrefix(dotNet ? "" : "n0", body.getNamespace());
            writer.startTag(body.getNamespace(), body.getName());
            if (mAddAdornments) {
                writer.attribute(version == VER12 ? ENC_1_2 : ENC_1_1, "root", "1");
            }
            writeProperties(writer, body);
            writer.endTag(body.getNamespace(), body.getName());
        }
    }

    private void writeProperties(XmlSerializer writer, SoapObject object) throws IOException {
        String namespace = dotNet ? object.getNamespace() : "";
        for (int i = 0; i < object.getPropertyCount(); i++) {
            String name = object.getPropertyName(i);
            Object value = object.getProperty(i);
            writer.startTag(namespace, name);
            if (value == null) {
                writer.attribute(XSI, "nil", "true");
            }
            else if (value instanceof SoapObject) {
                writeProperties(writer, (SoapObject) value);
            }
            else {
                if (!implicitTypes) {
                    writer.attribute(XSI, "type", "d:" + xsdType(value));
                }
                writer.text(value.toString());
            }
            writer.endTag(namespace, name);
        }
    }

    private static String xsdType(Object value) {
        if (value instanceof Integer) {
            return "int";
        }
        if (value instanceof Long) {
            return "long";
        }
        if (value instanceof Boolean) {
            return "boolean";
        }
        return "string";
    }

    @Override
    public void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
        bodyIn = null;
        if (parser.nextTag() == XmlPullParser.START_TAG) {
            if (env.equals(parser.getNamespace()) && "Fault".equals(parser.getName())) {
                bodyIn = readFault(parser);
            }
            else {
                bodyIn = readElement(parser);
            }
        }
    }

    /**
     * Reads the element the parser is on up to its end tag: a String for a leaf element, else a
     * SoapObject holding its children.
     */
    private Object readElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        SoapObject object = new SoapObject(parser.getNamespace(), parser.getName());
        StringBuilder text = new StringBuilder();
        boolean hasChildren = false;
        int type;
        while ((type = parser.next()) != XmlPullParser.END_TAG) {
            if (type == XmlPullParser.START_TAG) {
                hasChildren = true;
                String name = parser.getName();
                object.addProperty(name, readElement(parser));
            }
            else if (type == XmlPullParser.TEXT) {
                text.append(parser.getText());
            }
            else if (type == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unexpected end of SOAP body");
            }
        }
        return hasChildren ? object : text.toString();
    }

    /**
     * The fault's reason is the text of faultstring (SOAP 1.1) or of Reason/Text (SOAP 1.2).
     */
    private SoapFault readFault(XmlPullParser parser) throws IOException, XmlPullParserException {
        int depth = parser.getDepth();
        String reason = null;
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
            int type = parser.getEventType();
            if (type == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unterminated SOAP Fault");
            }
            if (type == XmlPullParser.START_TAG && reason == null
                    && ("faultstring".equals(parser.getName()) || "Text".equals(parser.getName()))) {
                reason = parser.nextText();
            }
        }
        return new SoapFault(reason);
    }
}
