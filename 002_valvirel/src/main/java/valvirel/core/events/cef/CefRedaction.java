package valvirel.core.events.cef;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The extensions named in com.obnonex.log.cef.redaction, which are left out of every event.
 */
public class CefRedaction {

    public static final CefRedaction NO_REDACTION = new CefRedaction(Collections.<String>emptySet());

    private final Set<String> redactedKeys;

    private CefRedaction(Set<String> redactedKeys) {
        this.redactedKeys = redactedKeys;
    }

    public static CefRedaction create(String[] extensionNames) {
        Set<String> keys = new HashSet<String>();
        for (String name : extensionNames) {
            if (name.trim().length() != 0)
                keys.add(name.trim());
        }
        return keys.isEmpty() ? NO_REDACTION : new CefRedaction(keys);
    }

    boolean isRedacted(String key) {
        return redactedKeys.contains(key);
    }
}
