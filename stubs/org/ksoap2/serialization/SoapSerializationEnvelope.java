// Stand-in for ksoap2-android's SoapSerializationEnvelope: writes the request envelope
// (SOAP 1.2 for version 120, else SOAP 1.1) and reads the method's result text or fault.
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapSerializationEnvelope {
    public static final int VER12 = 120;
    static final String ENV12 = "http://www.w3.org/2003/05/soap-envelope";
    static final String ENV11 = "http://schemas.xmlsoap.org/soap/envelope/";

    public final int version;
    public boolean dotNet;
    public Object bodyOut;
    private Object response;

    public SoapSerializationEnvelope(int version) {
        this.version = version;
    }

    /**
     * The result is kept as plain text, so this gives a String here; ksoap2 gives a SoapPrimitive
     * for a simple result (its toString is that text) or a SoapObject for a structured one.
     */
    public Object getResponse() {
        return response;
    }

    /** namespace + method name, the action of the call */
    public String getAction() {
        SoapObject rpc = (SoapObject) bodyOut;
        return rpc.namespace + rpc.name;
    }

    public String toXml() {
        SoapObject rpc = (SoapObject) bodyOut;
        String method = dotNet ? rpc.name : "n0:" + rpc.name;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        xml.append("<v:Envelope xmlns:v=\"").append(version == VER12 ? ENV12 : ENV11).append("\"><v:Body>");
        xml.append('<').append(method).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"").append(escape(rpc.namespace)).append("\">");
        for (int i = 0; i < rpc.propertyNames.size(); i++) {
            String name = rpc.propertyNames.get(i);
            Object value = rpc.propertyValues.get(i);
            xml.append('<').append(name).append('>').append(escape(value == null ? "" : value.toString()));
            xml.append("</").append(name).append('>');
        }
        xml.append("</").append(method).append("></v:Body></v:Envelope>");
        return xml.toString();
    }

    /** Reads a response envelope: keeps the result element's text, or throws the fault's reason. */
    public void parse(InputStream in) throws IOException {
        Element body;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler(null); // a parse error is thrown, not printed
            body = child(builder.parse(in).getDocumentElement(), "Body");
        } catch (Exception e) {
            throw new IOException("not a SOAP envelope: " + e.getMessage(), e);
        }
        Element first = body == null ? null : child(body, null);
        if (first != null && "Fault".equals(first.getLocalName())) {
            Element reason = child(first, "Reason");
            Element text = reason != null ? child(reason, "Text") : child(first, "faultstring");
            // A fault is thrown here, from parse and so from the transport's call, as a plain
            // IOException carrying the reason text; in ksoap2 the fault becomes a SoapFault that
            // getResponse throws.
            throw new IOException(text != null ? text.getTextContent() : first.getTextContent());
        }
        Element result = first == null ? null : child(first, null);
        response = result == null ? null : result.getTextContent();
    }

    /** the first child element with that local name (any name when null) */
    private static Element child(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName())))
                return (Element) n;
        }
        return null;
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
