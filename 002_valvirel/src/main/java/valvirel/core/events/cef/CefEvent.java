package valvirel.core.events.cef;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One CEF event: the header fields and the extensions in the order they were added.
 */
public class CefEvent {

    private final String appName;
    private final String version;
    private final String signature;
    private final CefEventType cefEventType;
    private final CefSeverity severity;
    private final Map<String, String> extensions = new LinkedHashMap<String, String>();

    public CefEvent(String appName, String version, String signature, CefEventType cefEventType, CefSeverity severity) {
        this.appName = appName;
        this.version = version;
        this.signature = signature;
        this.cefEventType = cefEventType;
        this.severity = severity;
    }

    /** A null value (for example an unknown remote user) is left out. */
    public void addExtension(String key, String value) {
        if (value != null)
            extensions.put(key, value);
    }

    public Map<String, String> getExtensions() {
        return extensions;
    }

    public CefEventType getCefEventType() {
        return cefEventType;
    }

    CefSeverity getSeverity() {
        return severity;
    }

    /** Product, version, signature, name and severity, as the controller takes them. */
    String[] getHeaders() {
        return new String[] { appName, version, signature, cefEventType.toString(), severity.toString() };
    }

    void addExtensionsFirst(Map<String, String> first) {
        Map<String, String> rest = new LinkedHashMap<String, String>(extensions);
        extensions.clear();
        extensions.putAll(first);
        extensions.putAll(rest);
    }
}
