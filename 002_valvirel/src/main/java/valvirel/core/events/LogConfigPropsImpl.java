/*
 * Reads logging settings from com.obnonex.log.* flags and checks that they fit together before
 * use. Getters return raw flag text, except that the file name is made absolute against USER_DIR
 * and the mode is parsed into a LogMode. Validator.validate runs the checks in a fixed order and
 * throws InvalidLogPropertyException on the first failure. Its one side effect is setting
 * hideMaxBackupIndex, which afterwards makes getMaxBackupIndex return null.
 */
package valvirel.core.events;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Arrays;

import valvirel.core.agent.AgentInitializationSteps;
import valvirel.core.config.Flag;
import valvirel.core.logging.ConsoleLogger;

/**
 *
 * Implementation based on configuration flags.
 *
 */
class LogConfigPropsImpl extends LogConfig {


    /**
     * Only the file and host flags count, so setting just the mode or rotation flags is treated as
     * no user configuration.
     */
    boolean arePropertiesSpecifiedByUser() {
        return Flag.isSpecifiedByUser("com.obnonex.log.file") || Flag.isSpecifiedByUser("com.obnonex.log.host");
    }

    void validate() throws InvalidLogPropertyException {
        Validator.validate(this);
    }

    @Override
    public String getMaxFileSize() {
        return Flag.getValue("com.obnonex.log.file.maxsize");
    }

    @Override
    public Integer getMaxBackupIndexValidOrNull() {
        // Only a user-set flag is read, so a flag default never becomes a backup index;
        // hideMaxBackupIndex is not consulted here.
        if (Flag.isSpecifiedByUser("com.obnonex.log.file.maxindex"))
            return Flag.getInteger("com.obnonex.log.file.maxindex");
        return null;
    }

    @Override
    public String getMaxBackupIndex() {
        // Returns null once validation has found the index combined with daily rotation.
        return hideMaxBackupIndex ? null : Flag.getValue("com.obnonex.log.file.maxindex");
    }

    @Override
    public String getRotateDaily() {
        return Flag.getValue("com.obnonex.log.file.rotatedaily");
    }

    public boolean isRotateDaily() {
        return getRotateDaily() != null && Boolean.parseBoolean(getRotateDaily());
    }

    @Override
    public String getRemoteHost() {
        return Flag.getValue("com.obnonex.log.host");
    }

    @Override
    public String getFileName() {
        String fileName = Flag.getValue("com.obnonex.log.file");
        if (fileName == null)
            return null;
        // Example: "sec.log" becomes the absolute path of sec.log inside USER_DIR, while an
        // absolute name is returned unchanged.
        if (!new File(fileName).isAbsolute())
            return (new File(AgentInitializationSteps.USER_DIR, fileName)).getAbsolutePath();
        return fileName;
    }

    public boolean isFileNameSpecifiedByUser() {
        return Flag.isSpecifiedByUser("com.obnonex.log.file");
    }
    
    @Override
    public LogMode getLogMode() {
        return LogMode.from(Flag.getValue("com.obnonex.log.mode"));
    }

	static class Validator {

        /**
         * Rotation is checked first because the size and backup-index rules depend on whether it
         * is on. The backup index comes last because it may only warn and hide the value instead
         * of throwing.
         */
        static void validate(LogConfigPropsImpl config) throws InvalidLogPropertyException {
            validateRotateDaily(config);
            boolean rotateDaily = config.isRotateDaily();

            boolean isMaxFileSizeBytesSpecifiedByUser = Flag.isSpecifiedByUser("com.obnonex.log.file.maxsize");
            validateMaxFileSize(isMaxFileSizeBytesSpecifiedByUser, config, rotateDaily);

            validateLogMode(config);
            validateFileName(config);

            boolean isMaxBackupIndexSpecifiedByUser = Flag.isSpecifiedByUser("com.obnonex.log.file.maxindex");
            validateMaxBackupIndex(isMaxBackupIndexSpecifiedByUser, config, rotateDaily);
        }

