package valvirel.core.events.engine;

import java.util.LinkedHashMap;
import java.util.Map;

import valvirel.core.events.cef.CefEventType;
import valvirel.core.events.cef.CefSeverity;

public class EngineEvent {

    final CefEventType type;
    final CefSeverity severity;
    final Map<String, String> extensions = new LinkedHashMap<String, String>();

    public EngineEvent(CefEventType type, CefSeverity severity) {
        this.type = type;
        this.severity = severity;
    }

    public void addExtension(String key, String value) {
        extensions.put(key, value);
    }

    public static void setOutcomeSuccess(EngineEvent event) {
        event.addExtension("outcome", "success");
    }
}
