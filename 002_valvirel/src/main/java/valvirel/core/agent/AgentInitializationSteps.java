/*
 * Static startup helpers that an agent bootstrap calls one by one to check the JVM, load options,
 * preload classes, install access implementations and build the event pipeline. The event pieces
 * feed each other: the CEF event service is built first, the system event service wraps it, and
 * both go into the ARMR rule services, whose event sink routes rule events back through that
 * chain. Many steps ask AgentInterface for a capability and fall back to a local or no-op
 * implementation when the capability is absent. Policy loading comes after the services exist and
 * also registers a listener that reloads rules when the rule file changes.
 */
package valvirel.core.agent;

import renlera.core.ArmrEvent;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;

import valvirel.core.Messages;
import valvirel.core.access.Access;
import valvirel.core.access.ByteBufferAccess;
import valvirel.core.access.ByteWriterAccess;
import valvirel.core.access.CollectionsAccess;
import valvirel.core.access.DNSNameServiceAccess;
import valvirel.core.access.InetAddressAccess;
import valvirel.core.access.IteratorAccess;
import valvirel.core.access.JspCommonExtraWriterAccess;
import valvirel.core.access.MapAccess;
import valvirel.core.access.MapEntryAccess;
import valvirel.core.access.PrintWriterAccess;
import valvirel.core.access.SQLExceptionAccess;
import valvirel.core.access.SqlCallableStatementAccess;
import valvirel.core.access.SqlClobAccess;
import valvirel.core.access.SqlConnectionAccess;
import valvirel.core.access.SqlDataSourceAccess;
import valvirel.core.access.SqlDatabaseMetaDataAccess;
import valvirel.core.access.SqlNClobAccess;
import valvirel.core.access.SqlPreparedStatementAccess;
import valvirel.core.access.SqlResultSetAccess;
import valvirel.core.access.SqlStatementAccess;
import valvirel.core.access.SqlXmlAccess;
import valvirel.core.access.XMLParserAccess;
import valvirel.core.access.agent.SQLExceptionAccessImpl;
import valvirel.core.access.agent.SqlCallableStatementAccessImpl;
import valvirel.core.access.agent.SqlClobAccessImpl;
import valvirel.core.access.agent.SqlConnectionAccessImpl;
import valvirel.core.access.agent.SqlDatabaseMetaDataAccessImpl;
import valvirel.core.access.agent.SqlPreparedStatementAccessImpl;
import valvirel.core.access.agent.SqlResultSetAccessImpl;
import valvirel.core.access.agent.SqlStatementAccessImpl;
import valvirel.core.agent.config.AgentOptions;
import valvirel.core.agent.config.DebugOptionsAgentConfig;
import valvirel.core.agent.config.OptionDescriptor;
import valvirel.core.agent.config.OptionSource;
import valvirel.core.agent.config.UserOptionsAgentConfig;
import valvirel.core.ai.AgentInterface;
import valvirel.core.ai.Capabilities;
import valvirel.core.ai.configuration.AgentIdentity;
import valvirel.core.ai.configuration.RuleConfigurationFile;
import valvirel.core.ai.privileges.AgentPrivilegedContext;
import valvirel.core.armr.ArmrCapabilities;
import valvirel.core.armr.ArmrCapabilitiesFactory;
import valvirel.core.armr.ArmrRuleServices;
import valvirel.core.config.Flag;
import valvirel.core.env.JREInfo;
import valvirel.core.env.JVMBugs;
import valvirel.core.env.JarManifestHelper;
import valvirel.core.env.OSInfo;
import valvirel.core.events.AgentRemoteEventLogger;
import valvirel.core.events.FileSystemLogger;
import valvirel.core.events.Log4J;
import valvirel.core.events.LogConfig;
import valvirel.core.events.RemoteEventLogger;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.armr.DefaultArmrRuleEventService;
import valvirel.core.events.cef.CefEventService;
import valvirel.core.events.cef.CefRedaction;
import valvirel.core.events.cef.CefRedactionPii;
import valvirel.core.events.cef.DefaultCefEventService;
import valvirel.core.events.cef.Extensions;
import valvirel.core.events.cef.ExtensionsRedactionCefEventService;
import valvirel.core.events.cef.MandatoryExtensionsCefEventService;
import valvirel.core.events.engine.DefaultSystemEventService;
import valvirel.core.events.engine.SystemEventService;
import valvirel.core.events.limits.ArmrRuleLimiterFactory;
import valvirel.core.events.limits.LogThresholdReachedEventCallback;
import valvirel.core.events.limits.ThresholdRuleLimiterFactory;
import valvirel.core.logging.ConsoleLogger;
import valvirel.core.policy.ArmrPolicyLoader;
import valvirel.core.policy.PolicyLoadException;
import valvirel.core.privileges.AgentPrivilegedContextController;
import valvirel.core.privileges.PrivilegedContextController;
import valvirel.core.privileges.StandaloneContextController;
import valvirel.core.tainting.TaintingService;

