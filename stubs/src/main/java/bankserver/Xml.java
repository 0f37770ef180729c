// Stand-in for the bank's server (a server that can't be had): the small XML tree it reads from the
// client (JDK DOM parser underneath) and writes back in Cp1251. Not the bank's code.
package bankserver;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

final class Xml {

    static final Charset CP1251 = Charset.forName("windows-1251");

    final String name;
    final Map<String, String> attrs = new LinkedHashMap<>();
    final List<Xml> children = new ArrayList<>();
    String text;

    Xml(String name) {
        this.name = name;
    }

    static Xml parse(byte[] data) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        InputSource source = new InputSource(new InputStreamReader(new ByteArrayInputStream(data), CP1251));
        return from(factory.newDocumentBuilder().parse(source).getDocumentElement());
    }

    private static Xml from(Element e) {
        Xml x = new Xml(e.getTagName());
        NamedNodeMap a = e.getAttributes();
        for (int i = 0; i < a.getLength(); i++) {
            x.attrs.put(a.item(i).getNodeName(), a.item(i).getNodeValue());
        }
        StringBuilder sb = new StringBuilder();
        NodeList nodes = e.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                x.children.add(from((Element) n));
            } else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                sb.append(n.getNodeValue());
            }
        }
        x.text = sb.toString();
        return x;
    }

    /** Attribute by name, whatever its case (the client writes some elements with upper-cased names). */
    String attr(String name) {
        for (Map.Entry<String, String> e : attrs.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        return null;
    }

    Xml child(String name) {
        for (Xml c : children) {
            if (c.name.equalsIgnoreCase(name)) {
                return c;
            }
        }
        return null;
    }

    List<Xml> all(String name) {
        List<Xml> list = new ArrayList<>();
        for (Xml c : children) {
            if (c.name.equalsIgnoreCase(name)) {
                list.add(c);
            }
        }
        return list;
    }

    /** Path of child names, e.g. "body/documents". */
    Xml path(String path) {
        Xml x = this;
        for (String step : path.split("/")) {
            x = x == null ? null : x.child(step);
        }
        return x;
    }

    /** The name/value pairs of the `attr` children (registration blocks). */
    Map<String, String> attrPairs() {
        Map<String, String> m = new LinkedHashMap<>();
        for (Xml a : all("attr")) {
            m.put(a.attr("name").toUpperCase(), a.attr("val"));
        }
        return m;
    }

    Xml set(String name, Object value) {
        if (value != null) {
            attrs.put(name, value.toString());
        }
        return this;
    }

    Xml add(String childName) {
        Xml c = new Xml(childName);
        children.add(c);
        return c;
    }

    Xml text(String t) {
        text = t;
        return this;
    }

    byte[] bytes() {
        StringBuilder sb = new StringBuilder();
        write(sb);
        return sb.toString().getBytes(CP1251);
    }

    private void write(StringBuilder sb) {
        sb.append('<').append(name);
        for (Map.Entry<String, String> e : attrs.entrySet()) {
            sb.append(' ').append(e.getKey()).append("=\"").append(escape(e.getValue()).replace("\t", "&#9;")).append('"');
        }
        if (children.isEmpty() && (text == null || text.isEmpty())) {
            sb.append("/>");
            return;
        }
        sb.append('>');
        if (text != null) {
            sb.append(escape(text));
        }
        for (Xml c : children) {
            c.write(sb);
        }
        sb.append("</").append(name).append('>');
    }

    private static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return new String(bytes(), CP1251);
    }
}
