// Stand-in for the outside ksoap2 library (org.ksoap2), which no registry here serves. Written from
// this project's callers: writes bodyOut as a SOAP request and reads a SOAP response into bodyIn.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class SoapSerializationEnvelope extends SoapEnvelope {

    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    private static final String XSD = "http://www.w3.org/2001/XMLSchema";

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** The first property of the response body; throws the fault the server answered with. */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        SoapObject body = (SoapObject) bodyIn;
        // When the body has several properties, only the first comes back here, whereas ksoap2's
        // getResponse returns all of them in a Vector.
        return body == null || body.properties.isEmpty() ? null : body.getProperty(0);
    }

    /** The request document: bodyOut inside the Envelope and Body of this version. */
    public byte[] createRequestData() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        xml.append("<v:Envelope xmlns:v=\"").append(getEnvelopeNamespace())
                .append("\" xmlns:i=\"").append(XSI).append("\" xmlns:d=\"").append(XSD).append("\">")
                .append("<v:Header/><v:Body>");
        SoapObject request = (SoapObject) bodyOut;
        xml.append("<n0:").append(request.name).append(" xmlns:n0=\"").append(escape(request.namespace)).append("\">");
        writeProperties(xml, request);
        xml.append("</n0:").append(request.name).append("></v:Body></v:Envelope>");
        return xml.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void writeProperties(StringBuilder xml, SoapObject object) {
        for (PropertyInfo info : object.properties) {
            xml.append('<').append(info.name);
            if (info.value == null) {
                xml.append(" i:nil=\"true\"/>");
                continue;
            }
            String type = xsdType(info.type);
            if (type != null) {
                xml.append(" i:type=\"d:").append(type).append('"');
            }
            xml.append('>');
            if (info.value instanceof SoapObject) {
                writeProperties(xml, (SoapObject) info.value);
            } else {
                xml.append(escape(info.value.toString()));
            }
            xml.append("</").append(info.name).append('>');
        }
    }

    private static String xsdType(Object type) {
        if (type == String.class) return "string";
        if (type == Integer.class) return "int";
        if (type == Long.class) return "long";
        if (type == Boolean.class) return "boolean";
        if (type == Double.class) return "double";
        if (type == Float.class) return "float";
        return null;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Reads a response document: the Body's element goes to bodyIn, a Fault as a SoapFault. */
    public void parseResponse(InputStream in) throws IOException, XmlPullParserException {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(in, null);
        while (!(parser.next() == XmlPullParser.START_TAG && "Body".equals(parser.getName()))) {
            if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("no SOAP Body in response");
            }
        }
        bodyIn = null;
        if (parser.nextTag() != XmlPullParser.START_TAG) {
            return;
        }
        boolean fault = "Fault".equals(parser.getName());
        Object body = readElement(parser);
        // Both SOAP versions give a plain SoapFault here, whereas ksoap2 gives its SoapFault12
        // subclass for SOAP 1.2 faults.
        if (fault) {
            // SOAP 1.1 names faultcode and faultstring; SOAP 1.2 nests Code/Value and Reason/Text.
            bodyIn = new SoapFault(findText(body, "faultcode", "Value"), findText(body, "faultstring", "Text"));
        } else {
            bodyIn = body instanceof SoapObject ? body : new SoapObject(parser.getNamespace(), parser.getName());
        }
    }

    /** An element holding only text becomes a SoapPrimitive, any other a SoapObject of its children. */
    private static Object readElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        SoapObject object = new SoapObject(parser.getNamespace(), parser.getName());
        boolean nil = "true".equals(parser.getAttributeValue(XSI, "nil"));
        StringBuilder text = new StringBuilder();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String childName = parser.getName();
                object.addProperty(childName, readElement(parser));
            } else if (parser.getEventType() == XmlPullParser.TEXT) {
                text.append(parser.getText());
            }
        }
        if (!object.properties.isEmpty()) {
            return object;
        }
        return nil ? null : new SoapPrimitive(text.toString());
    }

    private static String findText(Object node, String... names) {
        if (!(node instanceof SoapObject)) {
            return null;
        }
        for (PropertyInfo info : ((SoapObject) node).properties) {
            for (String name : names) {
                if (name.equals(info.name) && info.value instanceof SoapPrimitive) {
                    return info.value.toString();
                }
            }
            String nested = findText(info.value, names);
            if (nested != null) {
                return nested;
            }
        }
        return null;
    }
}
