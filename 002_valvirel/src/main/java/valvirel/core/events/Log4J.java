/*
 * Routes each security message to a remote syslog logger, a local file logger or both, as the
 * LogMode of the given LogConfig chooses. The first message for each destination attaches its
 * appender through AppenderFactory and records that in a static flag. Later calls therefore reuse
 * the appender built from that first config. SplitHeaderMessageLogger wraps a Log4J Logger and
 * carries the header as an event property, which NoHeadersSyslogAppender reads back when it
 * writes.
 */
package valvirel.core.events;

import com.obnonex.org.apache.log4j.Appender;
import com.obnonex.org.apache.log4j.Category;
import com.obnonex.org.apache.log4j.DailyRollingFileAppender;
import com.obnonex.org.apache.log4j.FileAppender;
import com.obnonex.org.apache.log4j.Level;
import com.obnonex.org.apache.log4j.Logger;
import com.obnonex.org.apache.log4j.RollingFileAppender;
import com.obnonex.org.apache.log4j.SimpleLayoutNoLevel;
import com.obnonex.org.apache.log4j.net.SyslogAppender;
import com.obnonex.org.apache.log4j.spi.LoggingEvent;

import java.io.IOException;
import java.util.Enumeration;

import valvirel.core.logging.BuiltInSelfTest;

/**
 *
 * Sends security log messages to a local file and/or a remote syslog host using Log4J,
 * setting up the appenders lazily on first use.
 *
 */
@SuppressWarnings("unused")
public class Log4J {

    private static final String DAILY_ROLLING_DATE_PATTER = "'.'yyyy-MM-dd";

    /**
     * The two names differ only in prefix, so local and remote messages reach separate Log4J
     * loggers with separate appender lists.
     */
    final static SplitHeaderMessageLogger LOCAL_LOGGER = new SplitHeaderMessageLogger(Logger.getLogger("Local_" + Log4J.class));
    final static SplitHeaderMessageLogger REMOTE_LOGGER = new SplitHeaderMessageLogger(Logger.getLogger("Remote_" + Log4J.class));

    /**
     * Each flag is set only from a setup method's result, and those return true or throw; a failed
     * setup leaves the flag false, so the next call tries again.
     */
    private static boolean remoteLoggerConfigured;
    private static boolean localLoggerConfigured;

    /**
     * Synchronized so two calls on the same instance cannot both see an unset flag and attach a
     * second appender. Any exception, from setup or from writing, goes to the logging self-test
     * instead of reaching the caller.
     */
    synchronized void log(LogConfig logConfig, String header, String message) {
        try {
            LogMode logMode = logConfig.getLogMode();
            if (logMode.shouldLogRemotely()) {
                if (!remoteLoggerConfigured)
                    remoteLoggerConfigured = AppenderFactory.setUpRemoteLogger(REMOTE_LOGGER, logConfig);
                REMOTE_LOGGER.log(header, message);
            }
            if (logMode.shouldLogLocally()) {
                if (!localLoggerConfigured)
                    localLoggerConfigured = AppenderFactory.setUpLocalLogger(LOCAL_LOGGER, logConfig);
                LOCAL_LOGGER.log(header, message);
            }
        } catch (Exception exception) {
            BuiltInSelfTest.LOGGING.failIfEnabled(exception, "Failed to log security message.");
        }
    }

    abstract static class AppenderFactory {

        static final String FILE_APPENDER_NAME = "fileAppender";
        static final String SYSLOG_APPENDER_NAME = "syslogAppender";


        static boolean setUpRemoteLogger(final SplitHeaderMessageLogger logger, final LogConfig logConfig) {
            Appender syslogAppender = setUpSyslogAppender(logConfig);
            syslogAppender.setName(SYSLOG_APPENDER_NAME);
            logger.addAppender(syslogAppender);
            return true;
        }

        static boolean setUpLocalLogger(final SplitHeaderMessageLogger logger, final LogConfig logConfig) throws IOException {
            Appender fileAppender = setUpFileAppender(logConfig);
            fileAppender.setName(FILE_APPENDER_NAME);
            logger.addAppender(fileAppender);
            return true;
        }

        private static FileAppender setUpFileAppender(final LogConfig logConfig) throws IOException {
            String fileName = logConfig.getFileName();
            // Only a case-insensitive "true" selects daily rolling; null or any other text gives a
            // size-based rolling file.
            if (logConfig.getRotateDaily() != null && Boolean.parseBoolean(logConfig.getRotateDaily())) {
                return new DailyRollingFileAppender(new SimpleLayoutNoLevel(), fileName, DAILY_ROLLING_DATE_PATTER);
            } else {
                RollingFileAppender fileAppender = new RollingFileAppender(new SimpleLayoutNoLevel(), fileName);
                // A null backup index or size leaves the appender's own default in place.
                Integer maxBackupIndex = logConfig.getMaxBackupIndexValidOrNull();
                if (maxBackupIndex != null)
                    fileAppender.setMaxBackupIndex(maxBackupIndex);
                String maxFileSize =  logConfig.getMaxFileSize();
                if (maxFileSize != null)
                    fileAppender.setMaxFileSize(maxFileSize);
                return fileAppender;
            }
        }

        private static SyslogAppender setUpSyslogAppender(final LogConfig logConfig) {
            return new NoHeadersSyslogAppender(logConfig.getRemoteHost());
        }
    }

    static class SplitHeaderMessageLogger {

        private final Logger realLogger;

        SplitHeaderMessageLogger(Logger realLogger) {
            this.realLogger = realLogger;
            // ALL so that the logger's level drops no event.
            realLogger.setLevel(Level.ALL);
        }

        void addAppender(final Appender newAppender) {
            realLogger.addAppender(newAppender);
        }

        Enumeration getAllAppenders() {
            return realLogger.getAllAppenders();
        }

        /**
         * Builds the event directly and hands it to callAppenders, skipping the Logger's level
         * check. The header travels as the "Syslog Header" property, which NoHeadersSyslogAppender
         * writes in front of the message.
         */
        void log(String header, String message) {
            LoggingEvent event = new LoggingEvent(Category.class.getName(), realLogger, Level.ALL, message, null);
            event.setProperty("Syslog Header", header);
            realLogger.callAppenders(event);
        }
    }
}
