/*
 * Builds an in-memory tree of elements from an XML document and writes it back as text. The JDK
 * DOM parser reads the document, and fill copies the DOM into XMLElement objects, after which the
 * tree is plain mutable data with ordered attributes and an ordered child list. getNodes walks
 * simple slash paths over child elements, and write serialises the tree recursively with escaping.
 * The ignoreCase flag is fixed per element and passed to every child created while parsing.
 */
package com.melrinia.util.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * XML-элемент: имя, атрибуты, текст и дочерние элементы.
 * <p>
 * Элемент, созданный с ignoreCase = true, хранит и ищет имена атрибутов в верхнем регистре.
 * Пути в getNodes/getSingleNode: "a/b", "*" (любой элемент), "attr[@NAME=ID]" (отбор по атрибуту).
 */
public class XMLElement {

    private String name;
    private final boolean ignoreCase;
    /**
     * Keeps insertion order, so attributes are written in the order they were read or set. Values
     * may be any object and are turned into text on read or write.
     */
    private final Map<String, Object> attributes = new LinkedHashMap<>();
    private final Vector<XMLElement> children = new Vector<>();
    /**
     * Text of a leaf element, or null when there is none; parsing sets it only for elements
     * without child elements.
     */
    private String content;

    public XMLElement() {
        this(null, false);
    }

    public XMLElement(String name) {
        this(name, false);
    }

    public XMLElement(String name, boolean ignoreCase) {
        this.name = name;
        this.ignoreCase = ignoreCase;
    }

    // ----------------------------------------------------------------- разбор

    public static XMLElement read(Reader reader) throws IOException {
        // The root created here is case-sensitive, so every parsed element is too.
        XMLElement element = new XMLElement();
        element.parseFromReader(reader);
        return element;
    }

    /**
     * @throws IllegalArgumentException если строка не является XML-документом
     */
    public static XMLElement makeFromString(String xml) {
        try {
            return read(new StringReader(xml));
        } catch (IOException e) {
            // Parse failures arrive from parseFromReader as IOException and are rethrown here as
            // IllegalArgumentException.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Разбирает XML-документ в этот элемент (корень документа).
     */
    public void parseFromReader(Reader reader) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setExpandEntityReferences(false);
            // Documents with a DOCTYPE are rejected, so no declared or external entities are read.
            // A parser without this feature fails at setFeature, and that error is reported as
            // IOException.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(new InputSource(reader));
            // State is reset only after a successful parse, so a failed parse leaves this element
            // unchanged.
            attributes.clear();
            children.clear();
            content = null;
            // The DOM root's tag becomes this element's name and replaces any earlier name.
            fill(this, document.getDocumentElement());
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Ошибка разбора XML: " + e.getMessage(), e);
        }
    }

