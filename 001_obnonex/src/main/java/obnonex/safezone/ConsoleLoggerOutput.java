/*
 * Decides from the level and three flags whether a line goes to the console, and writes the lines
 * it accepts to the agent's stderr stream.
 */
package obnonex.safezone;

import java.io.PrintStream;
import java.util.logging.Level;

class ConsoleLoggerOutput implements LoggerOutput {
    private final boolean isDebugMc;
    private final boolean showStart;
    private final boolean hideStart;

    public ConsoleLoggerOutput(boolean isDebugMc, boolean showStart, boolean hideStart) {
        this.isDebugMc = isDebugMc;
        this.showStart = showStart;
        this.hideStart = hideStart;
    }

    boolean shouldPrintToConsole(Level level) {
        if (Level.OFF == level || Level.ALL == level) {
            throw new IllegalArgumentException("unsupported logging level " + level);
        }

        if (Level.SEVERE == level) // Level SEVERE is always logged, regardless of configuration
        {
            return true;
        }

        if (Level.WARNING == level ||
                Level.INFO == level) {
            // WARNING and INFO are shown unless hideStart is set, and showStart overrides
            // hideStart.
            return !hideStart || showStart;
        }

        if (Level.CONFIG == level) {
            return showStart;
        }

        // default level
        return showStart && isDebugMc;
    }

    @Override
    public void println(String line, Level level) {
        if (!shouldPrintToConsole(level)) {
            return;
        }

        // Adds a line separator only when one is missing, so the output never gets a double line
        // break.
        if (!line.endsWith(Logger.LINE_SEPARATOR)) {
            line = line.concat(Logger.LINE_SEPARATOR);
        }

        // This stream also copies to the console log file when Configuration has set one up.
        PrintStream systemErr = Configuration.getSystemErr();
        systemErr.print(line);
        systemErr.flush();
    }
}
