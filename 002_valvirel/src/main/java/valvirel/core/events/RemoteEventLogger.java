package valvirel.core.events;

/**
 * Hands security events to the boot agent, which delivers them to the controller.
 */
public interface RemoteEventLogger {

    RemoteEventLogger NOOP = new RemoteEventLogger() {
        @Override
        public void log(String message, String[] headers, String[][] extensions) {
        }
    };

    void log(String message, String[] headers, String[][] extensions);
}