/**
 * Holds no state beyond constants; every helper is static and package-private except the constants
 * and the private pieces of the event pipeline.
 */
final public class AgentInitializationSteps {
  /**
   * Resolved once when the class initializes, so later changes to the user.dir system property are
   * not reflected here.
   */
  public static final File USER_DIR = new File(System.getProperty("user.dir")).getAbsoluteFile();
  /**
   * Class names that preloadW4j_1406Classes loads and initializes through the bootstrap loader;
   * names missing from the running JRE are skipped, so the list may include classes that exist
   * only on some Java versions.
   */
  private static final String[] W4J_1406_CLASSES = {
      "java.io.FileWriter",
      "java.util.Arrays$LegacyMergeSort",
      "java.util.ComparableTimSort",
      "java.util.regex.Pattern$GroupTail", "java.util.regex.Pattern$Ctype", "java.util.regex.Pattern$Curly",
      "java.util.regex.Pattern$Ques", "java.util.regex.Pattern$BranchConn", "java.util.regex.Pattern$Branch",
      "java.util.regex.Pattern$5", "java.util.regex.ASCII",
      "java.util.Formatter$FormatString", "java.util.Formatter$FormatSpecifier", "java.util.Formatter$Flags", "java.util.Formatter$Conversion",
      "java.io.CharArrayReader", "java.io.StringReader",
      "java.util.Collections$SynchronizedList", "java.util.Collections$SynchronizedRandomAccessList",
      "java.util.concurrent.Callable",
      "java.util.ResourceBundle$Control$1", "java.util.PropertyResourceBundle",
      "java.util.regex.Pattern$SliceS",
      "java.lang.annotation.Repeatable",
      "java.util.concurrent.ConcurrentHashMap$EntryIterator", "java.util.concurrent.ConcurrentHashMap$MapEntry", "java.util.JumboEnumSet", "java.util.regex.Pattern$Dot",
      "java.util.regex.Pattern$CharPropertyNames",
      "java.util.regex.Pattern$CharPropertyNames$CharPropertyFactory",
      "java.util.regex.Pattern$CharPropertyNames$1",
      "java.util.regex.Pattern$CharPropertyNames$2",
      "java.util.regex.Pattern$CharPropertyNames$5",
      "java.util.regex.Pattern$CharPropertyNames$3",
      "java.util.regex.Pattern$CharPropertyNames$CloneableProperty",
      "java.util.regex.Pattern$CharPropertyNames$6",
      "java.util.regex.Pattern$CharPropertyNames$4",
      "java.util.regex.Pattern$CharPropertyNames$7",
      "java.util.regex.Pattern$CharPropertyNames$8",
      "java.util.regex.Pattern$CharPropertyNames$9",
      "java.util.regex.Pattern$CharPropertyNames$10",
      "java.util.regex.Pattern$CharPropertyNames$11",
      "java.util.regex.Pattern$CharPropertyNames$12",
      "java.util.regex.Pattern$CharPropertyNames$13",
      "java.util.regex.Pattern$CharPropertyNames$14",
      "java.util.regex.Pattern$CharPropertyNames$15",
      "java.util.regex.Pattern$CharPropertyNames$16",
      "java.util.regex.Pattern$CharPropertyNames$17",
      "java.util.regex.Pattern$CharPropertyNames$18",
      "java.util.regex.Pattern$CharPropertyNames$19",
      "java.util.regex.Pattern$CharPropertyNames$20",
      "java.util.regex.Pattern$CharPropertyNames$21",
      "java.util.regex.Pattern$CharPropertyNames$22",
      "java.util.regex.Pattern$CharPropertyNames$23",
      "java.util.regex.Pattern$All",
      "java.util.regex.Pattern$Category",
      "java.util.regex.Pattern$Block",
      "java.util.regex.Pattern$CharProperty$1",
      "java.util.regex.Pattern$GroupCurly",
      "java.util.Collections$SynchronizedMap",
      "java.util.Collections$EmptyEnumeration",
      "sun.misc.FloatingDecimal$HexFloatPattern",
      "java.net.URLDecoder",
      "java.net.URLEncoder",
      "java.io.FileOutputStream$1",
      "java.util.Formatter$FixedString",
      "java.util.Formattable"
  };