        private static void validateFileName(LogConfigPropsImpl config) throws InvalidLogPropertyException {
            // In REMOTE mode no file is written, so a file given by the user is an error and
            // nothing else about the file is checked.
            if (config.getLogMode() == LogMode.REMOTE) {
                if (config.isFileNameSpecifiedByUser())
                    throwInvalidElementBasedOnValue("com.obnonex.log.file", LogMode.class.getSimpleName(), LogMode.REMOTE.toString());
                return;
            }
            String fileName = config.getFileName();
            // With no file name, %s formatting prints the word null in the message.
            if (fileName == null)
                throwInvalidValue(null, "com.obnonex.log.file");
            File logFile = new File(fileName);
            if (logFile.isDirectory())
                throwInvalidValue(fileName, "com.obnonex.log.file");
            // An existing file only needs to be writable; the parent-folder walk below is for
            // files not yet created.
            if (logFile.exists()) {
                if (logFile.canWrite())
                    return;
                throwInvalidValue(fileName, "com.obnonex.log.file");
            }
            // Walk up to the nearest existing folder to check that the file can be created
            File parentFolder = logFile.getParentFile();
            // Example: for /a/b/c/sec.log with only /a existing, the loop stops at /a, and that
            // folder must be writable. A null result means no ancestor exists, and USER_DIR is
            // checked instead.
            while (parentFolder != null && !parentFolder.exists())
                parentFolder = parentFolder.getParentFile();
            if (parentFolder == null)
                parentFolder = AgentInitializationSteps.USER_DIR;
            if (!parentFolder.canWrite())
                throwInvalidValue(fileName, "com.obnonex.log.file");
        }

        static void validateMaxFileSize(final boolean isMaxFileSizeBytesSpecifiedByUser, final LogConfigPropsImpl config, final boolean rotateDaily) throws InvalidLogPropertyException {
            // Unlike the backup index, a size given together with daily rotation is an error, not
            // a warning.
            if (rotateDaily && isMaxFileSizeBytesSpecifiedByUser)
                throwNotAllowedWhenRotateDaily("com.obnonex.log.file.maxsize");
            String value = config.getMaxFileSize();
            if (value == null)
                return;
            String s = value.trim().toUpperCase();
            int index;
            // The first matching suffix, tried in the order KB, MB, GB, cuts the string there. For
            // example, "10mb" becomes "10MB", then "10", which parses. A value with none of these
            // suffixes must be a whole number such as "1048576".
            if ((index = s.indexOf("KB")) != -1) {
                s = s.substring(0, index);
            } else if ((index = s.indexOf("MB")) != -1) {
                s = s.substring(0, index);
            } else if ((index = s.indexOf("GB")) != -1) {
                s = s.substring(0, index);
            }
            try {
                Long.valueOf(s);
            } catch (NumberFormatException e) {
                throwInvalidValue(value, "com.obnonex.log.file.maxsize");
            }
        }

        static void validateMaxBackupIndex(final boolean isMaxBackupIndexSpecifiedByUser, final LogConfigPropsImpl config, final boolean rotateDaily) throws InvalidLogPropertyException {
            // This combination only warns: the index is hidden, so later reads see null, and
            // validation goes on.
            if (rotateDaily && isMaxBackupIndexSpecifiedByUser) {
                config.hideMaxBackupIndex = true;
                ConsoleLogger.getInstance().warning(notAllowedConfigurationMessage("com.obnonex.log.file.maxindex", "com.obnonex.log.file.rotatedaily", Boolean.TRUE.toString()));
                return;
            }
            String value = config.getMaxBackupIndex();
            if (value == null)
                return;
            boolean valid;
            try {
                // The value must be a positive integer: "3" passes, while "0", "-1" and "abc"
                // fail.
                valid = Integer.valueOf(value) > 0;
            } catch (NumberFormatException invalid) {
                valid = false;
            }
            if (!valid)
                throwInvalidValue(value, "com.obnonex.log.file.maxindex");
        }

        private static void validateRotateDaily(final LogConfig config) throws InvalidLogPropertyException {
            String value = config.getRotateDaily();
            if (value == null)
                return;
            if (!"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value)) {
                throwInvalidValue(value, "com.obnonex.log.file.rotatedaily");
            }
        }

        private static void validateLogMode(final LogConfig config) throws InvalidLogPropertyException {
            LogMode logMode = null;
            try {
                logMode = config.getLogMode();
            } catch (IllegalArgumentException problem) {
                // The helper always throws, so logMode is never used as null below.
                throwInvalidValue(problem.getMessage(), "com.obnonex.log.mode", "Allowed values are " + Arrays.toString(LogMode.values()));
            }
            // Every mode other than LOCAL needs a host, and that host must then pass
            // validateRemoteHost.
            if (logMode != LogMode.LOCAL) {
                if (config.getRemoteHost() == null) {
                    throwMissingRequiredElement(LogMode.class.getSimpleName(), logMode.toString(), "com.obnonex.log.host");
                }
                validateRemoteHost(config);
            }
            if (logMode == LogMode.LOCAL && config.getRemoteHost() != null)
            //log host illegal at this point
                throwInvalidElementBasedOnValue("com.obnonex.log.host", LogMode.class.getSimpleName(), LogMode.LOCAL.toString());
        }

