package valvirel.core.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

// the CSRF rule's URI patterns (CsrfRuleStorage.addUris / addExcludedUris / shouldValidateUri)
class UriWildcardTest {

    private static String pattern(String uri) {
        return StringUtils.trimCharacter(URIUtils.extractUriPathWithoutWildcards(uri, URIUtils.findWildcardLocation(uri)).toLowerCase(), '/');
    }

    @Test
    void wildcardsOnlyAtTheEnds() {
        assertTrue(URIUtils.validateUriPathWildcards("*/admin/*"));
        assertTrue(URIUtils.validateUriPathWildcards("*"));
        assertFalse(URIUtils.validateUriPathWildcards("/admin/*/edit"));
        assertFalse(URIUtils.validateUriPathWildcards("/admin**"));
    }

    @Test
    void locationsAndDecodedPath() {
        assertSame(UriWildcardLocation.WILDCARD_ONLY, URIUtils.findWildcardLocation("*"));
        assertSame(UriWildcardLocation.START_AND_END, URIUtils.findWildcardLocation("*/a/*"));
        assertSame(UriWildcardLocation.NONE, URIUtils.findWildcardLocation("/a"));
        assertEquals("my account", pattern("/My%20Account/*"));
        assertEquals("a+b", pattern("/a+b"));
    }

    @Test
    void tableMatchesByLocation() {
        UriPathWithWildcardLookupTable<Object> excluded = new UriPathWithWildcardLookupTable<>();
        excluded.add(pattern("/public/*"), UriWildcardLocation.END, UriPathWithWildcardLookupTable.IS_EXCLUDED);
        excluded.add(pattern("*.css"), UriWildcardLocation.START, "css");
        assertSame(UriPathWithWildcardLookupTable.IS_EXCLUDED, excluded.match("public/logo.png"));
        assertEquals("css", excluded.match("app/site.css"));
        assertNull(excluded.match("admin/public"));
        excluded.clear();
        assertNull(excluded.match("public/logo.png"));
    }
}
