package valvirel.core.events.engine;

import valvirel.core.events.cef.CefEventType;
import valvirel.core.events.cef.CefSeverity;

/**
 * Events of the agent itself (rule reloads, syntax errors, logging notices), as opposed to rule events.
 */
public interface SystemEventService {

    SystemEventService NOOP = new SystemEventService() {
        @Override
        public void processEngineEvent(EngineEvent event) {
        }

        @Override
        public void processEngineEvent(CefEventType type, CefSeverity severity, String msg) {
        }
    };

    void processEngineEvent(EngineEvent event);

    void processEngineEvent(CefEventType type, CefSeverity severity, String msg);
}
