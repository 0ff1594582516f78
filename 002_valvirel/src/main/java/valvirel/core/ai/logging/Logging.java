/*
 * Declares a logging sink with severe, warning, info and config levels, plus a shared no-op
 * instance.
 */
package valvirel.core.ai.logging;

public interface Logging {

    void severe(Throwable exception);

    void severe(String message);

    void warning(String message);

    void info(String message);

    void config(String message);

    /**
     * Every method is empty, so callers can hold this instead of null and log without any checks.
     */
    Logging NOOP = new Logging() {
        @Override
        public void severe(final Throwable exception) {
        }

        @Override
        public void severe(final String message) {
        }

        @Override
        public void warning(final String message) {
        }

        @Override
        public void info(final String message) {
        }

        @Override
        public void config(final String message) {
        }
    };
}
