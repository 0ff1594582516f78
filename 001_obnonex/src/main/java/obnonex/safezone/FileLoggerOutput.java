/*
 * Writes log lines to a debug transport file. Each line is stamped with the time, the process id
 * and the level. configure turns the configured path into a file; a path naming a directory gets
 * the fixed file name inside it. configure creates the file if it is missing and writes a
 * session-start line. When the path is blank or the file cannot be created or opened, configure
 * reports the problem to stderr and returns a silent output. Logging then goes on without a file.
 */
package obnonex.safezone;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;

import obnonex.Messages;
import obnonex.utils.StringUtils;

class FileLoggerOutput implements LoggerOutput {
    private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    private static final String DEFAULT_LOG_FILE_NAME = "transport.debug.log";

    static LoggerOutput configure(String path, String pid) {
        if (StringUtils.isBlank(path)) {
            return SilentLoggerOutput.instance();
        }

        File logPathFile = new File(path);

        if (logPathFile.isDirectory()) {
            if (!logPathFile.exists()) {
                reportInvalidConfiguration(logPathFile + " does not exist.");

                return SilentLoggerOutput.instance();
            }

            // A directory path such as /tmp/logs becomes /tmp/logs/transport.debug.log.
            logPathFile = new File(logPathFile.getPath(), DEFAULT_LOG_FILE_NAME);
        }

        if (!logPathFile.exists()) {
            try {
                logPathFile.createNewFile();
            } catch (IOException ioe) {
                reportInvalidConfiguration(ioe);

                return SilentLoggerOutput.instance();
            }
        }

        try {
            LoggerOutput output = new FileLoggerOutput(logPathFile, pid);

            // also log a message that we started a debug session
            output.println(Messages.transportDebugSessionStarted(pid), Level.INFO);

            return output;
        } catch (FileNotFoundException fnfe) {
            reportInvalidConfiguration(fnfe);
            return SilentLoggerOutput.instance();
        }
    }

    /**
     * Writes to the agent's stderr stream directly, because no logger exists yet while configure
     * runs.
     */
    private static void reportInvalidConfiguration(String message) {
        PrintStream errorStream = Configuration.getSystemErr();

        errorStream.println(Messages.FILE_LOGGER_OUTPUT_MISCONFIGURED);
        errorStream.println(message);

        errorStream.flush();
    }

    private static void reportInvalidConfiguration(Exception problem) {
        reportInvalidConfiguration(problem.getMessage());
    }

    private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(TIMESTAMP_FORMAT);
    private final PrintStream printStream;
    private final String pid;

    private FileLoggerOutput(File logFile, String pid) throws FileNotFoundException {
        boolean append = true;
        // Append mode keeps earlier sessions' lines when the agent restarts with the same file.
        printStream = new PrintStream(new FileOutputStream(logFile, append));
        this.pid = pid;
    }

    @Override
    public void println(String line, Level level) {
        StringBuilder fullLine;

        //Using SimpleDateFormat's `format` method, as this is not thread safe, we also use this object for the lock.
        synchronized (simpleDateFormat) {
            fullLine = new StringBuilder(simpleDateFormat.format(new Date()));
        }

        // For pid 4321 at INFO, the line "hello" becomes "<timestamp> 4321 INFO hello" followed by
        // a separator.
        fullLine.append(" ").append(pid).append(" ").append(level).append(" ").append(line);

        if (!line.endsWith(Logger.LINE_SEPARATOR)) {
            fullLine.append(Logger.LINE_SEPARATOR);
        }

        printStream.print(fullLine.toString());
        // Flushing after each line means a line reaches the file even if the process stops soon
        // after.
        printStream.flush();
    }
}
