package valvirel.core.trampolines;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Text values read out of parsed XML (StAX, DOM) and JSON (Jackson, JSON-P): the impl may taint them, as parsers copy the
 * request payload through char buffers, which loses the taint. Library types are passed as Object (see desc).
 */
public abstract class SanitizationTrampoline {
    private static final String JACKSON = "com/fasterxml/jackson/core/JsonParser";
    private static final String S = "()Ljava/lang/String;";
    private static SanitizationTrampoline impl;

    protected SanitizationTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    @Hook("javax/xml/stream/XMLStreamReader")
    public static String getText(XMLStreamReader reader) {
        return parsed(reader.getText());
    }

    @Hook("javax/xml/stream/XMLStreamReader")
    public static String getElementText(XMLStreamReader reader) throws XMLStreamException {
        return parsed(reader.getElementText());
    }

    @Hook("javax/xml/stream/XMLStreamReader")
    public static String getAttributeValue(XMLStreamReader reader, int index) {
        return parsed(reader.getAttributeValue(index));
    }

    @Hook("org/w3c/dom/Node")
    public static String getTextContent(Node node) {
        return parsed(node.getTextContent());
    }

    @Hook("org/w3c/dom/Node")
    public static String getNodeValue(Node node) {
        return parsed(node.getNodeValue());
    }

    @Hook("org/w3c/dom/Element")
    public static String getAttribute(Element element, String name) {
        return parsed(element.getAttribute(name));
    }

    @Hook(value = JACKSON, desc = S)
    public static String getText_jackson(Object parser) throws Exception {
        return parsed((String) ServletTrampoline.call(parser, JACKSON, "getText"));
    }

    @Hook(value = JACKSON, desc = S)
    public static String getValueAsString_jackson(Object parser) throws Exception {
        return parsed((String) ServletTrampoline.call(parser, JACKSON, "getValueAsString"));
    }

    @Hook(value = "javax/json/JsonString", desc = S)
    public static String getString_javax(Object value) throws Exception {
        return parsed((String) ServletTrampoline.call(value, "javax/json/JsonString", "getString"));
    }

    @Hook(value = "jakarta/json/JsonString", desc = S)
    public static String getString_jakarta(Object value) throws Exception {
        return parsed((String) ServletTrampoline.call(value, "jakarta/json/JsonString", "getString"));
    }

    private static String parsed(String value) {
        SanitizationTrampoline i = impl;
        return i == null || value == null ? value : i.parsedImpl(value);
    }

    protected abstract String parsedImpl(String value);
}
