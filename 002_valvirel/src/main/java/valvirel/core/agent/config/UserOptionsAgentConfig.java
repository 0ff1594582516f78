package valvirel.core.agent.config;

import valvirel.core.config.FlagFeature;

public final class UserOptionsAgentConfig {

    /**
     * A zero-length array has no elements to change, so this one instance serves as the default
     * for every string-array key. An empty DisableModules makes SecureModules.configure skip both
     * disabling and the settings table.
     */
    private static final String[] EMPTY_STRING_ARRAY = new String[0];
    /**
     * Default for the path, name and encoding options. Options such as rules.local and rules.dir
     * keep this value when no override is given.
     */
    public static final String EMPTY_STRING = "";

    // should the agent ignore unrecoverable JVM bugs
    public static final FixedOptionKey<Boolean> IGNORE_FATAL_JVM_BUGS = FixedOptionKey.fixedBool("IgnoreFatalJVMBugs", false);
    // should the agent verify if a class version format is supported by the JVM
    public static final FixedOptionKey<Boolean> VERIFY_CLASS_FILE_VERSION =
            FixedOptionKey.fixedBool("VerifyClassFileVersion", false);
    // should the agent hide its class path from all downstream class loaders
    public static final FixedOptionKey<Boolean> HIDE_OBNONEX_CLASS_PATH = FixedOptionKey.fixedBool("HideObnonexClassPath", true);
    // threshold used for appending new constants to the constant pool under systems with the 64k limit
    public static final FixedOptionKey<Integer> COMPACT_CONSTANT_POOL_THRESHOLD =
            FixedOptionKey.fixedInteger("CompactConstantPoolThreshold", 49150 );
    // default latest user defined class loader
    public static final FixedOptionKey<String> LATEST_USER_DEFINED_LOADER_DEFAULT =
            FixedOptionKey.fixedString( "LatestUserDefinedLoaderDefault", "null");
    // If set to 'true', the protection will be installed using a retransform mechanism rather than a classic transform
    public static final FixedOptionKey<Boolean> PREFER_RETRANSFORM_CLASSES = FixedOptionKey.fixedBool("PreferRetransformClasses", false);
    // enables parallel startup on RENServer
    public static final FixedOptionKey<Boolean> ENABLE_PARALLEL_STARTUP_FOR_RENSERVER =
            FixedOptionKey.fixedBool("EnableParallelStartupForRENServer", false);
    // strips StackMapTable attributes from Java6 classes
    public static final FixedOptionKey<Boolean> STRIP_STACKMAP_TABLES_FROM_JAVA6 =
            FixedOptionKey.fixedBool("StripStackMapTablesFromJava6", false);

    /** Launch agent options */

    // Logs loading, linking, and initialization of classes.
    @Feature(feature = FlagFeature.LAUNCHER)
    public static final FixedOptionKey<String[]> VERBOSE_CLASS_LOADING =
            FixedOptionKey.fixedStringArray( "VerboseClassLoading", EMPTY_STRING_ARRAY);

    /** Taint Agent options */

    // activate taint for hashed strings
    @Feature(feature = FlagFeature.TAINTING)
    public static final FixedOptionKey<Boolean> TAINT_HASHED_STRINGS = FixedOptionKey.fixedBool( "TaintHashedStrings", null);
    // continuously tainting new strings in memory
    @Feature(feature = FlagFeature.TAINTING)
    public static final FixedOptionKey<Boolean> CONTINUOUS_TAINTING = FixedOptionKey.fixedBool("ContinuousTainting", false);
    // set the maximum length of a string that can be taint tracked
    @Feature(feature = FlagFeature.TAINTING)
    public static final FixedOptionKey<Integer> MAX_TAINT_DATA_LENGTH =
            FixedOptionKey.fixedInteger( "MaxTaintDataLength", 4096);
    // disable all XML and JSON parsing with tainted data
    @Feature(feature = FlagFeature.TAINTING)
    public static final ReloadableOptionKey<Boolean> DISABLE_XML_JSON_TAINTING =
            ReloadableOptionKey.reloadableBool( "DisableXmlJsonTainting", false);
    // reduce the taint metadata kept by the agent
    @Feature(feature = FlagFeature.TAINTING)
    public static final ReloadableOptionKey<Boolean> REDUCE_TAINT_METADATA =
            ReloadableOptionKey.reloadableBool( "ReduceTaintMetadata", false);

    /** Secured Agent options */

