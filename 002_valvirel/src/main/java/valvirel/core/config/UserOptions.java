package valvirel.core.config;

/**
 * Release flags: every com.obnonex.* property that the agent reads, with the
 * default its readers need. The boot agent exports all the properties a user
 * sets as System properties, so its own keys are declared here as well.
 */
public final class UserOptions {

   // -------------------------------------------------------------------------
   // Launcher (boot agent)
   // -------------------------------------------------------------------------
   @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.LAUNCHER)
   public static final String OBNONEX_PROPERTIES = "com.obnonex.ObnonexProperties";

   @FlagInfo(type = FlagValueType.STRING, value = "secure", feature = FlagFeature.LAUNCHER)
   public static final String AGENT_ENVIRONMENT = "com.obnonex.AgentEnvironment";

   @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.LAUNCHER)
   public static final String CONSOLE_LOG = "com.obnonex.ConsoleLog";

   @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.LAUNCHER)
   public static final String SHOW_START = "com.obnonex.ShowStart";

   @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.LAUNCHER)
   public static final String HIDE_START = "com.obnonex.HideStart";

   @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.LAUNCHER)
   public static final String PRINT_FLAGS_FINAL = "com.obnonex.PrintFlagsFinal";

   @FlagInfo(type = FlagValueType.BOOLEAN, value = "true", feature = FlagFeature.LAUNCHER)
   public static final String PROBE_JAVA_VM = "com.obnonex.ProbeJavaVM";

   @FlagInfo(type = FlagValueType.STRING, value = "", feature = FlagFeature.LAUNCHER)
   public static final String VERBOSE_CLASS_LOADING = "com.obnonex.VerboseClassLoading";

   @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.SELF_TEST)
   public static final String DEBUG_UNITTEST = "com.obnonex.debug.unittest";

   // -------------------------------------------------------------------------
   // Agent
   // -------------------------------------------------------------------------
   @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.AGENT)
   public static final String LOCK_AGENT_STARTUP = "com.obnonex.LockAgentStartup";

   @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.AGENT)
   public static final String IGNORE_FATAL_JVM_BUGS = "com.obnonex.IgnoreFatalJVMBugs";

   @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.AGENT)
   public static final String VERIFY_CLASS_FILE_VERSION = "com.obnonex.VerifyClassFileVersion";

   @FlagInfo(type = FlagValueType.BOOLEAN, value = "true", feature = FlagFeature.AGENT)
   public static final String HIDE_OBNONEX_CLASS_PATH = "com.obnonex.HideObnonexClassPath";

   @FlagInfo(type = FlagValueType.INT, value = "49150", feature = FlagFeature.AGENT)
   public static final String COMPACT_CONSTANT_POOL_THRESHOLD = "com.obnonex.CompactConstantPoolThreshold";

   @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.AGENT)
   public static final String LATEST_USER_DEFINED_LOADER_DEFAULT = "com.obnonex.LatestUserDefinedLoaderDefault";

   @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.AGENT)
   public static final String PREFER_RETRANSFORM_CLASSES = "com.obnonex.PreferRetransformClasses";

   @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.AGENT)
   public static final String ENABLE_PARALLEL_STARTUP_FOR_RENSERVER = "com.obnonex.EnableParallelStartupForRENServer";

   @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.AGENT)
   public static final String STRIP_STACKMAP_TABLES_FROM_JAVA6 = "com.obnonex.StripStackMapTablesFromJava6";

   @FlagInfo(type = FlagValueType.STRING, value = "javax", feature = FlagFeature.AGENT)
   public static final String SERVLET_API_VERSION = "com.obnonex.servlet";

   @FlagInfo(type = FlagValueType.STRING, value = "", feature = FlagFeature.AGENT)
   public static final String AGENT_NAME = "com.obnonex.agent.name";

   @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.DEBUG_LOGGING)
   public static final String TRACE_MODULE_SUPPORT = "com.obnonex.TraceModuleSupport";

   // -------------------------------------------------------------------------
   // Tainting engine
   // -------------------------------------------------------------------------
   @FlagInfo(type = FlagValueType.BOOLEAN, feature = FlagFeature.TAINTING)
   public static final String TAINT_HASHED_STRINGS = "com.obnonex.TaintHashedStrings";

   @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.TAINTING)
   public static final String CONTINUOUS_TAINTING = "com.obnonex.ContinuousTainting";

   @FlagInfo(type = FlagValueType.INT, value = "4096", feature = FlagFeature.TAINTING)
   public static final String MAX_TAINT_DATA_LENGTH = "com.obnonex.MaxTaintDataLength";

   @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.TAINTING)
   public static final String DISABLE_XML_JSON_TAINTING = "com.obnonex.DisableXmlJsonTainting";

   @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.TAINTING)
   public static final String REDUCE_TAINT_METADATA = "com.obnonex.ReduceTaintMetadata";

   @FlagInfo(type = FlagValueType.BOOLEAN, value = "true", feature = FlagFeature.TAINTING)
   public static final String USE_OBJECT_HEADER_TRACING = "com.obnonex.UseObjectHeaderTracing";

   @FlagInfo(type = FlagValueType.BOOLEAN, value = "true", feature = FlagFeature.TAINTING)
   public static final String USE_FAST_OBJECT_HEADER_ACCESS = "com.obnonex.UseFastObjectHeaderAccess";

   @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.TAINTING)
   public static final String DETECT_FAST_OBJECT_HEADER_ACCESS = "com.obnonex.DetectFastObjectHeaderAccess";

   // number of live taint flows (taint caches are clamped to 32K..1M)
   @FlagInfo(type = FlagValueType.INT, value = "65536", feature = FlagFeature.TAINTING)
   public static final String MAX_TAINT_DATA_FLOWS = "com.obnonex.MaxTaintDataFlows";

   @FlagInfo(type = FlagValueType.BOOLEAN, value = "true", feature = FlagFeature.TAINTING)
   public static final String USE_ATOMIC_TRACING = "com.obnonex.UseAtomicTracing";

   @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.TAINTING)
   public static final String USE_WEAK_TRACING = "com.obnonex.UseWeakTracing";

   @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.TAINTING)
   public static final String USE_TRACE_COLLECTOR = "com.obnonex.UseTraceCollector";

   @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.TAINTING)
   public static final String RUN_TRACE_COLLECTOR_AFTER_SYSTEM_COLLECTOR = "com.obnonex.RunTraceCollectorAfterSystemCollector";

   @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.TAINTING)
   public static final String RUN_TRACE_COMPACTION = "com.obnonex.RunTraceCompaction";

   // milliseconds between two sweeps of the trace collector
   @FlagInfo(type = FlagValueType.INT, value = "1000", feature = FlagFeature.TAINTING)
   public static final String TRACE_COLLECTOR_INTERVAL = "com.obnonex.TraceCollectorInterval";

   // bucket scans between two yields of the trace collector
   @FlagInfo(type = FlagValueType.INT, value = "1024", feature = FlagFeature.TAINTING)
   public static final String TRACE_COLLECTOR_YIELD = "com.obnonex.TraceCollectorYield";

   // milliseconds slept at a yield, 0 = Thread.yield()
   @FlagInfo(type = FlagValueType.INT, value = "0", feature = FlagFeature.TAINTING)
   public static final String TRACE_COLLECTOR_YIELD_INTERVAL = "com.obnonex.TraceCollectorYieldInterval";

   @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.TAINT_LOGGING)
   public static final String LOG_TRACE_COLLECTOR = "com.obnonex.LogTraceCollector";

   // -------------------------------------------------------------------------
   // Security
   // -------------------------------------------------------------------------
   @FlagInfo(type = FlagValueType.STRING, value = "", feature = FlagFeature.SECURITY)
   public static final String LOCAL_POLICY_FILE_PATH = "com.obnonex.rules.local";

   @FlagInfo(type = FlagValueType.STRING, value = "", feature = FlagFeature.SECURITY)
   public static final String POLICY_DIR = "com.obnonex.rules.dir";

   @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SECURITY)
   public static final String RULES_AUTORELOAD_ENABLED = "com.obnonex.rules.autoreload";

   @FlagInfo(type = FlagValueType.INT, value = "5", feature = FlagFeature.SECURITY)
   public static final String RULES_AUTORELOAD_INTERVAL = "com.obnonex.rules.autoreload.interval";

   @FlagInfo(type = FlagValueType.STRING, value = "", feature = FlagFeature.SECURITY)
   public static final String SESSION_COOKIE_NAME = "com.obnonex.SessionCookieName";

   @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SECURITY)
   public static final String USE_SYSTEM_COMPILER = "com.obnonex.UseSystemCompiler";

   @FlagInfo(type = FlagValueType.STRING, value = "", feature = FlagFeature.SECURITY)
   public static final String ALLOWED_DESERIAL_PRIVILEGES = "com.obnonex.AllowDeserialPrivileges";

   @FlagInfo(type = FlagValueType.STRING, value = "", feature = FlagFeature.SECURITY)
   public static final String ALLOWED_SQLI_PAYLOADS = "com.obnonex.AllowSQLiPayloads";

   @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SECURITY)
   public static final String ALLOW_WINDOWS_SFN = "com.obnonex.AllowWindowsSFN";

   @FlagInfo(type = FlagValueType.INT, value = "16777216", feature = FlagFeature.SECURITY)
   public static final String DESERIAL_MAX_READ = "com.obnonex.DeserialMaxRead";

   @FlagInfo(type = FlagValueType.STRING, value = "", feature = FlagFeature.SECURITY)
   public static final String LEXER_BYTE_ENCODING = "com.obnonex.HtmlLexerByteEncoding";

   @FlagInfo(type = FlagValueType.BOOLEAN, value = "true", feature = FlagFeature.SECURITY)
   public static final String FAST_STRING_LEXING = "com.obnonex.FastStringLexing";

   @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SECURITY)
   public static final String BUFFERLESS_LEXING = "com.obnonex.BufferlessLexing";

   @FlagInfo(type = FlagValueType.STRING, value = "", feature = FlagFeature.SECURITY)
   public static final String LOGFILE_NON_ASCII_LEXING = "com.obnonex.LogFileNonAsciiLexing";

   // -------------------------------------------------------------------------
   // Rapid patches (keys read by DebugOptionsAgentConfig)
   // -------------------------------------------------------------------------
   @FlagInfo(type = FlagValueType.STRING, value = "", feature = FlagFeature.PATCH_LOGGING)
   public static final String RAPID_PATCH_DIRECTORY = "com.obnonex.rapidpatch.patchDirectory";

   @FlagInfo(type = FlagValueType.STRING, value = "", feature = FlagFeature.PATCH_LOGGING)
   public static final String RAPID_PATCH_LOG_FILE = "com.obnonex.rapidpatch.logFile";

   // -------------------------------------------------------------------------
   // Security events
   // -------------------------------------------------------------------------
   @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.SECURITY_EVENTS)
   public static final String LOG_FILE = "com.obnonex.log.file";

   @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.SECURITY_EVENTS)
   public static final String LOG_FILE_MAX_SIZE = "com.obnonex.log.file.maxsize";

   @FlagInfo(type = FlagValueType.INT, feature = FlagFeature.SECURITY_EVENTS)
   public static final String LOG_FILE_MAX_INDEX = "com.obnonex.log.file.maxindex";

   @FlagInfo(type = FlagValueType.BOOLEAN, feature = FlagFeature.SECURITY_EVENTS)
   public static final String LOG_FILE_ROTATE_DAILY = "com.obnonex.log.file.rotatedaily";

   @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.SECURITY_EVENTS)
   public static final String LOG_HOST = "com.obnonex.log.host";

   @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.SECURITY_EVENTS)
   public static final String LOG_MODE = "com.obnonex.log.mode";

   @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.SECURITY_EVENTS)
   public static final String LOG_PROPERTIES = "com.obnonex.log.properties";

   @FlagInfo(type = FlagValueType.STRING, value = "", feature = FlagFeature.SECURITY_EVENTS)
   public static final String DOMAIN_NAME_HOST = "com.obnonex.log.DomainNameHost";

   @FlagInfo(type = FlagValueType.STRING, value = "", feature = FlagFeature.SECURITY_EVENTS)
   public static final String CEF_REDACTION = "com.obnonex.log.cef.redaction";

   @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SECURITY_EVENTS)
   public static final String CEF_REDACTION_PII = "com.obnonex.log.cef.redaction.pii";

   // -------------------------------------------------------------------------
   // Portal: management console, Elasticsearch, relay
   // -------------------------------------------------------------------------
   @FlagInfo(type = FlagValueType.BOOLEAN, value = "true", feature = FlagFeature.PORTAL)
   public static final String CONTROLLER_PRESENT = "com.obnonex.ControllerPresent";

   @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.PORTAL)
   public static final String CONTROLLER_HOST = "com.obnonex.ControllerHost";

   @FlagInfo(type = FlagValueType.INT, feature = FlagFeature.PORTAL)
   public static final String CONTROLLER_PORT = "com.obnonex.ControllerPort";

   @FlagInfo(type = FlagValueType.BOOLEAN, value = "true", feature = FlagFeature.PORTAL)
   public static final String CONTROLLER_SECURE = "com.obnonex.ControllerSecure";

   @FlagInfo(type = FlagValueType.BOOLEAN, value = "true", feature = FlagFeature.PORTAL)
   public static final String CONTROLLER_HOST_ALTERNATIVES = "com.obnonex.ControllerHostAlternatives";

   @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.PORTAL)
   public static final String CONTROLLER_KEY = "com.obnonex.ControllerKey";

   @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.PORTAL)
   public static final String CONTROLLER_UNAVAILABLE_ACTION = "com.obnonex.ControllerUnavailableAction";

   @FlagInfo(type = FlagValueType.BOOLEAN, value = "true", feature = FlagFeature.PORTAL)
   public static final String CONTROLLER_SSL_CERTIFICATE_VALIDATION = "com.obnonex.ControllerSSLCertificateValidation";

   @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.PORTAL)
   public static final String CONTROLLER_RELAY = "com.obnonex.ControllerRelay";

   @FlagInfo(type = FlagValueType.INT, value = "48080", feature = FlagFeature.PORTAL)
   public static final String CONTROLLER_RELAY_PORT = "com.obnonex.ControllerRelayPort";

   @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.PORTAL)
   public static final String CONTROLLER_RELAY_DAEMON = "com.obnonex.ControllerRelayDaemon";

   @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.PORTAL)
   public static final String CONTROLLER_RELAY_JAVA_PATH = "com.obnonex.ControllerRelayJavaPath";

   @FlagInfo(type = FlagValueType.BOOLEAN, value = "true", feature = FlagFeature.PORTAL)
   public static final String ELASTICSEARCH_PRESENT = "com.obnonex.ElasticsearchPresent";

   @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.PORTAL)
   public static final String ELASTICSEARCH_HOST = "com.obnonex.ElasticsearchHost";

   @FlagInfo(type = FlagValueType.INT, feature = FlagFeature.PORTAL)
   public static final String ELASTICSEARCH_PORT = "com.obnonex.ElasticsearchPort";

   @FlagInfo(type = FlagValueType.BOOLEAN, value = "true", feature = FlagFeature.PORTAL)
   public static final String ELASTICSEARCH_SECURE = "com.obnonex.ElasticsearchSecure";

   @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.PORTAL)
   public static final String ELASTICSEARCH_INDEX = "com.obnonex.ElasticsearchIndex";

   @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.PORTAL)
   public static final String ELASTICSEARCH_KEY = "com.obnonex.ElasticsearchKey";

   @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.PORTAL)
   public static final String ELASTICSEARCH_USERNAME = "com.obnonex.ElasticsearchUsername";

   @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.PORTAL)
   public static final String ELASTICSEARCH_PASSWORD = "com.obnonex.ElasticsearchPassword";

   @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.PORTAL)
   public static final String ELASTICSEARCH_RELAY = "com.obnonex.ElasticsearchRelay";

   @FlagInfo(type = FlagValueType.INT, value = "49200", feature = FlagFeature.PORTAL)
   public static final String ELASTICSEARCH_RELAY_PORT = "com.obnonex.ElasticsearchRelayPort";

   @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.PORTAL)
   public static final String USE_JAVA_HTTP_PROXY = "com.obnonex.UseJavaHttpProxy";

   @FlagInfo(type = FlagValueType.BOOLEAN, feature = FlagFeature.PORTAL)
   public static final String USE_SUN_NET_HTTP = "com.obnonex.UseSunNetHttp";

   @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.PORTAL)
   public static final String ORG_ID = "com.obnonex.OrgId";

   @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.PORTAL)
   public static final String NODE_ID = "com.obnonex.NodeId";

   @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.PORTAL)
   public static final String NODE_PASSWORD = "com.obnonex.NodePassword";

   @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.PORTAL)
   public static final String SHARED_PROPERTIES = "com.obnonex.SharedProperties";

   @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.PORTAL)
   public static final String ACCESS_KEY = "com.obnonex.accessKey";

   @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.PORTAL)
   public static final String SECRET_KEY = "com.obnonex.secretKey";

   @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.PORTAL)
   public static final String REGION = "com.obnonex.region";

   @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.PORTAL)
   public static final String TRUST_STORE = "com.obnonex.trustStore";

   @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.PORTAL)
   public static final String TRUST_STORE_PASSWORD = "com.obnonex.trustStorePassword";

   @FlagInfo(type = FlagValueType.INT, value = "0", feature = FlagFeature.PORTAL)
   public static final String MAX_EVENTS_PER_RULE = "com.obnonex.MaxEventsPerRule";

   @FlagInfo(type = FlagValueType.INT, value = "0", feature = FlagFeature.PORTAL)
   public static final String MAX_EVENTS_DELAY = "com.obnonex.MaxEventsDelay";
}
