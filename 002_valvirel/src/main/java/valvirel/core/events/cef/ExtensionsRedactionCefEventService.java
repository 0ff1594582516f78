package valvirel.core.events.cef;

import java.util.Iterator;
import java.util.Map;

/**
 * Removes the redacted extensions before the event is logged.
 */
public class ExtensionsRedactionCefEventService implements CefEventService {

    private final CefEventService peer;
    private final CefRedaction cefRedaction;
    private final CefRedactionPii cefRedactionPii;

    public ExtensionsRedactionCefEventService(CefEventService peer, CefRedaction cefRedaction, CefRedactionPii cefRedactionPii) {
        this.peer = peer;
        this.cefRedaction = cefRedaction;
        this.cefRedactionPii = cefRedactionPii;
    }

    @Override
    public void processEvent(CefEvent event, boolean isHighFrequency) {
        Iterator<Map.Entry<String, String>> extensions = event.getExtensions().entrySet().iterator();
        while (extensions.hasNext()) {
            Map.Entry<String, String> extension = extensions.next();
            if (cefRedaction.isRedacted(extension.getKey()) || cefRedactionPii.isRedacted(extension.getKey(), extension.getValue()))
                extensions.remove();
        }
        peer.processEvent(event, isHighFrequency);
    }
}
