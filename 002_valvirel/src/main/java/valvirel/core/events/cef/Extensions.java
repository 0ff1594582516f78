package valvirel.core.events.cef;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Extension keys the agent sets itself; rule metadata and user extensions may not use them.
 */
public final class Extensions {

    public static final Set<String> RESERVED_EXTENSION_KEYS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
        "rt", "dvchost", "procid", "agentName",
        "act", "msg", "reason", "outcome", "file", "appVersion", "ruleType", "securityFeature", "stacktrace",
        "path", "validationRule", "value", "taintSource",
        "httpRequestUri", "internalHttpRequestUri", "httpRequestMethod", "remoteIpAddress", "httpRemoteUser",
        "httpSessionId", "httpCookies", "httpHeadersOrigin", "httpHeadersTarget")));

    private Extensions() {
    }
}
