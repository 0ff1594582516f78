/*
 * Holds no state and only static members: fixed message texts and small builders that join the
 * agent name, endpoint labels and caller details into one line for logs, response streams or
 * events. Most constants are built at class load from OBNONEX_AGENT_NAME and the LABEL_* values,
 * so changing one of those changes every text built from it. Builders that take a ControllerMode
 * get the endpoint text from the mode itself. getCreationYear reads the agent jar's manifest, and
 * its result is meant to be passed to banner.
 */
package obnonex;

import java.io.File;

import obnonex.controller.ControllerApi;
import obnonex.controller.ControllerMode;
import obnonex.properties.Property;
import obnonex.safezone.Configuration;
import obnonex.utils.ManifestUtils;

/**
 * Common place for all messages delivered to response stream, log file or Elasticsearch events channel.
 */
public final class Messages {

    private Messages() {
        // Prevent instantiation, class is a mere collection of static methods
    }

    /**
     * Kept private, so other classes only see the agent name inside the finished texts built here.
     */
    private static final String OBNONEX_AGENT_NAME = "Obnonex Agent";

    public static final String PLEASE_CONTACT = "Please contact the Obnonex Support team for assistance.";

    /**
     * Both prefixes end in ": ", so callers append their detail directly, e.g.
     * OBNONEX_ERROR_PREFIX + "x" gives "Obnonex Agent error: x".
     */
    public static final String OBNONEX_ERROR_PREFIX = OBNONEX_AGENT_NAME + " error: ";

    public static final String OBNONEX_WARNING_PREFIX = OBNONEX_AGENT_NAME + " warning: ";

    public static final String DEBUG_PREFIX = "DEBUG exception: ";

    public static final String ENABLE_SHOW_START = "Enable -Dcom.obnonex.ShowStart=true for more details.";

    public static final String OBNONEX_ACTIVATION =  "Activating " + OBNONEX_AGENT_NAME + ".";

    /**
     * Message stating that agent must be loaded at startup time.
     */
    static final String UNSUPPORTED_STARTUP_ORDER_EXCEPTION =
        OBNONEX_AGENT_NAME + " must be loaded at JVM startup.";

    public static final String LABEL_CONTROLLER = "Controller";

    public static final String LABEL_MANAGEMENT_CONSOLE = "Management Console";

    public static final String LABEL_ELASTICSEARCH = "Elasticsearch";

    public static final String LABEL_WEB_PORTAL = "Web Portal";

    /**
     * Built from two other constants: "Obnonex Agent connections to Web Portal will utilize
     * TLSv1.2".
     */
    public static final String JDK_7_MINUS_TLS_V_1_2_ENFORCED =
        OBNONEX_AGENT_NAME + " connections to " + LABEL_WEB_PORTAL + " will utilize TLSv1.2";

    public static final String TLS_V_1_2_NOT_SUPPORTED = "This JDK does not support TLSv1.2";

    public static final String NEW_INSTANCE_APPLIER_RULES =
        OBNONEX_AGENT_NAME + " info: Security Rules received and applied.";

    /** Provide mapping between enum value and display friendly string label. */
    private static String label(final ControllerMode controllerMode) {
        // Info-style messages below get their text from label(), while the exception messages
        // further down call controllerLabel() on the mode instead.
        return controllerMode.label();
    }

    /**
     * Property value is required, but was not specified in configuration.
     *
     * @param propertyName
     *     name of a property that must be specified
     */
    public static String notSpecifiedOption(final String propertyName) {
        // Wraps the property name in double quotes so an empty or space-padded name still shows up
        // in the output.
        return "Startup option \"" + propertyName + "\" was not provided. This configuration is most likely invalid.";
    }

    public static String newInstanceMessage(ControllerMode controllerMode) {
        // Joined with the info prefix, e.g. a mode labelled "Controller" gives "Obnonex Agent
        // info: New Instance detected. Registering with Controller ...".
        return OBNONEX_AGENT_NAME + " info: New Instance detected." +
               " Registering with " + label(controllerMode) + " ...";
    }

    public static String newInstanceAwaitingRules(ControllerMode controllerMode) {
        return OBNONEX_AGENT_NAME + " info: Instance awaiting configuration update from " + label(controllerMode) +
               ".";
    }

    public static String controllerUnavailableRetry(ControllerMode controllerMode) {
        return OBNONEX_AGENT_NAME + " info: " + label(controllerMode) + " is unavailable at present." +
               " Instance will try to reconnect later.";
    }

    /**
     * The external property name is read once, when this class is initialized, and then fixed into
     * the constant.
     */
    public static final String FILE_LOGGER_OUTPUT_MISCONFIGURED = "There is a problem with the path specified in "
           + "property \"" + Property.DEBUG_TRANSPORT_FILE.getExternalName() + "\"";

