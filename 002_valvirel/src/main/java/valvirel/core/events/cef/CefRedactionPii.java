package valvirel.core.events.cef;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import valvirel.core.tainting.TaintingService;

/**
 * com.obnonex.log.cef.redaction.pii: leaves out the extensions that identify the user (user name, address,
 * session, cookies) and every value that came from user input (a tainted string).
 */
public class CefRedactionPii {

    public static final CefRedactionPii NO_REDACTION = new CefRedactionPii(null);

    private static final Set<String> PII_KEYS = new HashSet<String>(
        Arrays.asList("httpRemoteUser", "remoteIpAddress", "httpSessionId", "httpCookies"));

    private final TaintingService taintingService;

    private CefRedactionPii(TaintingService taintingService) {
        this.taintingService = taintingService;
    }

    public static CefRedactionPii create(boolean redactPii, TaintingService taintingService) {
        return redactPii ? new CefRedactionPii(taintingService) : NO_REDACTION;
    }

    boolean isRedacted(String key, String value) {
        return this != NO_REDACTION && (PII_KEYS.contains(key) || taintingService.isTainted(value));
    }
}
