package valvirel.core.events.engine;

import java.util.Map;

import valvirel.core.events.cef.CefEvent;
import valvirel.core.events.cef.CefEventService;
import valvirel.core.events.cef.CefEventType;
import valvirel.core.events.cef.CefSeverity;

/**
 * Logs engine events with the agent as the CEF device: product = agent label, version = agent version.
 */
public class DefaultSystemEventService implements SystemEventService {

    private final CefEventService transport;
    private final String agentLabel;
    private final String version;
    private final String signature;

    public DefaultSystemEventService(CefEventService transport, String agentLabel, String version, String signature) {
        this.transport = transport;
        this.agentLabel = agentLabel;
        this.version = version;
        this.signature = signature;
    }

    @Override
    public void processEngineEvent(EngineEvent event) {
        CefEvent cefEvent = new CefEvent(agentLabel, version, signature, event.type, event.severity);
        for (Map.Entry<String, String> extension : event.extensions.entrySet())
            cefEvent.addExtension(extension.getKey(), extension.getValue());
        transport.processEvent(cefEvent, false);
    }

    @Override
    public void processEngineEvent(CefEventType type, CefSeverity severity, String msg) {
        EngineEvent event = new EngineEvent(type, severity);
        event.addExtension("msg", msg);
        processEngineEvent(event);
    }
}
