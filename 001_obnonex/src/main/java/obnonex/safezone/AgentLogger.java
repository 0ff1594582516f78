/*
 * Sends every log line to two outputs: a console output that filters by level and the
 * show/hide-start flags, and a file output that records every level when a debug transport file is
 * configured. createDefault reads the flags and file path from the property map and builds both
 * outputs once. Each public logging method adds a prefix, picks a Level and passes the line to
 * log, which writes the console output first and then the file output. Errors go through severe,
 * which prints the message, an error count and a support request.
 */
package obnonex.safezone;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;
import java.util.logging.Level;

import obnonex.Messages;
import obnonex.properties.Property;

/**
 * Agent logger implementation.
 *
 */
public class AgentLogger extends Logger {
    /**
     * Used in place of a null error or message. Its stack trace is captured once, when the class
     * is initialised.
     */
    private static final UnknownError UNKNOWN_ERROR = new UnknownError("Unknown Obnonex Error");

    private final boolean isDebugMc;
    private final boolean showStart;
    private final ConsoleLoggerOutput consoleLoggerOutput;
    private final LoggerOutput fileLoggerOutput;

    private AgentLogger(
            boolean isDebugMc,
            boolean showStart,
            boolean hideStart,
            String debugFilePath,
            String pid) {
        this.isDebugMc = isDebugMc;
        this.showStart = showStart;

        consoleLoggerOutput = new ConsoleLoggerOutput(isDebugMc, showStart, hideStart);
        // Returns a silent output when the path is blank, so log can always call both outputs.
        fileLoggerOutput = FileLoggerOutput.configure(debugFilePath, pid);
    }

    /**
     * Extracts logger configuration parameters from the given properties and
     * creates a Logger.
     */
    static AgentLogger createDefault(Map<String, String> props, String pid) {
        // A missing key gives null, which parseBoolean reads as false, so each flag defaults to
        // off.
        return new AgentLogger(
                Boolean.parseBoolean(props.get(Property.DEBUG_MC.getExternalName())),
                Boolean.parseBoolean(props.get(Property.SHOW_START.getExternalName())),
                Boolean.parseBoolean(props.get(Property.HIDE_START.getExternalName())),
                props.get(Property.DEBUG_TRANSPORT_FILE.getExternalName()),
                pid
        );
    }

    /**
     * Holding one lock across both writes keeps lines from different threads in the same order in
     * the console and in the file.
     */
    private synchronized void log(String line, Level level) {
        consoleLoggerOutput.println(line, level);
        fileLoggerOutput.println(line, level);
    }

    /**
     * Logs an error. Unless start details are shown, only the message of the
     * root cause is logged; otherwise the full stack trace is logged.
     */
    @Override
    public void severe(Throwable error) {
        if (error == null) {
            error = UNKNOWN_ERROR;
        }

        String message = null;
        if (!showStart) {
            // The loop keeps the message of the last throwable in the cause chain. For example, A
            // caused by B("disk full") logs "disk full"; if B has a null message, the whole stack
            // trace of A is logged instead.
            Throwable cause = error;
            while (cause != null) {
                message = cause.getMessage();
                cause = cause.getCause();
            }
        }

        if (message == null) {
            message = stackTrace(error);
        }

        severe(message);
    }

    private static String stackTrace(Throwable t) {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        t.printStackTrace(new PrintStream(bout));
        return new String(bout.toByteArray());
    }


    /**
     * Logs an error message followed by a request to contact support.
     */
    @Override
    public void severe(String message) {
        // This cannot loop back here: UNKNOWN_ERROR has a message, and its stack trace is never
        // null.
        if (message == null) {
            severe(UNKNOWN_ERROR);
            return;
        }

        log(Messages.OBNONEX_ERROR_PREFIX + message, SEVERE);
        // All three lines are SEVERE, which the console always prints.
        log("1 error", SEVERE);

        StringBuilder errorMessage = new StringBuilder(Messages.PLEASE_CONTACT);
        if (!showStart) {
            errorMessage.append(" " + Messages.ENABLE_SHOW_START);
        }

        log(errorMessage.toString(), SEVERE);
    }

    @Override
    public void warning(String message) {
        log(Messages.OBNONEX_WARNING_PREFIX.concat(message), WARNING);
    }

    @Override
    public void info(String message) {
        log(message, INFO);
    }

    @Override
    public void config(String message) {
        log(message, CONFIG);
    }

    @Override
    public void debug(String message) {
        // The console shows FINEST only when showStart and isDebugMc are both set; the file output
        // records it whenever a file is configured.
        log("DEBUG " + message, FINEST);
    }

    @Override
    public void debugRootCause(Throwable problem) {
        // Logs each message in the chain, outermost first. A null message appears as "DEBUG null".
        Throwable rootCause = problem;
        while (rootCause != null) {
            debug(rootCause.getMessage());
            rootCause = rootCause.getCause();
        }
    }

    @Override
    public void debugStackTrace(Throwable t) {
        log(Messages.DEBUG_PREFIX + t.getMessage() + "\n" + stackTrace(t), FINEST);
    }

    @Override
    public void prompt(String message) {
        // Logged at SEVERE so that prompts always reach the console.
        log(message, SEVERE);
    }

    @Override
    public boolean isDebugMC() {
        return isDebugMc;
    }
}
