package valvirel.core.ai.logging.cef;

/** Mirrors obnonex.events.HostEvents: takes the CEF security events to send to the controller. */
public interface CefEventListener {

    void cefEvent(String message, String[] headers, String[][] extensions);
}