    public static final String WARN_RELAY_ALREADY_RUNNING = "Relay is already running.";

    public static final String ENCRYPTION_OPERATION_IS_NOT_POSSIBLE =
           "Encryption operation is not possible. (Bad input or parameters)";

    public static final String CUSTOM_TRUST_STORE_NOT_SUPPORTED = OBNONEX_AGENT_NAME
            + " custom trust store is not supported for connections to " + LABEL_WEB_PORTAL + ".";

    public static final String AWS_ACCESS_KEY_IS_MANDATORY =
        "When using " + LABEL_WEB_PORTAL + " flag com.obnonex.accessKey is mandatory.";

    public static final String AWS_SECRET_KEY_IS_MANDATORY =
        "When using " + LABEL_WEB_PORTAL + " flag com.obnonex.secretKey is mandatory.";

    public static final String UNABLE_TO_SET_CONFIG_FILES_EXCEPTION_MESSAGE =
            OBNONEX_AGENT_NAME + " was unable to correctly set the configuration files.";

    public static final String UNABLE_TO_READ_ARMR_VERSION_INFO = "Unable to provide ARMR version information";

    /**
     * A method, not a constant, although it returns the same text on every call.
     */
    public static String elasticSearchNotConfigured() {
        return LABEL_ELASTICSEARCH + " is not configured.";
    }

    public static final String EVENTS_DELIVERY_TO_PORTAL_FAILED =
    		"Security event delivery to "+ LABEL_WEB_PORTAL + " failed.";

    public static final String FAILED_GET_JVM_ARGUMENTS = "Failed to get JVM arguments";

    public static String startingProduct(final Product product) {
        return "Starting " + OBNONEX_AGENT_NAME + " (" + product.productName() + ").";
    }

    /**
     * @param details
     *     additional information about the error
     */
    public static String jsonDecodingFailed(final String details) {
        return "JSON decoding failed. " + details;
    }

    /**
     * Reports a failed delivery of a batch of events to Elasticsearch.
     */
    public static String eventsDeliveryFailed(final int eventsCount, final int httpStatus) {
        // Reuses the portal text and swaps the label, so eventsCount 5 and httpStatus 503 give
        // "Security event delivery to Elasticsearch failed. Events count=5 Elasticsearch
        // received=503".
        return EVENTS_DELIVERY_TO_PORTAL_FAILED
                .replace(LABEL_WEB_PORTAL, LABEL_ELASTICSEARCH)
                + " Events count=" + eventsCount
                + " " + LABEL_ELASTICSEARCH + " received=" + httpStatus;
    }

    /**
     * Reports a failed delivery of a single event to Elasticsearch.
     */
    public static String eventsDeliveryFailed(final String jsonEvent, final String details) {
        // Single-event overload: the event JSON and the details go into double quotes as they are,
        // with no escaping of any quotes they contain.
        return EVENTS_DELIVERY_TO_PORTAL_FAILED
                .replace(LABEL_WEB_PORTAL, LABEL_ELASTICSEARCH)
                + " Event: \"" + jsonEvent + "\""
                + " " + LABEL_ELASTICSEARCH + " failed with error: \"" + details + "\"";
    }

    /**
     * Provides error message for ssl socket factory operation.
     *
     * @param details
     *     additional information about the error
     */
    public static final String errorPreparingSslSocketFactory(final String details) {
        return "Error while preparing SSLSocketFactory. " + details;
    }

    /**
     * @param controllerModeLabel
     *     label of the endpoint that could not be contacted
     */
    public static final String handshakeExceptionMessage(final String controllerModeLabel) {
        // Takes a plain label string rather than a ControllerMode, so a caller can name any
        // endpoint.
        return OBNONEX_AGENT_NAME + " is unable to contact " + controllerModeLabel + "." +
                " This might be caused by an old Java version lacking required encryption algorithm.";
    }

    /**
     * @param details
     *     additional information about the error
     */
    public static final String encryptionOperationFailed(final String details) {
        return "Encryption operation failed. " + details;
    }

    public static String connectionNotConfiguredCorrectly(final String connection) {
        return "\"" + connection + "\" is not configured correctly. " +
                "Connection will not be secure despite having custom trust store defined.";
    }

    public static String warnConsoleLogInitialization(final Exception exception) {
        return "Console log file initialization failed: " + exception;
    }

    /**
     * @param nodeId
     *     the assigned instance id
     */
    public static String newInstanceId(final String nodeId) {
        // The node id is inserted verbatim between the registration text and the closing period.
        return OBNONEX_AGENT_NAME + " info: Registration successful. Assigned Instance id: " + nodeId + ".";
    }

