package valvirel.core.events;

/**
 * Writes security log lines through Log4J, to the file and/or syslog host the user configured.
 */
public abstract class FileSystemLogger {

    public static final FileSystemLogger NOOP = new FileSystemLogger() {
        @Override
        public void log(String header, String message) {
        }
    };

    public static FileSystemLogger create(final LogConfig logConfig, final Log4J log4j) {
        if (logConfig == null)
            return NOOP;
        return new FileSystemLogger() {
            @Override
            public void log(String header, String message) {
                log4j.log(logConfig, header, message);
            }
        };
    }

    /** The syslog header goes to syslog only; the file gets the message alone. */
    public abstract void log(String header, String message);
}