  /**
   * Not instantiable; the class is only a namespace for the static steps.
   */
  private AgentInitializationSteps() {
  }

  /**
   * Builds the rule event service on top of the CEF and system event services, then the limiter
   * factory that reports through it, and installs a global sink so ArmrEvent emissions reach the
   * same service.
   */
  static ArmrRuleServices createArmrServices(final AgentOptions options, final CefEventService cefEventService, final SystemEventService systemEventService) {
    final ArmrRuleEventService ruleEventService = new DefaultArmrRuleEventService(Extensions.RESERVED_EXTENSION_KEYS, cefEventService, systemEventService);
    // The limiter gets the rule event service so that a LogThresholdReachedEventCallback can
    // report through it when a threshold is hit.
    final ArmrRuleLimiterFactory ruleLimiterFactory = createRuleLimiterFactory(options, ruleEventService);
    // Replaces whatever sink ArmrEvent held before, so calling this twice leaves only the latest
    // rule event service receiving events.
    ArmrEvent.setEventSink(new ArmrEvent.EventSink() {
      @Override
      public void processEvent(ArmrRuleEvent armrEvent) {
        ruleEventService.processEvent(armrEvent, false);
      }
    });
    return new ArmrRuleServices(ruleLimiterFactory, ruleEventService);
  }

  /**
   * Builds the CEF chain from the inside out: a default service writing to the remote and file
   * loggers, optionally wrapped by redaction, and always wrapped last by the mandatory-extensions
   * service.
   */
  static CefEventService createCefEventService(final AgentOptions options, final TaintingService taintingService) {
    final RemoteEventLogger remoteEventLogger = createRemoteEventLogger();
    final FileSystemLogger fileSystemLogger = createFileSystemLogger();
    final String processId = OSInfo.getProcessID();
    // The configured domain-name option is passed to OSInfo to decide which host name the events
    // carry.
    final String hostName = OSInfo.getHostName(options.get(UserOptionsAgentConfig.DOMAIN_NAME_HOST).getValue());

    final CefRedaction cefRedaction = CefRedaction.create(options.get(UserOptionsAgentConfig.CEF_REDACTION).getValue());
    CefEventService baseService = new DefaultCefEventService(remoteEventLogger, fileSystemLogger, processId, hostName, cefRedaction);
    final CefRedactionPii cefRedactionPii = CefRedactionPii.create(options.get(UserOptionsAgentConfig.CEF_REDACTION_PII).getValue(), taintingService);
    // The redaction wrapper is added when either plain or PII redaction is active; with both set
    // to NO_REDACTION the chain is just the mandatory-extensions service around the default one.
    if (cefRedaction != CefRedaction.NO_REDACTION || cefRedactionPii != CefRedactionPii.NO_REDACTION) {
      baseService = new ExtensionsRedactionCefEventService(baseService, cefRedaction, cefRedactionPii);
    }

    // Without an agent identity capability, events are stamped with AgentIdentity.ANONYMOUS.
    final AgentIdentity agentIdentity = AgentInterface.getCapability(Capabilities.AGENT_IDENTITY, AgentIdentity.ANONYMOUS);
    // Process id and host name are passed to both the base and the outer service, so both see the
    // same values computed once above.
    return new MandatoryExtensionsCefEventService(baseService, agentIdentity, processId, hostName);
  }

  /**
   * Uses the peer agent's privileged context when one is offered as a capability; otherwise falls
   * back to a standalone controller.
   */
  static PrivilegedContextController createPrivilegedContextController() {
    final AgentPrivilegedContext peerPrivilegedContext = AgentInterface.getCapability(Capabilities.AGENT_PRIVILEGED_CONTEXT);
    if (peerPrivilegedContext != null) {
      return new AgentPrivilegedContextController(peerPrivilegedContext);
    } else {
      return new StandaloneContextController();
    }
  }

  /**
   * Tags system events with the given label, the implementation version read from the jar manifest
   * and the ARMR engine label; the manifest read is what may throw IOException.
   */
  static SystemEventService createSystemEventService(final CefEventService cefEventService, final String agentLabel) throws IOException {
    return new DefaultSystemEventService(cefEventService, agentLabel, JarManifestHelper.getImplementationVersion(), Messages.ARMR_ENGINE_LABEL);
  }

