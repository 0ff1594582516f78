package valvirel.core.events;

import valvirel.core.ai.logging.cef.CefEventListener;

public class AgentRemoteEventLogger implements RemoteEventLogger {

    private final CefEventListener peer;

    public AgentRemoteEventLogger(CefEventListener peer) {
        this.peer = peer;
    }

    @Override
    public void log(String message, String[] headers, String[][] extensions) {
        peer.cefEvent(message, headers, extensions);
    }
}
