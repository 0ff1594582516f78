/*
 * Output sink that ignores every line. Because the constructor is private, instance() returns the
 * single shared object.
 */
package obnonex.safezone;

import java.util.logging.Level;

class SilentLoggerOutput implements LoggerOutput {

    private static final LoggerOutput LOGGER_OFF = new SilentLoggerOutput();

    static LoggerOutput instance() {
        return LOGGER_OFF;
    }

    private SilentLoggerOutput() {

    }

    public void println(String message, Level level) {

    }

}
