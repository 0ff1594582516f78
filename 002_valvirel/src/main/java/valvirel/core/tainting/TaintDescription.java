package valvirel.core.tainting;

import java.util.Collections;
import java.util.Map;

/** Describes the request a taint came from, as CEF extensions (name -> value). */
public class TaintDescription {

    public static final TaintDescription UNAVAILABLE_REQUEST_DESCRIPTION = new TaintDescription();

    public static TaintDescription fromKeyValuePair(String key, String value) {
        if (value == null) {
            return UNAVAILABLE_REQUEST_DESCRIPTION;
        }
        final Map<String, String> extensions = Collections.singletonMap(key, value);
        return new TaintDescription() {
            @Override
            public Map<String, String> getExtensions() {
                return extensions;
            }
        };
    }

    protected TaintDescription() {
    }

    public Map<String, ?> getExtensions() {
        return Collections.emptyMap();
    }
}