  /**
   * A policy load failure is logged to the console rather than thrown, so agent startup continues
   * with whatever rules were applied.
   */
  static void loadRulesAndConfigureReload(final ArmrPolicyLoader armrPolicyLoader) {
    try {
      armrPolicyLoader.reloadAndApplyRules();
    } catch (PolicyLoadException unexpectedPolicyLoadFailure) {
      // With the ShowStart flag the whole exception is logged; otherwise only its message.
      if (Flag.getBoolean("com.obnonex.ShowStart")) {
        ConsoleLogger.getInstance().severe(unexpectedPolicyLoadFailure);
      } else {
        ConsoleLogger.getInstance().severe(unexpectedPolicyLoadFailure.getMessage());
      }
    }

    // Runs even after a failed load, so a later change to the rule file can still trigger
    // refreshRules and recover.
    configureRuleReload(armrPolicyLoader);
  }

  /**
   * The supported ARMR versions come from the AgentInterface capability and are turned into
   * capabilities by the factory.
   */
  static ArmrCapabilities setUpArmrCapabilities() {
    return ArmrCapabilitiesFactory.from(AgentInterface.getCapability(Capabilities.ARMR_SUPPORTED_VERSIONS));
  }

  /**
   * Points the console logger at the remote peer's console-logging capability.
   */
  static void setUpConsoleLogging() {
    ConsoleLogger.setRemotePeer(AgentInterface.getCapability(Capabilities.CONSOLE_LOGGING));
  }

  /**
   * Does nothing when no rule configuration file capability exists; otherwise each content change
   * of that file calls refreshRules on the same loader.
   */
  private static void configureRuleReload(final ArmrPolicyLoader armrPolicyLoader) {
    final RuleConfigurationFile ruleConfig = AgentInterface.getCapability(Capabilities.RULE_CONFIGURATION_FILE);
    if (ruleConfig == null) {
      return;
    }

    ruleConfig.addContentChangeListener(new Runnable() {
      @Override
      public void run() {
        armrPolicyLoader.refreshRules();
      }
    });
  }

  /**
   * Catches Throwable so that a missing Log4J class, which surfaces as a linkage error rather than
   * an exception, falls back to a no-op file logger instead of aborting startup.
   */
  private static FileSystemLogger createFileSystemLogger() {
    final LogConfig logConfig = LogConfig.chooseLogConfig();
    try {
      return FileSystemLogger.create(logConfig, new Log4J());
    } catch (Throwable missing) {
      // Log4J classes are missing
      return FileSystemLogger.NOOP;
    }
  }

  /**
   * Without the ControllerPresent flag events are not sent remotely and the COMMON_EVENTS
   * capability is never queried.
   */
  private static RemoteEventLogger createRemoteEventLogger() {
    if (!Flag.getBoolean("com.obnonex.ControllerPresent")) {
      return RemoteEventLogger.NOOP;
    }
    return new AgentRemoteEventLogger(AgentInterface.getCapability(Capabilities.COMMON_EVENTS));
  }

  /**
   * Both options must be positive to get a limiter; for example 10 events per rule with a
   * 60-second delay gives ThresholdRuleLimiterFactory(10, 60000, ...), while a zero or negative
   * value in either option gives NO_LIMIT.
   */
  private static ArmrRuleLimiterFactory createRuleLimiterFactory(final AgentOptions options, final ArmrRuleEventService ruleEventService) {
    final int maxEventsPerRule = options.get(UserOptionsAgentConfig.MAX_EVENTS_PER_RULE).getValue();
    final int maxEventsdelaySec = options.get(UserOptionsAgentConfig.MAX_EVENTS_DELAY).getValue();
    final boolean areLimitsSet = (maxEventsPerRule > 0) && (maxEventsdelaySec > 0);
    if (!areLimitsSet) {
      return ArmrRuleLimiterFactory.NO_LIMIT;
    }
    // The delay option is in seconds and is multiplied by 1000 because the threshold factory takes
    // milliseconds.
    return new ThresholdRuleLimiterFactory(maxEventsPerRule, maxEventsdelaySec * 1000, new LogThresholdReachedEventCallback(ruleEventService));
  }

