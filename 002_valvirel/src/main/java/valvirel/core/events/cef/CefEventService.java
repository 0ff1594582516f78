package valvirel.core.events.cef;

public interface CefEventService {

    /** A high frequency event (over its rule's limit) is logged locally but not delivered to the controller. */
    void processEvent(CefEvent event, boolean isHighFrequency);
}
