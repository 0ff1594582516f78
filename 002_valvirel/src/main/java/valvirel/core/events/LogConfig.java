/*
 * Abstract view of the user's logging settings, whose getters return raw flag text, or null when a
 * flag is unset. chooseLogConfig returns the flag-backed implementation only when the user set a
 * log file or host and every check passes. An invalid set prints a warning and yields null, the
 * same result as no settings at all.
 */
package valvirel.core.events;

import valvirel.core.Messages;
import valvirel.core.logging.ConsoleLogger;

/**
 *
 * Represents log configuration as set by the user.
 *
 */
public abstract class LogConfig {

    public static LogConfig chooseLogConfig() {
        LogConfigPropsImpl logConfigPropsImpl = new LogConfigPropsImpl();
        if (logConfigPropsImpl.arePropertiesSpecifiedByUser()) {
            try {
                logConfigPropsImpl.validate();
                return logConfigPropsImpl;
            } catch (InvalidLogPropertyException e) {
                ConsoleLogger.getInstance().warning(Messages.loggingPropertiesAreInvalid(e.getMessage()));
                return null;
            }
        }
        return null;
    }

    public abstract String getMaxFileSize();

    public abstract Integer getMaxBackupIndexValidOrNull();

    public abstract String getMaxBackupIndex();

    public abstract String getRotateDaily();

    public abstract String getRemoteHost();

    public abstract String getFileName();

    public abstract LogMode getLogMode();
}