    // disable the agent security manager
    @Feature(feature = FlagFeature.SECURITY)
    public static final FixedOptionKey<Boolean> DISABLE_SECURITY_MANAGER = FixedOptionKey.fixedBool("debug.DisableSecurityManager", false);
    // Allows to disable different agent features, which are, by default, already enabled even without configuration.
    // * ALL (all modules)
    // * TAINT
    // * DESERIAL
    // * DNS
    // * FILE
    // * INVOKE_HOOKS
    // * LATEST_USER_DEFINED_LOADER_HOOKS
    // * LOAD_CLASS_HOOKS
    // * NETWORK
    // * NIO
    // * METHOD_HOOKS
    // * PATCHING_HOOKS
    // * PATH_TRAVERSAL
    // * REFLECT
    // * SERVLET
    // * SPRING_BOOT_APIPROTECT
    // * SQL
    // * UNCATCHABLETHROWABLE_HOOKS
    @Feature(feature = FlagFeature.SECURITY)
    public static final FixedOptionKey<String[]> DISABLE_MODULES =
            FixedOptionKey.fixedStringArray( "DisableModules", EMPTY_STRING_ARRAY);
    // force the agent to use a specific Servlet API package, for example javax or jakarta
    public static final FixedOptionKey<String> SERVLET_API_VERSION = FixedOptionKey.fixedString("servlet", "javax");
    // override the default local rule properties file
    @Feature(feature = FlagFeature.SECURITY)
    public static final FixedOptionKey<String> LOCAL_POLICY_FILE_PATH = FixedOptionKey.fixedString("rules.local", EMPTY_STRING);
    // override the default rules directory
    @Feature(feature = FlagFeature.SECURITY)
    public static final FixedOptionKey<String> POLICY_DIR = FixedOptionKey.fixedString("rules.dir", EMPTY_STRING);
    // enable periodic checks for rule file updates
    @Feature(feature = FlagFeature.SECURITY)
    public static final FixedOptionKey<Boolean> RULES_AUTORELOAD_ENABLED =
            FixedOptionKey.fixedBool("rules.autoreload", false);
    // enable session cookie filtering
    @Feature(feature = FlagFeature.SECURITY)
    public static final ReloadableOptionKey<String> SESSION_COOKIE_NAME =
            ReloadableOptionKey.reloadableString("SessionCookieName", EMPTY_STRING);
    // use the system Java compiler
    @Feature(feature = FlagFeature.SECURITY)
    public static final FixedOptionKey<Boolean> USE_SYSTEM_COMPILER = FixedOptionKey.fixedBool("UseSystemCompiler", false);
    // privileges allowed during deserialization
    @Feature(feature = FlagFeature.SECURITY)
    public static final FixedOptionKey<String[]> ALLOWED_DESERIAL_PRIVILEGES =
            FixedOptionKey.fixedStringArray("AllowDeserialPrivileges", EMPTY_STRING_ARRAY);
    // allow SQLi payloads to run on the application
    @Feature(feature = FlagFeature.SECURITY)
    public static final FixedOptionKey<String[]> ALLOWED_SQLI_PAYLOADS =
            FixedOptionKey.fixedStringArray("AllowSQLiPayloads", EMPTY_STRING_ARRAY);
    // allow windows SFN access
    @Feature(feature = FlagFeature.SECURITY)
    public static final FixedOptionKey<Boolean> ALLOW_WINDOWS_SFN = FixedOptionKey.fixedBool("AllowWindowsSFN", false);
    // set the maximum length of data that can be de-serialized by the agent
    @Feature(feature = FlagFeature.SECURITY)
    public static final FixedOptionKey<Integer> DESERIAL_MAX_READ =
            FixedOptionKey.fixedInteger( "DeserialMaxRead", 16 << 20);
    // define the seconds elapsed between checks on rule file modification
    @Feature(feature = FlagFeature.SECURITY)
    public static final FixedOptionKey<Integer> RULES_AUTORELOAD_INTERVAL =
            FixedOptionKey.fixedInteger("rules.autoreload.interval", 5);
    // set the byte encoding used by the lexer when taint tracking HTML based XSS payloads
    @Feature(feature = FlagFeature.SECURITY)
    public static final ReloadableOptionKey<String> LEXER_BYTE_ENCODING =
            ReloadableOptionKey.reloadableString("HtmlLexerByteEncoding", EMPTY_STRING);
    // fast lexing to optimize for latency
    @Feature(feature = FlagFeature.SECURITY)
    public static final FixedOptionKey<Boolean> FAST_STRING_LEXING = FixedOptionKey.fixedBool("FastStringLexing", true);

    /** Unsecured Agent options */

    // provide an agent hostname for CEF log messages
    public static final FixedOptionKey<String> DOMAIN_NAME_HOST = FixedOptionKey.fixedString( "log.DomainNameHost", EMPTY_STRING);

    // specify a comma separated list of field names that will be redacted in the CEF payload
    @Feature(feature = FlagFeature.SECURITY_EVENTS)
    public static final FixedOptionKey<String[]> CEF_REDACTION =
            FixedOptionKey.fixedStringArray( "log.cef.redaction" , EMPTY_STRING_ARRAY);
    // disable collection of personally identifiable information, such as username, IP address
    @Feature(feature = FlagFeature.SECURITY_EVENTS)
    public static final FixedOptionKey<Boolean> CEF_REDACTION_PII = FixedOptionKey.fixedBool("log.cef.redaction.pii", false);

    // Sets the maximum number of events delivered from the same rule
    // within the time window defined by MaxEventsDelay.
    @Feature(feature = FlagFeature.PORTAL)
    public static final FixedOptionKey<Integer> MAX_EVENTS_PER_RULE = FixedOptionKey.fixedInteger("MaxEventsPerRule", 0);
    // Sets the delay in seconds after which an already delivered event is refreshed
    @Feature(feature = FlagFeature.PORTAL)
    public static final FixedOptionKey<Integer> MAX_EVENTS_DELAY = FixedOptionKey.fixedInteger("MaxEventsDelay", 0);
}