        private static void validateRemoteHost(final LogConfig config) throws InvalidLogPropertyException {
            String remoteHost = config.getRemoteHost();
            if (!remoteHost.contains(":"))
                throwInvalidValue(remoteHost, "com.obnonex.log.host", "hostname and port must be separated by a colon (:)");
            // String.split drops trailing empty parts, so "host:" yields one part. With neither
            // two nor three parts, the port stays empty and fails parsing below.
            String[] parts = remoteHost.split(":");

            String connectionTypeString = null, hostString = "", portString = "";
            int count = 0;

            // Accepts either "type:host:port" or "host:port"
            switch (parts.length) {
                // Falls through on purpose: with three parts the first is the connection type, and
                // count moves on so host and port are read from the next two. Example: "tcp:h:514"
                // gives type "tcp", host "h" and port "514".
                case 3:
                    connectionTypeString = parts[count++];
                case 2:
                    hostString = parts[count++];
                    portString = parts[count];
                    break;
            }

            final int port;
            try {
                port = Integer.parseInt(portString);
            } catch (NumberFormatException nfe) {
                throwInvalidValue(remoteHost, "com.obnonex.log.host", portString + ": port number is not an integer");
                // Never reached after the throw, but it lets Java treat port as definitely
                // assigned.
                return;
            }

            final int PORT_MIN = 1, PORT_MAX = 65535;
            if (port < PORT_MIN || port > PORT_MAX) {
                throwInvalidValue(remoteHost, "com.obnonex.log.host", "port number must be in the range " + PORT_MIN + "-" + PORT_MAX);
            }
            InetSocketAddress address = null;
            try {
                address = new InetSocketAddress(hostString, port);
                // Reading the address forces a resolved InetAddress. For an unresolved host
                // getAddress returns null, and the resulting exception is reported as an invalid
                // host.
                address.getAddress().getHostAddress();
            } catch (Exception e) {
                throwInvalidValue(remoteHost, "com.obnonex.log.host");
            }
            // Only a three-part value has a type, and it must be "tcp" in any case, so "udp:h:514"
            // is rejected.
            if (connectionTypeString != null && !connectionTypeString.equalsIgnoreCase("tcp")) {
                throwInvalidValue(remoteHost, "com.obnonex.log.host", "prefix must match 'tcp'");
            }
        }

        private static void throwInvalidValue(String value, String property, String reason) throws InvalidLogPropertyException {
            throwInvalidLogPropertyException(String.format("%s is not a valid value for %s. Reason: %s", value, property, reason));
        }

        private static void throwInvalidValue(String value, String property) throws InvalidLogPropertyException {
            throwInvalidLogPropertyException(String.format("%s is not a valid value for %s", value, property));
        }

        private static void throwMissingRequiredElement(String propertyName, String propertyValue, String requiredProperty) throws InvalidLogPropertyException {
            throwInvalidLogPropertyException(String.format("%s should be defined when %s is set to %s", requiredProperty, propertyName, propertyValue));
        }

        private static void throwNotAllowedWhenRotateDaily(String notAllowedPropertyName) throws InvalidLogPropertyException {
            throwNotAllowedConfiguration(notAllowedPropertyName, "com.obnonex.log.file.rotatedaily", Boolean.TRUE.toString());
        }

        private static void throwNotAllowedConfiguration(String notAllowedPropertyName, String propertyName, String propertyValue) throws InvalidLogPropertyException {
            throwInvalidLogPropertyException(notAllowedConfigurationMessage(notAllowedPropertyName, propertyName, propertyValue));
        }

        private static String notAllowedConfigurationMessage(String notAllowedPropertyName, String propertyName, String propertyValue) {
            return String.format("%s should not be defined when %s is set to %s", notAllowedPropertyName, propertyName, propertyValue);
        }

        private static void throwInvalidElementBasedOnValue(String invalidPropertyName, String otherPropertyName, String otherPropertyValue) throws InvalidLogPropertyException {
            throwInvalidLogPropertyException(String.format("%s should not be defined when %s is set to %s", invalidPropertyName, otherPropertyName, otherPropertyValue));
        }

        private static void throwInvalidLogPropertyException(String message) throws InvalidLogPropertyException {
            throw new InvalidLogPropertyException(message);
        }
    }

    /**
     * Set only by validateMaxBackupIndex; it defaults to false, so an unvalidated config still
     * reports the flag.
     */
    private boolean hideMaxBackupIndex;

}
