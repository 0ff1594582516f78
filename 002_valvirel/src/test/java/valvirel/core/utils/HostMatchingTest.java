package valvirel.core.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

// CSRF same-origin host checks (CsrfRuleStorage.isAllowedHost / validateIPv4OrDomainWithOptionalPort)
class HostMatchingTest {

    @Test
    void originInDomainOrSubdomain() {
        assertTrue(DomainNameUtils.isUrlInDomain("https://shop.example.com", "example.com"));
        assertTrue(DomainNameUtils.isUrlInDomain("http://EXAMPLE.com:8080/path", "example.com"));
        assertFalse(DomainNameUtils.isUrlInDomain("https://evilexample.com", "example.com"));
        assertFalse(DomainNameUtils.isUrlInDomain("https://example.com.evil.org", "example.com"));
        assertFalse(DomainNameUtils.isUrlInDomain("https://example.com@evil.org", "example.com"));
    }

    @Test
    void portComparedWhenConfigured() {
        assertTrue(DomainNameUtils.isUrlInDomain("https://a.example.com:8443", "example.com:8443"));
        assertFalse(DomainNameUtils.isUrlInDomain("https://a.example.com:9443", "example.com:8443"));
    }

    @Test
    void configuredHostSyntax() {
        assertTrue(NetworkUtils.isValidIPv4Address("10.0.0.255"));
        assertFalse(NetworkUtils.isValidIPv4Address("10.0.0.256"));
        assertTrue(NetworkUtils.isValidDomainName("my-host.example.com"));
        assertFalse(NetworkUtils.isValidDomainName("-bad.example.com"));
        assertFalse(NetworkUtils.isValidDomainName("a..b"));
        assertTrue(StringUtils.isUnsignedInteger("8080"));
        assertFalse(StringUtils.isUnsignedInteger("-1"));
    }
}