    private static void fill(XMLElement target, Element source) {
        target.name = source.getTagName();
        NamedNodeMap attrs = source.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Node attr = attrs.item(i);
            // Going through setAttribute upper-cases the names when ignoreCase is set.
            target.setAttribute(attr.getNodeName(), attr.getNodeValue());
        }
        StringBuilder text = new StringBuilder();
        NodeList nodes = source.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                // Children inherit the parent's ignoreCase, so lookups behave the same over the
                // whole tree.
                XMLElement child = new XMLElement(null, target.ignoreCase);
                fill(child, (Element) node);
                target.addChild(child);
            } else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
                // Text from several text and CDATA nodes is joined; comments and processing
                // instructions are ignored.
                text.append(node.getNodeValue());
            }
        }
        // Mixed content is not kept: the text of an element with child elements is dropped. A
        // leaf's text is trimmed, and whitespace-only text is stored as null, so "<a> x </a>"
        // gives the content "x".
        if (target.children.isEmpty()) {
            String value = text.toString().trim();
            target.content = value.isEmpty() ? null : value;
        }
    }

    // ----------------------------------------------------------------- свойства

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    private String key(String attrName) {
        // With ignoreCase, "id" and "ID" name the same attribute; a null name passes through
        // unchanged.
        return ignoreCase && attrName != null ? attrName.toUpperCase() : attrName;
    }

    public void setAttribute(String attrName, Object value) {
        attributes.put(key(attrName), value);
    }

    public void removeAttribute(String attrName) {
        attributes.remove(key(attrName));
    }

    public Object getAttribute(String attrName) {
        return attributes.get(key(attrName));
    }

    public Enumeration<String> enumerateAttributeNames() {
        // The names are copied, so the enumeration is unaffected by later attribute changes.
        return Collections.enumeration(new ArrayList<>(attributes.keySet()));
    }

    public String getStringAttribute(String attrName) {
        return getStringAttribute(attrName, null);
    }

    public String getStringAttribute(String attrName, String defaultValue) {
        Object value = getAttribute(attrName);
        return value == null ? defaultValue : value.toString();
    }

    public int getIntAttribute(String attrName) {
        return getIntAttribute(attrName, 0);
    }

    public int getIntAttribute(String attrName, int defaultValue) {
        String value = getStringAttribute(attrName);
        // Surrounding spaces are trimmed; any other non-integer text throws NumberFormatException.
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }

    /**
     * @throws IllegalArgumentException если значение не равно ни trueValue, ни falseValue
     */
    public boolean getBooleanAttribute(String attrName, String trueValue, String falseValue, boolean defaultValue) {
        String value = getStringAttribute(attrName);
        if (value == null) {
            return defaultValue;
        }
        // The comparison is exact and case-sensitive, and if both markers are equal, true wins.
        if (value.equals(trueValue)) {
            return true;
        }
        if (value.equals(falseValue)) {
            return false;
        }
        throw new IllegalArgumentException("Недопустимое значение атрибута " + attrName + " элемента " + name + ": " + value);
    }

    // ----------------------------------------------------------------- дочерние элементы

    public void addChild(XMLElement child) {
        children.addElement(child);
    }

    public void removeChild(XMLElement child) {
        children.removeElement(child);
    }

    public Vector<XMLElement> getChildren() {
        // Returns the live list, so changes made through it change this element.
        return children;
    }

    public int countChildren() {
        return children.size();
    }

    public Enumeration<XMLElement> enumerateChildren() {
        return children.elements();
    }

    public Enumeration<XMLElement> getNodes() {
        return children.elements();
    }

    public Enumeration<XMLElement> getNodes(String path) {
        List<XMLElement> current = Collections.singletonList(this);
        // Each step replaces the current set with the matching children of all its members, in
        // document order. Empty steps are skipped, so a leading slash or "//" does not search
        // deeper, and an empty path returns this element itself. Example: "a/b[@ID=5]" finds the b
        // children of a children whose ID is "5".
        for (String step : path.split("/")) {
            if (step.isEmpty()) {
                continue;
            }
            List<XMLElement> next = new ArrayList<>();
            for (XMLElement element : current) {
                for (XMLElement child : element.children) {
                    if (child.matches(step)) {
                        next.add(child);
                    }
                }
            }
            current = next;
        }
        return Collections.enumeration(current);
    }

    public XMLElement getSingleNode(String path) {
        Enumeration<XMLElement> nodes = getNodes(path);
        return nodes.hasMoreElements() ? nodes.nextElement() : null;
    }

    /**
     * Шаг пути: "имя", "*" или "имя[@АТРИБУТ=значение]".
     */
    private boolean matches(String step) {
        String elementName = step;
        String attrName = null;
        String attrValue = null;
        int open = step.indexOf("[@");
        // A step that does not end in "]" is taken whole as an element name. Without "=", the
        // condition only requires the attribute to exist.
        if (open >= 0 && step.endsWith("]")) {
            elementName = step.substring(0, open);
            String condition = step.substring(open + 2, step.length() - 1);
            int eq = condition.indexOf('=');
            attrName = eq < 0 ? condition : condition.substring(0, eq);
            attrValue = eq < 0 ? null : condition.substring(eq + 1);
            // Matching single or double quotes around the value are stripped, so ID='5' and ID="5"
            // both equal ID=5.
            if (attrValue != null && attrValue.length() > 1
                    && (attrValue.startsWith("'") && attrValue.endsWith("'") || attrValue.startsWith("\"") && attrValue.endsWith("\""))) {
                attrValue = attrValue.substring(1, attrValue.length() - 1);
            }
        }
        if (!"*".equals(elementName) && !elementName.equals(name)) {
            return false;
        }
        if (attrName == null) {
            return true;
        }
        // getAttribute applies this element's case rule to the name, but the value comparison
        // itself is exact.
        Object value = getAttribute(attrName);
        return value != null && (attrValue == null || attrValue.equals(value.toString()));
    }

    // ----------------------------------------------------------------- запись

    public void write(Writer writer) throws IOException {
        writer.write('<');
        writer.write(name);
        for (Map.Entry<String, Object> entry : attributes.entrySet()) {
            // Attributes whose value is null are left out of the output.
            if (entry.getValue() == null) {
                continue;
            }
            writer.write(' ');
            writer.write(entry.getKey());
            writer.write("=\"");
            writer.write(escape(entry.getValue().toString()));
            writer.write('"');
        }
        // With no children and no text, the element is written self-closing, as in "<a x=\"1\"/>".
        if (children.isEmpty() && content == null) {
            writer.write("/>");
            return;
        }
        writer.write('>');
        // Text comes before the children, and names are written as stored, without escaping.
        if (content != null) {
            writer.write(escape(content));
        }
        for (XMLElement child : children) {
            child.write(writer);
        }
        writer.write("</");
        writer.write(name);
        writer.write('>');
    }

    /**
     * Covers the five XML special characters, so the same routine serves both text and quoted
     * attribute values.
     */
    private static String escape(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        StringWriter writer = new StringWriter();
        try {
            write(writer);
        } catch (IOException e) {
            // StringWriter does not throw IOException on write, so this only wraps the checked
            // exception.
            throw new IllegalStateException(e);
        }
        return writer.toString();
    }
}
