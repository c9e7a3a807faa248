/*
 * Replacement for the product's server, used by the tests and the start (not the product's code):
 * its XML helpers. Each frame is parsed with the JDK's DOM; answers are written as strings.
 */
package org.evroren.server;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

final class Xml {

    private static DocumentBuilder builder;

    private Xml() {
    }

    static synchronized Element parse(String text) throws Exception {

        if (builder == null) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            builder = factory.newDocumentBuilder();
        }
        return builder.parse(new InputSource(new StringReader(text))).getDocumentElement();
    }

    static String esc(String s) {

        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                case '\r': sb.append("&#13;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Writes an element back as XML (namespace declarations are kept as the attributes they were).
     */
    static String str(Node node) {

        StringBuilder sb = new StringBuilder();
        write(sb, node);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Node node) {

        if (node.getNodeType() == Node.ELEMENT_NODE) {
            Element e = (Element) node;
            sb.append('<').append(e.getTagName());
            NamedNodeMap attributes = e.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                Node a = attributes.item(i);
                sb.append(' ').append(a.getNodeName()).append("=\"").append(esc(a.getNodeValue())).append('"');
            }
            if (!e.hasChildNodes()) {
                sb.append("/>");
                return;
            }
            sb.append('>');
            for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
                write(sb, c);
            }
            sb.append("</").append(e.getTagName()).append('>');
        } else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
            sb.append(esc(node.getNodeValue()));
        }
    }

    static String attr(Element e, String name) {

        return e != null && e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    static List<Element> children(Element e) {

        List<Element> list = new ArrayList<Element>();
        for (Node c = e == null ? null : e.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.getNodeType() == Node.ELEMENT_NODE) {
                list.add((Element) c);
            }
        }
        return list;
    }

    static String text(Element e, String localName) {

        for (Element c : children(e)) {
            if (localName.equals(c.getLocalName())) {
                return c.getTextContent();
            }
        }
        return null;
    }

    /**
     * The named children of a project IQ element or list (string, long, boolean, bitmap, value, list).
     */
    static Map<String, Element> named(Element e) {

        Map<String, Element> map = new LinkedHashMap<String, Element>();
        for (Element c : children(e)) {
            if (c.hasAttribute("name")) {
                map.put(c.getAttribute("name"), c);
            }
        }
        return map;
    }

    static UUID uuid(Map<String, Element> values, String name) {

        try {
            return UUID.fromString(values.get(name).getTextContent().trim());
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * A named value of the project IQs: a String becomes string, Long/Integer long, Boolean boolean,
     * byte[] bitmap (base64), UUID string, null a name-only value, a List an unnamed-item list.
     */
    static String value(String name, Object value) {

        String n = name == null ? "" : " name=\"" + esc(name) + "\"";
        if (value == null) {
            return "<value" + n + "/>";
        }
        if (value instanceof List) {
            StringBuilder sb = new StringBuilder("<list" + n + ">");
            for (Object item : (List<?>) value) {
                sb.append(value(null, item));
            }
            return sb.append("</list>").toString();
        }
        String type = value instanceof Long || value instanceof Integer ? "long" : value instanceof Boolean ? "boolean"
                : value instanceof byte[] ? "bitmap" : "string";
        String text = value instanceof byte[] ? Base64.getEncoder().encodeToString((byte[]) value) : value.toString();
        return "<" + type + n + ">" + esc(text) + "</" + type + ">";
    }

    /**
     * The attributes of an API call as XML values keyed by name.
     */
    static Map<String, String> values(Map<String, ?> attributes) {

        Map<String, String> map = new LinkedHashMap<String, String>();
        if (attributes != null) {
            for (Map.Entry<String, ?> entry : attributes.entrySet()) {
                map.put(entry.getKey(), value(entry.getKey(), entry.getValue()));
            }
        }
        return map;
    }

    static String list(String name, Iterable<String> items) {

        StringBuilder sb = new StringBuilder("<list name=\"" + esc(name) + "\">");
        for (String item : items) {
            sb.append(item);
        }
        return sb.append("</list>").toString();
    }
}