  /**
   * Rejects unsupported JVMs before any workaround is applied, so applyWorkarounds only runs on a
   * JVM that passed both checks.
   */
  static void checkJVM(final AgentOptions options, final Instrumentation api, final JREInfo jreInfo) {
    // Java 22 and later are refused outright, with the running specification version in the
    // message.
    if (jreInfo.isJava22Plus()) {
      throw new UnsupportedOperationException(Messages.unsupportedJavaVersion(System.getProperty("java.specification.version")));
    }
    // JVMs with known fatal bugs are refused unless the IGNORE_FATAL_JVM_BUGS option is set.
    if (JVMBugs.hasFatalBugs()
        && !options.get(UserOptionsAgentConfig.IGNORE_FATAL_JVM_BUGS).getValue()) {
      throw new UnsupportedOperationException("This Java VM is affected by a significant defect. Please contact the Northwind Support team for assistance.");
    }
    JVMBugs.applyWorkarounds(api);
  }

  /**
   * Only acts on Java 17 under Windows; on other combinations the classes are not touched.
   */
  static void preventClassCircularityError(JREInfo jreInfo) {
    if (jreInfo.isJava17() && OSInfo.isWindows()) {
      // running on Windows X Java 17 will fail to load sun.nio.cs.MS1252 with ClassCircularityError, load these classes beforehand
      try {
        // Loading order follows the dependency chain: base single-byte charset classes first, then
        // MS1252 and its holder, and a missing class aborts the rest of the sequence silently.
        Class.forName("sun.nio.cs.SingleByte");
        Class.forName("sun.nio.cs.SingleByte$Decoder");
        Class.forName("sun.nio.cs.MS1252");
        Class.forName("sun.nio.cs.MS1252$Holder");
      } catch (ClassNotFoundException ignore) {
        // ignore
      }
    }
  }

  /**
   * Gathers the option descriptors declared as constants in both the user and debug config
   * classes, so options from either class can be resolved from the properties.
   */
  static AgentOptions getAgentOptions(final Properties properties, final OptionSource optionSource) {
    Collection<OptionDescriptor<?>> allKeys = new ArrayList<>();
    allKeys.addAll(OptionDescriptor.discoverConstants(UserOptionsAgentConfig.class));
    allKeys.addAll(OptionDescriptor.discoverConstants(DebugOptionsAgentConfig.class));
    // The option source is passed along with the raw properties and descriptors to
    // AgentOptions.create.
    return AgentOptions.create(allKeys, properties, optionSource);
  }

  /**
   * Each access point gets its implementation here; the SQL ones use dedicated agent
   * implementations while the rest install an instance of the access class itself.
   */
  static void installAccessImpls() {
    InetAddressAccess.install(new InetAddressAccess());
    SQLExceptionAccess.install(new SQLExceptionAccessImpl());
    SqlCallableStatementAccess.install(new SqlCallableStatementAccessImpl());
    SqlClobAccess.install(new SqlClobAccessImpl());
    SqlConnectionAccess.install(new SqlConnectionAccessImpl());
    SqlDatabaseMetaDataAccess.install(new SqlDatabaseMetaDataAccessImpl());
    SqlPreparedStatementAccess.install(new SqlPreparedStatementAccessImpl());
    SqlResultSetAccess.install(new SqlResultSetAccessImpl());
    SqlStatementAccess.install(new SqlStatementAccessImpl());
    SqlDataSourceAccess.install(new SqlDataSourceAccess());
    SqlNClobAccess.install(new SqlNClobAccess());
    SqlXmlAccess.install(new SqlXmlAccess());
    DNSNameServiceAccess.install(new DNSNameServiceAccess());
    MapAccess.install(new MapAccess());
    CollectionsAccess.install(new CollectionsAccess());
    IteratorAccess.install(new IteratorAccess());
    MapEntryAccess.install(new MapEntryAccess());
    ByteBufferAccess.install(new ByteBufferAccess());
    ByteWriterAccess.install(new ByteWriterAccess());
    JspCommonExtraWriterAccess.install(new JspCommonExtraWriterAccess());
    PrintWriterAccess.install(new PrintWriterAccess());
    XMLParserAccess.install(new XMLParserAccess());
    // Runs last, after every install above, so the check sees the full set.
    Access.checkAllInstalled();
  }

  /**
   * Loads and initializes each listed class through the bootstrap loader (the null loader
   * argument); any failure, including a class absent on this JRE, is ignored so the remaining
   * classes are still loaded.
   */
  static void preloadW4j_1406Classes() {
    for (String preloadClass : W4J_1406_CLASSES) {
      try {
        // initialize through the bootstrap class loader
        Class.forName(preloadClass, true, null);
      } catch (Throwable ignore) {
        // ignore
      }
    }
  }
}