    public static String instanceNeedAcknowledge(boolean isPortal, String controllerUrl) {
        // isPortal picks the ending: true gives "Visit Web Portal.", false gives "Visit Management
        // Console at " plus the URL and " ...".
        return OBNONEX_AGENT_NAME + " info: Instance awaiting authorization. Visit " +
                (isPortal ? LABEL_WEB_PORTAL + "."
                          : LABEL_MANAGEMENT_CONSOLE + " at " + controllerUrl + " ...");
    }

    /**
     * @param env
     *            invalid environment selected
     * @return environment exception message
     */
    public static String invalidAgentEnvironment(final String env) {
        return "Invalid environment was selected: \"" + env + "\".";
    }

    public static String warnFailedToGetPid(final Throwable throwable, final String processId) {
        // String concatenation turns a null message from the throwable into the text "null"
        // instead of failing.
        return "Failed to get PID for log file(s), setting it to " + processId + " " + throwable.getMessage();
    }

    /**
     * @param processId
     *     the pid being used
     */
    public static String transportDebugSessionStarted(final String processId) {
        return "New transport debug session started for PID: " + processId;
    }

    public static String eventsConnectivityTestFailed(final String details) {
        return "Connectivity test failed. " + details;
    }

    public static String invalidCharacterInIndexName(String indexName) {
        return "Configured elasticsearch index name '" + indexName + "' contains invalid characters";
    }

    /** Indicate the logical endpoint. */
    public static String selectedControllerApi(final String controllerLabel, final ControllerApi controllerApi){
        // For example, label "Controller" and an api whose getLabel() returns "X" give "Configured
        // Controller in X".
        return "Configured " + controllerLabel +
               " in " + controllerApi.getLabel();
    }

    public static String unusedProperty(String propName) {
        return OBNONEX_AGENT_NAME + " property '" + propName + "' is specified," +
               " but not required in this configuration.";
    }

    /**
     * Refers to Instance registration.
     */
    public static String registrationWasNotCompletedExceptionMessage(ControllerMode controllerMode) {
        // Uses controllerLabel() from the mode, unlike the info messages above that use label().
        return OBNONEX_AGENT_NAME + " registration was not completed on the " + controllerMode.controllerLabel();
    }

    public static String invalidCredentialsExceptionMessage(ControllerMode mode) {
        return "Invalid credentials. " + mode.controllerLabel() +
               " was unable to authorize this Instance";
    }

    public static String controllerUnreachableExceptionMessage(ControllerMode mode, String url) {
        return mode.controllerLabel() + " unreachable at " + url;
    }

    public static String failedToGetVMArguments(final Exception e) {
        // Only the exception's message is kept, not its class name, so a null message shows as
        // "FAILED...: null".
        return FAILED_GET_JVM_ARGUMENTS + ": " + e.getMessage();
    }

    /**
     * Provide creation year.
     *
     * @param obnonexJarFile the jar whose manifest holds the creation timestamp
     * @return creation year.
     */
    public static String getCreationYear(final File obnonexJarFile) {
        try {
            // Looks up the creation timestamp entry in the jar's manifest; a missing entry returns
            // null and fails at the substring call below.
            final String buildDate = ManifestUtils.getManifest(obnonexJarFile).get(Configuration.CREATION_TIMESTAMP);
            // Takes the first four characters as the year, so the timestamp must start with the
            // year.
            return buildDate.substring(0, 4);
        } catch (final Throwable ignore) {
        }

        // Fixed fallback text returned whenever the manifest year cannot be read.
        return "MMXXIII";
    }

    /**
     * Returns Obnonex Banner.
     *
     * @param year Creation Year
     * @return banner
     */
    public static String banner(String year) {
        return "                         _       _\n"
                + "   _    _____ ________ _/ /____ / /__\n" + "  | |/|/ / _ `/ __/ _ `/ __/ -_)  '_/   \u00a9 "
                + year + " Obnonex. All Rights Reserved.\n"
                + "  |__,__/\\_,_/_/  \\_,_/\\__/\\__/_/\\_\\    www.vendor.example / @vendor\n" + "\n";
    }

    public static String invalidObnonexPropertiesFile(final String path) {
        // The property name is written here as the literal "ObnonexProperties", not taken from the
        // Property enum.
        return OBNONEX_AGENT_NAME + " properties file \"" + path +
               "\" defined by property \"" +
               "ObnonexProperties" +
               "\" does not exist or is inaccessible.";
    }

    public static String failedToLoadTrampolines(final File trampolinesFile, final Throwable t) {
        // Both arguments are concatenated via toString, so the output holds the file path and the
        // throwable's class name with its message.
        return "Failed to load trampolines from " + trampolinesFile + ": " + t;
    }

}
