/*
 * Defines the boot-time logging contract as an abstract class. It provides level constants mapped
 * onto java.util.logging for subclasses, abstract methods per severity plus debug helpers and a
 * prompt, and a shared NOOP instance that discards everything.
 */
package obnonex.safezone;

import java.util.logging.Level;

public abstract class Logger {

    protected static final Level SEVERE = Level.SEVERE;
    protected static final Level WARNING = Level.WARNING;
    protected static final Level INFO = Level.INFO;
    protected static final Level CONFIG = Level.CONFIG;
    /**
     * Debug maps to FINE rather than FINEST, so level filtering in subclasses treats debug output
     * as FINE.
     */
    protected static final Level DEBUG = Level.FINE;
    protected static final Level FINEST = Level.FINEST;
    protected static final Level ALL = Level.ALL;

    /**
     * Usable wherever a Logger is required but no output is wanted. isDebugMC always reports
     * false.
     */
    public static final Logger NOOP = new Logger() {

        @Override
        public void warning(String message) {
        }

        @Override
        public void severe(String message) {
        }

        @Override
        public void severe(Throwable error) {
        }

        @Override
        public void prompt(String message) {
        }

        @Override
        public boolean isDebugMC() {
            return false;
        }

        @Override
        public void info(String message) {
        }

        @Override
        public void debugStackTrace(Throwable t) {
        }

        @Override
        public void debugRootCause(Throwable problem) {
        }

        @Override
        public void debug(String message) {
        }

        @Override
        public void config(String message) {
        }

    };

    /**
     * Platform line separator, read once when the class loads and visible to subclasses in this
     * package.
     */
    static final String LINE_SEPARATOR = System.getProperty("line.separator");

    protected Logger() {
    }

    public abstract void severe(Throwable error);

    public abstract void severe(String message);

    public abstract void warning(String message);

    public abstract void info(String message);

    public abstract void config(String message);

    public abstract void debug(String message);

    public abstract void debugRootCause(Throwable problem);

    public abstract void debugStackTrace(Throwable t);

    public abstract void prompt(String message);

    public abstract boolean isDebugMC();

}
