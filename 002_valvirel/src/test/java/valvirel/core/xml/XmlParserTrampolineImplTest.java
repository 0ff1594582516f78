package valvirel.core.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

import valvirel.core.deserial.MarshalRules;
import valvirel.core.trampolines.XmlParserTrampoline;

class XmlParserTrampolineImplTest {

    // the stream a parser gets from InputSource.getByteStream (a rewritten call)
    private static InputStream byteStream(String xml) {
        return XmlParserTrampoline.getByteStream(new InputSource(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    void parsingADoctypeWithAnExternalEntityIsRefusedAndPlainXmlParses() throws Exception {
        List<String> events = new ArrayList<>();
        new XmlParserTrampolineImpl(MarshalRules.apply(" marshal(\"xxe\"):\n  deserialize(xml)\n  protect()\n endmarshal\n", 0, events));
        DocumentBuilder parser = DocumentBuilderFactory.newInstance().newDocumentBuilder();

        InputStream xxe = byteStream("<?xml version=\"1.0\"?>\n<!DOCTYPE foo [ <!ENTITY xxe SYSTEM \"file:///etc/passwd\"> ]>\n"
                + "<foo>&xxe;</foo>");
        IOException refused = assertThrows(IOException.class, () -> parser.parse(xxe));
        assertEquals("The XML is using an external source: SYSTEM \"file:///etc/passwd\"", refused.getMessage());
        assertEquals(List.of("LINK_RULE null null", "EXECUTE_RULE protect " + refused.getMessage()), events);
        assertEquals("plain & simple", parser.parse(byteStream("<?xml version=\"1.0\"?>\n<foo a=\"1\">plain &amp; simple</foo>"))
                .getDocumentElement().getTextContent());
    }
}
