package valvirel.core.security.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import valvirel.core.deserial.MarshalRules;

class ExternalXmlEntityIOCheckTest {
    private static final String XXE = " marshal(\"xxe\"):\n  deserialize(xml, reference-limit: 50, reference-expansion-limit: 1000)\n"
            + "  protect()\n endmarshal\n";
    private final List<String> events = new ArrayList<>();

    // the XML as read through a stream in chunks of 16 bytes, then the end of the stream
    private void read(String rules, String xml) throws Exception {
        ExternalXmlEntityIOCheck check = new ExternalXmlEntityIOCheck(MarshalRules.apply(rules, 0, events));
        byte[] bytes = ("##" + xml).getBytes(StandardCharsets.UTF_8);
        for (int off = 2; off < bytes.length; off += 16) {
            check.check(Math.min(16, bytes.length - off), bytes, off, 16);
        }
        check.check(-1, bytes, 0, 16);
    }

    @Test
    void entityExpansionBeyondTheLimitsIsRefused() throws Exception {
        String laughs = "<!DOCTYPE lolz [<!ENTITY lol \"lol\"><!ENTITY lol1 \"&lol;&lol;&lol;&lol;&lol;&lol;&lol;&lol;\">"
                + "<!ENTITY lol2 \"&lol1;&lol1;&lol1;&lol1;&lol1;&lol1;&lol1;&lol1;\">]><lolz>&lol2;</lolz>";
        IOException refused = assertThrows(IOException.class, () -> read(XXE, laughs));
        assertEquals("The XML entity 'lol2' is referenced: 72 time(s) in the XML DTD. The rule is configured with a reference"
                + " limit of: 50", refused.getMessage());
        IOException circular = assertThrows(IOException.class, () -> read(XXE,
                "<!DOCTYPE a [<!ENTITY a \"&b;\"><!ENTITY b \"x&a;\">]><a>&a;</a>"));
        assertEquals("The XML has a circular reference: 'a'", circular.getMessage());
        IOException expanded = assertThrows(IOException.class, () -> read(" marshal(\"xee\"):\n  deserialize(xml, reference-expansion-limit: 100)\n  protect()\n endmarshal\n", laughs));
        assertEquals("The XML entity 'lol2' expands to a string of length: 192. The rule is configured with an expansion"
                + " limit of: 100", expanded.getMessage());
    }

    @Test
    void aCommentAfterTheXmlDeclarationDoesNotHideALaterDoctype() throws Exception {
        IOException refused = assertThrows(IOException.class, () -> read(XXE, "<?xml version=\"1.0\"?><!-- a comment -->"
                + "<!DOCTYPE foo [<!ENTITY xxe SYSTEM \"http://evil/\">]><foo>&xxe;</foo>"));
        assertEquals("The XML is using an external source: SYSTEM \"http://evil/\"", refused.getMessage());
    }

    @Test
    void anExternalSourceListedByAnAllowRulePasses() throws Exception {
        read(XXE + " marshal(\"dtds\"):\n  deserialize(xml, uri: [\"http://dtd.example.com/*\"])\n  allow()\n endmarshal\n",
                "<!DOCTYPE html PUBLIC \"-//X//DTD\" \"http://dtd.example.com/x.dtd\" [<!ENTITY e \"v\">]><html>&e;</html>");
        assertEquals(List.of("LINK_RULE null null", "LINK_RULE null null"), events);
    }
}
