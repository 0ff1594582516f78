/*
 * Boots the instrumentation agent once per JVM. start runs a fixed sequence: it reads agent
 * options, checks the JVM, strips the agent home from class paths and installs coarse-grained
 * patching. It then loads trampolines, opens JDK packages, builds tainting, rule backends and
 * hooks, hands them to the recompiler and policy loader, and finally starts the recompiler. The
 * single AgentInitialization instance is stored by install and acts as rule-support strategy, boot
 * check and class-checker source for other components. The static fields starting, started,
 * startupThread and startupLock track progress, and with the LockAgentStartup flag set,
 * waitForAgentStartup lets other threads block until start finishes.
 */
package valvirel.core.agent;

import renlera.api.core.ArmrActionAttribute;
import renlera.api.core.ArmrActionWithAttribute;
import renlera.api.core.ArmrRule;
import renlera.api.socket.ArmrSocket;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.lang.instrument.Instrumentation;
import java.util.Collection;
import java.util.Collections;

import valvirel.core.Messages;
import valvirel.core.SingletonGuard;
import valvirel.core.accessors.ServletAccessors;
import valvirel.core.agent.config.AgentOptions;
import valvirel.core.agent.config.DebugOptionsAgentConfig;
import valvirel.core.agent.config.OptionSource;
import valvirel.core.agent.config.UserOptionsAgentConfig;
import valvirel.core.agent.secure.SecureModules;
import valvirel.core.ai.AgentInterface;
import valvirel.core.ai.Capabilities;
import valvirel.core.ai.ReflectiveAgentInterfaceSpi;
import valvirel.core.ai.apip.ApiDiscoveryCallback;
import valvirel.core.ai.apip.ApiDiscoveryRequestStatus;
import valvirel.core.apip.integration.AgentDiscoveryRequestAdapter;
import valvirel.core.apip.integration.AgentDiscoveryStatusCallbackAdapter;
import valvirel.core.apip.integration.DiscoveryController;
import valvirel.core.apip.integration.DiscoveryStatusCallback;
import valvirel.core.apip.spring.boot.discovery.SpringBootApplicationContextAccess;
import valvirel.core.apip.spring.boot.discovery.SpringBootApplicationStartTrampolineImpl;
import valvirel.core.armr.ArmrCapabilities;
import valvirel.core.armr.ArmrRuleServices;
import valvirel.core.armr.ArmrRuleSupportStrategy;
import valvirel.core.armr.dns.DNSLookupBackend;
import valvirel.core.armr.filesystem.FileProtectionBackend;
import valvirel.core.armr.http.HttpRuleBackend;
import valvirel.core.armr.http.HttpRuleService;
import valvirel.core.armr.library.LibraryLoadingConsumerFactory;
import valvirel.core.armr.library.LibraryTrampolineImpl;
import valvirel.core.armr.patch.CodeBlockLogger;
import valvirel.core.armr.patch.CodeBlockTrampoline;
import valvirel.core.armr.patch.PatchRuleConsumerFactory;
import valvirel.core.armr.patch.PatchTrampolineImpl;
import valvirel.core.armr.process.ProcessRuleBackend;
import valvirel.core.armr.socket.SocketRuleBackend;
import valvirel.core.armr.sqli.SqlBackend;
import valvirel.core.config.DebugOptions;
import valvirel.core.config.Flag;
import valvirel.core.deserial.DeserialBackend;
import valvirel.core.deserial.DeserialConfiguration;
import valvirel.core.deserial.DeserialConsumerFactory;
import valvirel.core.deserial.DeserialTrampolineImpl;
import valvirel.core.deserial.XmlDecoderTrampolineImpl;
import valvirel.core.dns.DNSLookupTrampolineImpl;
import valvirel.core.env.ArmrCodeBlockCompiler;
import valvirel.core.env.BootCheck;
import valvirel.core.env.InitTrampolineImpl;
import valvirel.core.env.IsObnonexClassChecker;
import valvirel.core.env.JREInfo;
import valvirel.core.env.JavacCompilerLoader;
import valvirel.core.env.JdkModuleClassTransformer;
import valvirel.core.env.JdkVerifyAccessTransformer;
import valvirel.core.env.ModuleSupport;
import valvirel.core.env.ModuleSupportImpl;
import valvirel.core.env.OSInfo;
import valvirel.core.env.ServletApiVersion;
import valvirel.core.env.TraceExceptions;
import valvirel.core.env.TraceExceptionsTransformer;
import valvirel.core.env.TrampolineLoader;
import valvirel.core.env.ObnonexClassLoaderChecker;
import valvirel.core.events.cef.CefEventService;
import valvirel.core.events.engine.SystemEventService;
import valvirel.core.exception.UncatchableThrowablesTrampolineImpl;
import valvirel.core.file.FileConstructorConsumerFactory;
import valvirel.core.file.FileTrampolineImpl;
import valvirel.core.file.PathTraversalBackend;
import valvirel.core.file.PathTraversalProtectionService;
import valvirel.core.lexer.StringDataWrapperFactory;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.ConsoleLogger;
import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;
import valvirel.core.network.NetworkTrampolineImpl;
import valvirel.core.nio.NioTrampolineImpl;
import valvirel.core.patch.cg.CoarseGrainedPatchService;
import valvirel.core.patch.cg.CombinedPatchSensor;
import valvirel.core.patch.cg.DebugCombinedPatchSensor;
import valvirel.core.patch.cg.RapidPatchApplicator;
import valvirel.core.patch.cg.patchfile.PatchDescription;
import valvirel.core.policy.ArmrPolicyLoader;
import valvirel.core.policy.ArmrRules;
import valvirel.core.policy.PolicyUpdaterService;
import valvirel.core.privileges.PrivilegedContextController;
import valvirel.core.recompiler.ActionTrampolineImpl;
import valvirel.core.recompiler.ClassInformationService;
import valvirel.core.recompiler.ClassVersionVerifier;
import valvirel.core.recompiler.DefaultClassInformationService;
import valvirel.core.recompiler.HookRegistry;
import valvirel.core.recompiler.InvokeHookConsumerFactory;
import valvirel.core.recompiler.MethodConsumerFactory;
import valvirel.core.recompiler.MethodHookConsumerFactory;
import valvirel.core.recompiler.SkipClassRecompilation;
import valvirel.core.recompiler.StringConcatFactoryJdk9PlusConsumerFactory;
import valvirel.core.recompiler.TagTrampolineImpl;
import valvirel.core.recompiler.UncatchableThrowableConsumerFactory;
import valvirel.core.recompiler.logging.ClassToDisk;
import valvirel.core.servlet.DisableOutputVerifiers;
import valvirel.core.servlet.ReloadableServletTaintDataFactory;
import valvirel.core.servlet.SanitizationTrampolineImpl;
import valvirel.core.servlet.ServletRequestTraps;
import valvirel.core.servlet.ServletResponseTraps;
import valvirel.core.servlet.ServletTrampolineImpl;
import valvirel.core.servlet.WeblogicJspWriterTrampolineImpl;
import valvirel.core.servlet.WeblogicServletOutputStreamTrampolineImpl;
import valvirel.core.sql.SQLTraps;
import valvirel.core.sql.SqlTrampolineImpl;
import valvirel.core.tainting.CoreClassTaintingSelfTest;
import valvirel.core.tainting.NoopTaintingService;
import valvirel.core.tainting.StringBufferTrampolineImpl;
import valvirel.core.tainting.StringBuilderTrampolineImpl;
import valvirel.core.tainting.StringConcatFactoryTrampolineImpl;
import valvirel.core.tainting.StringConstructorConsumerFactory;
import valvirel.core.tainting.StringConstructorTrampolineImpl;
import valvirel.core.tainting.StringTrampolineImpl;
import valvirel.core.tainting.TaintBackend;
import valvirel.core.tainting.TaintCache;
import valvirel.core.tainting.TaintClasses;
import valvirel.core.tainting.TaintDataFactory;
import valvirel.core.tainting.TaintDebugger;
import valvirel.core.tainting.TaintPropagationTrampolineImpl;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.TaintStore;
import valvirel.core.tainting.TaintTracingBackend;
import valvirel.core.tainting.TaintTrampolineImpl;
import valvirel.core.tainting.TaintingService;
import valvirel.core.tainting.TestStringBufferTrampolineImpl;
import valvirel.core.tainting.TestStringBuilderTrampolineImpl;
import valvirel.core.tainting.TestStringConcatFactoryTrampolineImpl;
import valvirel.core.tainting.TestStringTrampolineImpl;
import valvirel.core.tainting.TracingTaintStore;
import valvirel.core.tainting.UnsupportedTaintStore;
import valvirel.core.tainting.data.NaiveTaintDataOperations;
import valvirel.core.tainting.data.TaintDataOperations;
import valvirel.core.trampolines.TrampolineInitializer;
import valvirel.core.trampolines.impl.LoadClassTrampolineImpl;
import valvirel.core.utils.ClassMatcherBySlashName;
import valvirel.core.utils.ClassNameMatcher;
import valvirel.core.utils.StringUtils;
import valvirel.core.utils.TextMatcherBySubstringCaseSensitive;
import valvirel.core.utils.UnsafeUtils;
import valvirel.core.xml.XmlParserTrampolineImpl;
import valvirel.core.xss.XssBackend;

/**
 * The instance built in start is handed to ArmrRules (twice) and to AgentRecompiler, so those
 * components query supportsArmrRule and isBooted on this object after startup.
 */
@SuppressWarnings({ "FieldCanBeLocal", "restriction" })
public class AgentInitialization
    implements
    ArmrRuleSupportStrategy,
    BootCheck {
    // Captured once at class initialization and reused for every Java 9+ decision and for the JVM
    // check, so all steps see the same host description.
    private static final JREInfo HOST_INFO = JREInfo.getHostInfo();
    // The same jar name is passed to TrampolineLoader.bootup and DependencyLoader.init, so both
    // steps refer to one file.
    private static final String CORE_JAR_FILENAME = "core.jar";
    // Final and set once in the static block, so lockAgentStartupIfEnabled,
    // unlockAgentStartupIfEnabled and waitForAgentStartup all agree on whether locking is active
    // for the life of the JVM.
    private static final boolean LOCK_AGENT_STARTUP;

    static {
        LOCK_AGENT_STARTUP = Flag.getBoolean("com.obnonex.LockAgentStartup");
    }

    // Holds the thread running start between the lock and unlock steps; waiters keep blocking
    // while it is non-null and not themselves.
    private static Thread startupThread = null;
    // Created once by lockAgentStartupIfEnabled and never cleared, so after startup waiters find a
    // lock but a null startupThread and return at once.
    private static Object startupLock = null;
    // Becomes true only as the last step of start, after the recompiler has started; isBooted and
    // isNotBooted report it.
    private static boolean started = false;
    // Set before most of the startup work, so once set, any later call to start returns
    // immediately, even if an earlier run threw partway through.
    private static boolean starting;
    // Written only by install and read by getIsObnonexClassChecker.
    private static AgentInitialization impl;
    private final AgentOptions options;
    private final String obnonexHome;
    // The class loader that loaded AgentInitialization; it seeds the class-loader checker and is
    // passed to ArmrRules.
    private final ClassLoader obnonexSafezoneLoader;
    private final ObnonexClassLoaderChecker obnonexClassLoaderChecker;
    private final IsObnonexClassChecker isObnonexClassChecker;
    // The tainted CharSequence classes fetched once in the constructor; this array goes to
    // TaintTrampolineImpl.initialize.
    private final Class<?>[] charSequenceTaintedClasses;

    // The same classes as charSequenceTaintedClasses, wrapped in a matcher by slash name for
    // package-level callers.
    final ClassMatcherBySlashName taintedCharSequenceClasses;

    // Each step here depends on earlier ones: options feed every later step,
    // SecureModules.configure precedes every module check, and hooks are registered before the
    // factories that read the hook registry are built. The recompiler is started only after policy
    // rules are loaded.
    public static synchronized void start(Instrumentation instApi, String obnonexHome) throws Exception {
        // Together with the class-level synchronization, this check makes a repeated or concurrent
        // call return without doing anything.
        if (starting) {
            // don't start twice
            return;
        }

        // Runs before starting is set, so if this preload throws, a later call to start can try
        // again.
        AgentInitializationSteps.preloadW4j_1406Classes();

        starting = true;

        // Taken before the heavy work, so threads calling waitForAgentStartup block for the whole
        // remaining startup.
        lockAgentStartupIfEnabled();

        // A fallback SPI is set only when none is installed, so an SPI that is already present is
        // kept.
        if (!AgentInterface.hasSpiInstalled()) {
            AgentInterface.setFallbackSpi(ReflectiveAgentInterfaceSpi.getObnonexAgentSpi());
        }

        AgentInitializationSteps.setUpConsoleLogging();

        // Flags are checked before options are read; the options and self-test setup below rely on
        // them.
        Flag.checkFlags();

        // Options come from the system properties and the properties file; every later
        // configuration choice reads from this object.
        AgentOptions options = AgentInitializationSteps.getAgentOptions(
                System.getProperties(),
                OptionSource.OBNONEX_PROPERTIES_FILE);
        // Configured early so that every later BuiltInSelfTest fail call in start follows the
        // chosen self-test setting.
        BuiltInSelfTest.configure(options.get(DebugOptionsAgentConfig.BUILT_IN_SELF_TEST).getValue());

        AgentInitializationSteps.checkJVM(options, instApi, HOST_INFO);
        AgentInitializationSteps.preventClassCircularityError(HOST_INFO);

        // The sanitizer is kept after stripping, because addTrampolines gives it to
        // GetURLsTrampolineImpl.
        ClassPathSanitizer classPathSanitizer = new ClassPathSanitizer(
                options.get(UserOptionsAgentConfig.HIDE_OBNONEX_CLASS_PATH).getValue()
        );
        classPathSanitizer.stripObnonexFromClassPaths(obnonexHome);

        // Created before any trampolines; the same service is later wrapped by
        // RapidPatchApplicator in the rule backends.
        CoarseGrainedPatchService coarseGrainedPatchService = initCoarseGrainedPatches(options, instApi);

        JdkModuleClassTransformer.transformOnce(instApi);

        TrampolineLoader.bootup(
                obnonexHome,
                HOST_INFO,
                CORE_JAR_FILENAME
        );

        ModuleSupport.install(new ModuleSupportImpl());

        // Package opens are only requested on Java 9 and later, where the module system exists.
        if (HOST_INFO.isJava9Plus()) {
            ModuleSupport.addOpensForJRE(
                    "java.lang",
                    "java.lang.instrument",
                    "jdk.internal.misc",
                    "sun.invoke.util",
                    "sun.reflect.misc",
                    "sun.net.dns");
        }

        JdkVerifyAccessTransformer.install(instApi);
        if (TraceExceptions.ENABLED) {
            TraceExceptionsTransformer.initialize(instApi);
        }
        // The compiler choice depends on the USE_SYSTEM_COMPILER option; the same compiler object
        // is passed to the javac loader and later to ArmrRules.
        ArmrCodeBlockCompiler armrCodeBlockCompiler = ArmrCodeBlockCompiler.getArmrCodeBlockCompiler(
                options.get(UserOptionsAgentConfig.USE_SYSTEM_COMPILER).getValue()
        );
        JavacCompilerLoader.loadJavaCompiler(obnonexHome, instApi, armrCodeBlockCompiler);

        ArmrCapabilities armrCapabilities = AgentInitializationSteps.setUpArmrCapabilities();

        // VMLog is configured before tainting is created, so the VMLog.info call in
        // createTaintingService uses these debug settings.
        VMLog.configureInstance(
                options.get(DebugOptionsAgentConfig.DEBUG_LOG).getValue(),
                options.get(DebugOptionsAgentConfig.DEBUG_LOG_NUMBER_CALLERS).getValue(),
                options.get(DebugOptionsAgentConfig.DEBUG_LOG_CATEGORY).getValue()
        );

        configureSecureAgentCommunication();

        // The constructor records the class loader of this class, so the instance must be created
        // from the agent's own code.
        AgentInitialization agentInitialization =	new AgentInitialization(options, obnonexHome, HOST_INFO);
        // install reports through SingletonGuard if an instance is already set.
        install(agentInitialization);

        // Every SecureModules isEnabled check in this class runs after this call, including
        // selectTaintStore, the tainting setup, addTrampolines and all consumer-factory getters.
        SecureModules.configure(
                options.get(UserOptionsAgentConfig.DISABLE_MODULES).getValue(),
                options.get(UserOptionsAgentConfig.ENABLE_PARALLEL_STARTUP_FOR_RENSERVER).getValue()
        );

        // The store is chosen first, the service is built over it, and then the trampolines are
        // initialized with both. taintTrampolineImplOrNull is null when the TAINT module is
        // disabled.
        TaintStore taintStore = selectTaintStore();
        TaintingService taintingService = agentInitialization.createTaintingService(options, taintStore);
        TaintTrampolineImpl taintTrampolineImplOrNull = agentInitialization.initTainting(instApi, taintingService, taintStore);

        AgentInitializationSteps.installAccessImpls();
        // The security manager is removed only when the option asks for it and one is installed.
        conditionallyDisableJavaSecurityManager(options.get(UserOptionsAgentConfig.DISABLE_SECURITY_MANAGER).getValue());


        // Dependencies are loaded from the agent home for the renlera and valvirel.core packages
        // before the event and rule services are created.
        DependencyLoader.init(CORE_JAR_FILENAME);
        DependencyLoader.loadRecursive(obnonexHome, "renlera");
        DependencyLoader.loadRecursive(obnonexHome, "valvirel.core");
        // The CEF event service feeds the system event service, and both feed the rule services,
        // so they must be created in this order.
        CefEventService cefEventService = AgentInitializationSteps.createCefEventService(options, taintingService);
        SystemEventService systemEventService = AgentInitializationSteps.createSystemEventService(cefEventService, "Sentinel Agent");
        ArmrRuleServices armrServices = AgentInitializationSteps.createArmrServices(options, cefEventService, systemEventService);
        PrivilegedContextController privilegedContext = AgentInitializationSteps.createPrivilegedContextController();

        // One setting is shared by the file-protection and process backends.
        boolean allowWindowsSfn = options.get(UserOptionsAgentConfig.ALLOW_WINDOWS_SFN).getValue();
        boolean isWindows = OSInfo.isWindows();
        DeserialConfiguration deserialConfiguration = new DeserialConfiguration(
                options.get(UserOptionsAgentConfig.DESERIAL_MAX_READ).getValue()
        );
        // Bundles one backend per rule type. Most backends receive taintingService twice, and the
        // rapid patch backend wraps the coarse-grained patch service created earlier.
        RuleBackends ruleBackends = new RuleBackends(
                new DeserialBackend(
                        DebugOptions.isDebug(),
                        armrServices,
                        options.get(UserOptionsAgentConfig.ALLOWED_DESERIAL_PRIVILEGES).getValue(),
                        deserialConfiguration),
                new DNSLookupBackend(armrServices, privilegedContext, taintingService, taintingService),
                new FileProtectionBackend(armrServices, allowWindowsSfn, systemEventService, taintingService, taintingService, privilegedContext, isWindows),
                new HttpRuleBackend(DebugOptions.isDebug(), armrServices, taintingService, taintingService),
                new ProcessRuleBackend(armrServices, allowWindowsSfn, systemEventService, taintingService, taintingService, isWindows),
                new SocketRuleBackend(armrServices, privilegedContext, taintingService, taintingService),
                new SqlBackend(DebugOptions.isDebug(),
                        armrServices,
                        taintingService,
                        taintingService,
                        TextMatcherBySubstringCaseSensitive.make(
                                options.get(UserOptionsAgentConfig.ALLOWED_SQLI_PAYLOADS).getValue())
                ),
                new RapidPatchApplicator(armrServices.getRuleEventService(), coarseGrainedPatchService)
        );

        ClassInformationService classInformationService = new DefaultClassInformationService(instApi);

        // These two WebLogic class names are matched later by ServletResponseTraps and by
        // MethodHookConsumerFactory.
        ClassNameMatcher zombiedClassesMatcher = ClassNameMatcher.fromSlashOrDotNames(
                "weblogic/servlet/internal/ServletOutputStreamImpl",
                "weblogic/servlet/jsp/JspWriterImpl"
        );

        // The class returned here is passed to LoadClassConsumerFactory through
        // getMethodConsumerFactories.
        Class<?> loadClassTrampolineClass =
                TrampolineInitializer.initLoadClassTrampoline(new LoadClassTrampolineImpl());

        HookRegistry hookRegistry = new HookRegistry(OSInfo.getHostInfo(), JREInfo.getHostInfo());
        ServletApiVersion servletApiVersion = ServletApiVersion.fromIdentifier(
                options.get(UserOptionsAgentConfig.SERVLET_API_VERSION).getValue()
        );
        ServletAccessors servletAccessors = new ServletAccessors(servletApiVersion);
        // Hooks are registered on hookRegistry before the consumer factories are built from the
        // same registry.
        agentInitialization.addTrampolines(
                DebugOptions.isDebug(),
                hookRegistry,
                ruleBackends,
                taintingService,
                classInformationService,
                options,
                classPathSanitizer,
                zombiedClassesMatcher,
                taintTrampolineImplOrNull,
                deserialConfiguration,
                servletApiVersion,
                servletAccessors);

        // The array has a fixed slot order and holds null for every factory whose module or JVM
        // condition is off.
        MethodConsumerFactory[] methodConsumerFactories = agentInitialization.getMethodConsumerFactories(
                DebugOptions.isDebug(),
                hookRegistry,
                zombiedClassesMatcher,
                loadClassTrampolineClass
        );

        // The recompiler is built here but not started until the policy rules have been loaded.
        AgentRecompiler recompiler =
            new AgentRecompiler(
                DebugOptions.isDebug(),
                instApi,
                options.get(UserOptionsAgentConfig.PREFER_RETRANSFORM_CLASSES).getValue(),
                SkipClassRecompilation.make(
                    options.get(DebugOptionsAgentConfig.SKIP_CLASS_RECOMPILATION).getValue()
                ),
                options.get(UserOptionsAgentConfig.COMPACT_CONSTANT_POOL_THRESHOLD).getValue(),
                ClassVersionVerifier.make(options.get(UserOptionsAgentConfig.VERIFY_CLASS_FILE_VERSION).getValue()),
                ClassToDisk.configure(options.get(DebugOptionsAgentConfig.LOG_COMPILATION).getValue()),
                classInformationService,
                options.get(UserOptionsAgentConfig.VERBOSE_CLASS_LOADING).getValue(),
                agentInitialization,
                methodConsumerFactories,
                options.get(UserOptionsAgentConfig.STRIP_STACKMAP_TABLES_FROM_JAVA6).getValue());

        // The logger is configured before CodeBlockLogger.instance is read, so the instance that
        // is fetched and injected uses the debug settings.
        CodeBlockLogger.configure(
                CodeBlockLogger.Configuration.configure(DebugOptions.isDebug(), options)
        );
        CodeBlockLogger codeBlockLogger = CodeBlockLogger.instance();
        CodeBlockTrampoline.inject(codeBlockLogger);

        // The instance is passed twice, once as the rule-support strategy and once in a later
        // argument position, alongside every backend from RuleBackends.
        final ArmrRules armrRules = new ArmrRules(
                armrCapabilities,
                agentInitialization, // ArmrRuleSupportStrategy
                armrServices,
                systemEventService,
                recompiler,
                HOST_INFO,
                OSInfo.getHostInfo(),
                ruleBackends.deserialBackend,
                ruleBackends.dnsBackend,
                ruleBackends.fileProtectionBackend,
                ruleBackends.httpRuleBackend,
                ruleBackends.processRuleBackend,
                ruleBackends.socketBackend,
                ruleBackends.sqlBackend,
                ruleBackends.rapidPatchBackend,
                agentInitialization,
                agentInitialization.obnonexSafezoneLoader,
                armrCodeBlockCompiler,
                codeBlockLogger);

        ArmrPolicyLoader armrPolicyLoader = new ArmrPolicyLoader(
                options.get(UserOptionsAgentConfig.POLICY_DIR),
                systemEventService,
                options.get(UserOptionsAgentConfig.LOCAL_POLICY_FILE_PATH).getValue(),
                privilegedContext,
                armrRules,
                isWindows
        );

        // Rules are loaded before the recompiler starts, so classes it processes can see the
        // initial rule set.
        AgentInitializationSteps.loadRulesAndConfigureReload(armrPolicyLoader);

        // If the updater cannot start, this only logs a warning and startup continues without
        // automatic reloading.
        if (options.get(UserOptionsAgentConfig.RULES_AUTORELOAD_ENABLED).getValue()) {
            try {
                new PolicyUpdaterService(armrPolicyLoader, options.get(UserOptionsAgentConfig.RULES_AUTORELOAD_INTERVAL).getValue()).start();
            } catch (Throwable failed) {
                ConsoleLogger.getInstance().warning(Messages.RULES_AUTORELOAD_NOT_SUPPORTED);
            }
        }

        recompiler.start();

        // started must be true before unlocking, because unlockAgentStartupIfEnabled reports an
        // invalid state otherwise.
        started = true;

        unlockAgentStartupIfEnabled();
    }

    // Returns at once when locking is off or start has not yet created the lock. Otherwise it
    // waits on the lock in 100 ms slices and rereads startupThread each time. For example, thread
    // B calling while A is starting loops until unlock clears startupThread and calls notifyAll,
    // whereas A calling it during its own start returns immediately. Interrupts are swallowed and
    // the wait continues.
    static void waitForAgentStartup() {
        if (LOCK_AGENT_STARTUP) {
            Object lock = startupLock;
            if (lock != null) {
                Thread currentThread = Thread.currentThread();
                synchronized (lock) {
                    for (Thread startThread = startupThread;
                            startThread != null && startThread != currentThread;
                            startThread = startupThread) {
                        try {
                            lock.wait(100);
                        } catch (InterruptedException ignore) {
                        }
                    }
                }
            }
        }
    }

    // Fails through the ENVIRONMENT self-test when the base store is UnsupportedTaintStore while
    // TAINT is enabled, and throws what that call returns. Otherwise it wraps the store in
    // TracingTaintStore when TRACE_TAINTING is on.
    private static final TaintStore selectTaintStore() {
        TaintStore baseTaintStore = TaintStore.IMPL;
        if (baseTaintStore instanceof UnsupportedTaintStore && SecureModules.TAINT.isEnabled()) {
            throw BuiltInSelfTest.ENVIRONMENT.failIfEnabledWithThrow("Memory tracing is not supported");
        }
        return TaintDebugger.TRACE_TAINTING
                ? new TracingTaintStore(baseTaintStore)
                : baseTaintStore;
    }

    // Both conditions must hold. With no security manager installed, or with the option off,
    // nothing changes.
    private static void conditionallyDisableJavaSecurityManager(boolean shouldDisable) {
        if (System.getSecurityManager() != null
                && shouldDisable) {
            System.setSecurityManager(null);
        }
    }

    // Only delegates to configureApiDiscovery.
    private static void configureSecureAgentCommunication() {
        configureApiDiscovery();
    }

    // Uses the same class monitor as start. It reports an invalid state if startup already
    // finished or a lock exists, then records the current thread and a fresh lock object.
    private static synchronized void lockAgentStartupIfEnabled() {
        if (LOCK_AGENT_STARTUP) {
            if (started || startupThread != null || startupLock != null) {
                BuiltInSelfTest.ENVIRONMENT.fail("invalid state");
            }
            startupThread = Thread.currentThread();
            startupLock = new Object();
        }
    }

    // Requires a finished startup with the lock state still set. It clears startupThread inside
    // the lock's monitor and wakes every waiter; startupLock itself stays set.
    private static synchronized void unlockAgentStartupIfEnabled() {
        if (LOCK_AGENT_STARTUP) {
            if (!started || startupThread == null || startupLock == null) {
                BuiltInSelfTest.ENVIRONMENT.fail("invalid state");
            }
            synchronized (startupLock) {
                startupThread = null;
                startupLock.notifyAll();
            }
        }
    }

    // Reads impl once into a local. When it is unset, the error goes to SingletonGuard with the
    // ENVIRONMENT self-test before the field is read.
    public static IsObnonexClassChecker getIsObnonexClassChecker() {
        AgentInitialization agentInitialization = impl;
        if (agentInitialization == null) {
            SingletonGuard.onNeverInitialized(BuiltInSelfTest.ENVIRONMENT, "Not configured");
        }

        return agentInitialization.isObnonexClassChecker;
    }

    // Only start calls this, and it reports through SingletonGuard if impl is already set.
    private static void install(AgentInitialization agentInitialization) throws Exception { // Called once
        if (impl != null) {
            SingletonGuard.onAttemptToSetAgain(BuiltInSelfTest.ENVIRONMENT, "environment already loaded");
        }
        impl = agentInitialization;
    }

    // Builds a chain: this class's loader feeds ObnonexClassLoaderChecker, which feeds
    // IsObnonexClassChecker. The tainted CharSequence classes are fetched once and kept both as an
    // array and as a slash-name matcher.
    private AgentInitialization(
            AgentOptions options,
            String obnonexHome,
            JREInfo hostInfo) {
        this.options = options;
        this.obnonexHome = obnonexHome;

        this.obnonexSafezoneLoader = getClass().getClassLoader();
        this.obnonexClassLoaderChecker = new ObnonexClassLoaderChecker(obnonexSafezoneLoader);
        this.isObnonexClassChecker = new IsObnonexClassChecker(obnonexClassLoaderChecker);
        this.charSequenceTaintedClasses = TaintClasses.getTaintedCharSequenceClasses();
        this.taintedCharSequenceClasses = new ClassMatcherBySlashName(charSequenceTaintedClasses);
    }

    // Package-level access to the checker built in the constructor, without the null check in
    // getIsObnonexClassChecker.
    IsObnonexClassChecker isObnonexClassChecker() {
        return isObnonexClassChecker;
    }

    // True only after start has run to its last step.
    @Override
    public boolean isBooted() {
        return started;
    }

    @Override
    public boolean isNotBooted() {
        return !started;
    }

    @Override
    /*
     * TLS socket rules rely in the
     * SECURE/UPGRADE_TLS rule attributes.
     *
     * Returns false for an ArmrSocket rule whose action has the
     * UPGRADE_TLS or SECURE attribute.
     * Returns true otherwise.
     *
     */
    public boolean supportsArmrRule(ArmrRule rule) {
        // Both instanceof checks guard the casts. A socket rule whose action carries any other
        // attribute also falls through to true.
        if (rule instanceof ArmrSocket && ((ArmrSocket) rule).getAction() instanceof ArmrActionWithAttribute) {
            ArmrActionWithAttribute actionWithAttribute = (ArmrActionWithAttribute) ((ArmrSocket) rule).getAction();
            return actionWithAttribute.getAttribute() != ArmrActionAttribute.UPGRADE_TLS
                    && actionWithAttribute.getAttribute() != ArmrActionAttribute.SECURE;
        }
        return true;
    }

    @Override
    public String toString() {
        return "Sentinel Java Agent";
    }

    // Returns null when TAINT is disabled; addTrampolines registers the result only under the same
    // TAINT check.
    private TaintTrampolineImpl initTainting(Instrumentation instrumentation, TaintingService taintingService, TaintStore taintStore) throws Exception {
        if (SecureModules.TAINT.isEnabled()) {
            return initTaintingTrampolines(instrumentation, taintingService, taintStore);
        }
        return null;
    }

    // Registers hooks that are always installed first, then hooks for each enabled module. Many
    // hooks share the backends from ruleBackends and one taintDataFactory.
    private void addTrampolines(
        boolean isDebug,
        HookRegistry hookRegistry,
        RuleBackends ruleBackends,
        TaintingService taintingService,
        ClassInformationService classInformationService,
        AgentOptions options,
        ClassPathSanitizer classPathSanitizer,
        ClassNameMatcher zombiedClassesMatcher,
        TaintTrampolineImpl taintTrampolineImpl,
        DeserialConfiguration deserialConfiguration,
        ServletApiVersion servletApiVersion,
        ServletAccessors servletAccessors
    ) {
        // A new LoadClassTrampolineImpl instance, separate from the one passed to
        // TrampolineInitializer in start.
        hookRegistry.addLegacyTrampolineHooks(new LoadClassTrampolineImpl());
        hookRegistry.addLegacyTrampolineHooks(
            new LatestUserDefinedLoaderTrampolineImpl(
                classInformationService,
                obnonexClassLoaderChecker,
                options.get(UserOptionsAgentConfig.LATEST_USER_DEFINED_LOADER_DEFAULT).getValue()
            )
        );
        // Receives the agent home and the sanitizer that stripped class paths earlier.
        hookRegistry.addLegacyTrampolineHooks(new GetURLsTrampolineImpl(obnonexHome, classPathSanitizer));

        hookRegistry.addLegacyTrampolineHooks(new PatchTrampolineImpl());
        hookRegistry.addLegacyTrampolineHooks(new LibraryTrampolineImpl());
        hookRegistry.addLegacyTrampolineHooks(new ActionTrampolineImpl());
        hookRegistry.addLegacyTrampolineHooks(new TagTrampolineImpl());
        hookRegistry.addLegacyTrampolineHooks(new UncatchableThrowablesTrampolineImpl());
        hookRegistry.addLegacyTrampolineHooks(new valvirel.core.java.lang.JavaLangTrampolineImpl());

        // Built even when TAINT is off, because ServletResponseTraps also uses it. Its size limit
        // comes from whichever tainting service was created.
        TaintDataOperations taintDataOps = new NaiveTaintDataOperations(taintingService.maxTaintSize());

        if (SecureModules.TAINT.isEnabled()) {
            // Non-null here, because initTainting returned a trampoline under the same TAINT
            // check.
            hookRegistry.addLegacyTrampolineHooks(taintTrampolineImpl);

            hookRegistry.addLegacyTrampolineHooks(
                    new StringTrampolineImpl(taintingService, taintDataOps));
            hookRegistry.addLegacyTrampolineHooks(
                    new StringBufferTrampolineImpl(taintingService, taintDataOps));
            hookRegistry.addLegacyTrampolineHooks(
                    new StringBuilderTrampolineImpl(taintingService, taintDataOps));
            hookRegistry.addLegacyTrampolineHooks(
                    new StringConstructorTrampolineImpl(taintingService, taintDataOps));
            hookRegistry.addLegacyTrampolineHooks(
                    new TaintPropagationTrampolineImpl(taintingService, taintDataOps));
            // The StringConcatFactory hook is registered only on Java 9 and later.
            if (HOST_INFO.isJava9Plus()) {
                hookRegistry.addLegacyTrampolineHooks(
                        new StringConcatFactoryTrampolineImpl());
            }
        }

        if (SecureModules.REFLECT.isEnabled()) {
            // The reflection hook receives the registry itself.
            hookRegistry.addLegacyTrampolineHooks(new ReflectTrampolineImpl(hookRegistry));
        }

        // One factory is shared by the servlet, sanitization, SQL and deserialization hooks.
        TaintDataFactory taintDataFactory = new ReloadableServletTaintDataFactory(
            options.get(UserOptionsAgentConfig.REDUCE_TAINT_METADATA)
        );
        if (SecureModules.SERVLET.isEnabled()) {
            HttpRuleService httpRuleService = ruleBackends.httpRuleBackend;
            // XssBackend is built only when the servlet module is on and is used only by the
            // response traps.
            XssBackend xssBackend = new XssBackend(isDebug, httpRuleService, taintingService);
            ServletRequestTraps servletRequestTraps =
                new ServletRequestTraps(
                    isDebug,
                    httpRuleService,
                    taintingService,
                    ruleBackends.deserialBackend,
                    options.get(UserOptionsAgentConfig.SESSION_COOKIE_NAME),
                    servletAccessors,
                    taintDataFactory,
                    options.get(UserOptionsAgentConfig.REDUCE_TAINT_METADATA),
                    servletApiVersion
                );
            ServletResponseTraps servletResponseTraps =
                    new ServletResponseTraps(
                        DebugOptions.isDebug(),
                        xssBackend,
                        taintingService,
                        taintDataOps,
                        httpRuleService,
                        zombiedClassesMatcher,
                        new DisableOutputVerifiers(
                            options.get(DebugOptionsAgentConfig.DISABLE_OUTPUT_VERIFIERS).getValue()
                        ),
                        Flag.getBoolean("com.obnonex.BufferlessLexing"),
                        options.get(UserOptionsAgentConfig.LEXER_BYTE_ENCODING),
                        options.get(DebugOptionsAgentConfig.DISABLE_BYTE_LEXING),
                        options.get(DebugOptionsAgentConfig.DISABLE_NON_ASCII_LEXING),
                        servletAccessors,
                        StringDataWrapperFactory.makeFactory(
                                options.get(UserOptionsAgentConfig.FAST_STRING_LEXING).getValue()
                        )
                    );
            hookRegistry.addLegacyTrampolineHooks(new ServletTrampolineImpl(servletRequestTraps, servletResponseTraps));
            // These two WebLogic hooks correspond to the classes named in zombiedClassesMatcher.
            hookRegistry.addLegacyTrampolineHooks(new WeblogicServletOutputStreamTrampolineImpl());
            hookRegistry.addLegacyTrampolineHooks(new WeblogicJspWriterTrampolineImpl());

            hookRegistry.addLegacyTrampolineHooks(
                new SanitizationTrampolineImpl(
                        taintingService,
                        options.get(UserOptionsAgentConfig.DISABLE_XML_JSON_TAINTING),
                        taintDataFactory)
            );
            hookRegistry.addLegacyTrampolineHooks(new XmlParserTrampolineImpl(ruleBackends.deserialBackend));
        }

        if (SecureModules.SQL.isEnabled()) {
            SQLTraps sqlTraps =
                new SQLTraps(ruleBackends.sqlBackend, taintingService, taintDataFactory);
            hookRegistry.addLegacyTrampolineHooks(new SqlTrampolineImpl(sqlTraps));
        }

        // When PATH_TRAVERSAL is off, NO_PROTECTION is used, so the FILE and NIO hooks can still
        // be registered with a valid service.
        PathTraversalProtectionService pathTraversalProtectionService = SecureModules.PATH_TRAVERSAL.isEnabled() ?
                new PathTraversalBackend(taintingService, ruleBackends.fileProtectionBackend) :
                PathTraversalProtectionService.NO_PROTECTION;

        if (SecureModules.FILE.isEnabled()) {
            hookRegistry.addLegacyTrampolineHooks(
                    new FileTrampolineImpl(this, pathTraversalProtectionService, ruleBackends.fileProtectionBackend, ruleBackends.processRuleBackend, ruleBackends.deserialBackend)
            );
        }

        if (SecureModules.NIO.isEnabled()) {
            hookRegistry.addLegacyTrampolineHooks(
                    new NioTrampolineImpl(pathTraversalProtectionService, ruleBackends.fileProtectionBackend)
            );
        }

        if (SecureModules.DESERIAL.isEnabled()) {
            hookRegistry.addLegacyTrampolineHooks(
                    new DeserialTrampolineImpl(
                            taintingService,
                            ruleBackends.deserialBackend,
                            deserialConfiguration,
                            taintDataFactory
                    )
            );
            hookRegistry.addLegacyTrampolineHooks(
                    new XmlDecoderTrampolineImpl(taintingService, ruleBackends.deserialBackend, taintDataFactory)
            );
        }

        if (SecureModules.NETWORK.isEnabled()) {
            hookRegistry.addLegacyTrampolineHooks(new NetworkTrampolineImpl(ruleBackends.socketBackend, this));
        }

        if (SecureModules.DNS.isEnabled()) {
            // DNS uses addTrampolineHooks with the class returned by TrampolineInitializer, unlike
            // the legacy registrations above.
            hookRegistry.addTrampolineHooks(
                TrampolineInitializer.initDnsTrampoline(
                    new DNSLookupTrampolineImpl(ruleBackends.dnsBackend)
                )
            );
        }

        if (SecureModules.SPRING_BOOT_APIPROTECT.isEnabled()) {
            hookRegistry.addLegacyTrampolineHooks(new SpringBootApplicationStartTrampolineImpl());
        }
    }

    // Returns the shared no-op service when TAINT is disabled. Otherwise it constructs
    // InitTrampolineImpl with true, discards the instance, and forces class initialization of
    // TaintStore and TaintCache before building the backend.
    private TaintingService createTaintingService(AgentOptions options, TaintStore taintStore) {
        if (!SecureModules.TAINT.isEnabled()) {
            return NoopTaintingService.INSTANCE;
        }
        new InitTrampolineImpl(true);
        UnsafeUtils.ensureClassesInitialized(TaintStore.class);
        UnsafeUtils.ensureClassesInitialized(TaintCache.class);

        // The continuous-tainting option both sets the backend's starting state and triggers a
        // console warning below.
        boolean startWithTaintingEnabled = options.get(UserOptionsAgentConfig.CONTINUOUS_TAINTING).getValue();
        TaintBackend taintBackend = new TaintBackend(taintStore,
                options.get(UserOptionsAgentConfig.TAINT_HASHED_STRINGS).getValue(),
                startWithTaintingEnabled,
                options.get(UserOptionsAgentConfig.MAX_TAINT_DATA_LENGTH).getValue(),
                TaintSource.getActive(options));

        // The tracing wrapper is chosen by the same TRACE_TAINTING switch that selectTaintStore
        // uses.
        TaintingService taintingService = TaintDebugger.TRACE_TAINTING
                ? new TaintTracingBackend(taintBackend)
                : taintBackend;

        VMLog.info(LogCategory.TAINTING, "DEBUG_TAINTING is " + TaintDebugger.isDebuggingEnabled());

        if (startWithTaintingEnabled) {
            ConsoleLogger.getInstance().warning(
                UserOptionsAgentConfig.CONTINUOUS_TAINTING.getShortKey(),
                "Continuous tainting is enabled (DEFAULT_TAINT_MODE=ENABLED)");
        }

        return taintingService;
    }

    // Like the other factory getters, this returns null when its module is disabled, which leaves
    // a null slot in the factory array.
    private MethodConsumerFactory getDeserialConsumerFactory() {
        if (SecureModules.DESERIAL.isEnabled()) {
            return new DeserialConsumerFactory();
        }
        return null;
    }

    private MethodConsumerFactory getFileConstructorConsumerFactory() {
        if (SecureModules.FILE.isEnabled()) {
            return new FileConstructorConsumerFactory();
        }
        return null;
    }

    private MethodConsumerFactory getInvokeHookConsumerFactory(HookRegistry hookRegistry) {
        if (SecureModules.INVOKE_HOOKS.isEnabled()) {
            return new InvokeHookConsumerFactory(hookRegistry);
        }
        return null;
    }

    private MethodConsumerFactory getLatestUserDefinedLoaderConsumerFactory() {
        if (SecureModules.LATEST_USER_DEFINED_LOADER_HOOKS.isEnabled()) {
            return new LatestUserDefinedLoaderConsumerFactory();
        }
        return null;
    }

    // Gated on METHOD_HOOKS, the same switch as getMethodHookConsumerFactory.
    private MethodConsumerFactory getLibraryLoadingConsumerFactory() {
        if (SecureModules.METHOD_HOOKS.isEnabled()) {
            return new LibraryLoadingConsumerFactory();
        }
        return null;
    }

    private MethodConsumerFactory getLoadClassConsumerFactory(Class<?> loadClassTrampolineClass) {
        if (SecureModules.LOAD_CLASS_HOOKS.isEnabled()) {
            return new LoadClassConsumerFactory(loadClassTrampolineClass);
        }
        return null;
    }

    // Returns exactly twelve slots in a fixed order, with null entries for disabled factories;
    // AgentRecompiler receives the array unchanged.
    private MethodConsumerFactory[] getMethodConsumerFactories(
            boolean isDebug,
            HookRegistry hookRegistry,
            ClassNameMatcher zombiedClassesMatcher,
            Class<?> loadClassTrampolineClass) {
        return new MethodConsumerFactory[] {
                getStringConcatFactoryConsumerFactory(),
                getLoadClassConsumerFactory(loadClassTrampolineClass),
                getLatestUserDefinedLoaderConsumerFactory(),
                getPatchRuleConsumerFactory(isDebug),
                getLibraryLoadingConsumerFactory(),
                getUncatchableThrowablesConsumerFactory(),
                getMethodHookConsumerFactory(hookRegistry, zombiedClassesMatcher),
                getInvokeHookConsumerFactory(hookRegistry),
                getStringConstructorConsumerFactory(),
                getFileConstructorConsumerFactory(),
                getDeserialConsumerFactory(),
                getReflectConsumerFactory()
        };
    }

    private MethodConsumerFactory getMethodHookConsumerFactory(HookRegistry hookRegistry, ClassNameMatcher zombiedClassesMatcher) {
        if (SecureModules.METHOD_HOOKS.isEnabled()) {
            return new MethodHookConsumerFactory(hookRegistry, zombiedClassesMatcher);
        }
        return null;
    }

    private MethodConsumerFactory getPatchRuleConsumerFactory(boolean isDebug) {
        if (SecureModules.PATCHING_HOOKS.isEnabled()) {
            return new PatchRuleConsumerFactory(isDebug);
        }
        return null;
    }

    private MethodConsumerFactory getReflectConsumerFactory() {
        if (SecureModules.REFLECT.isEnabled()) {
            return new ReflectConsumerFactory();
        }
        return null;
    }

    // Applies only on Java 9 and later; on older JVMs its slot is null.
    private MethodConsumerFactory getStringConcatFactoryConsumerFactory() {
        if (HOST_INFO.isJava9Plus()) {
            return new StringConcatFactoryJdk9PlusConsumerFactory();
        }
        return null;
    }


    private MethodConsumerFactory getStringConstructorConsumerFactory() {
        if (SecureModules.TAINT.isEnabled()) {
            return new StringConstructorConsumerFactory();
        }
        return null;
    }

    private MethodConsumerFactory getUncatchableThrowablesConsumerFactory() {
        if (SecureModules.UNCATCHABLETHROWABLE_HOOKS.isEnabled()) {
            return new UncatchableThrowableConsumerFactory();
        }
        return null;
    }

    // Initializes the taint trampoline with the store and tainted CharSequence classes, then runs
    // the core self-tests. Any Throwable from them is reported through the TAINTING self-test
    // instead of ending startup here. Test trampolines are constructed only for their side
    // effects, and their instances are discarded.
    private TaintTrampolineImpl initTaintingTrampolines(
        Instrumentation instrumentation,
        TaintingService taintingService,
        TaintStore taintStore
    ) throws Exception {
        TaintTrampolineImpl taintTrampolineImpl =
            TaintTrampolineImpl.initialize(
                instrumentation,
                taintingService,
                taintStore,
                charSequenceTaintedClasses
            );

        try {
            CoreClassTaintingSelfTest.runSelfTests(taintStore);
        } catch (Throwable failed) {
            BuiltInSelfTest.TAINTING.fail(failed);
        }

        if (TaintDebugger.TEST_TAINTING) {
            new TestStringTrampolineImpl();
            new TestStringBufferTrampolineImpl();
            new TestStringBuilderTrampolineImpl();
            if (HOST_INFO.isJava9Plus()) {
                new TestStringConcatFactoryTrampolineImpl();
            }
        }

        return taintTrampolineImpl;
    }

    // Returns without installing anything unless both capabilities are available. Both adapters
    // share one request adapter, which DiscoveryController receives together with the Spring Boot
    // context provider.
    private static void configureApiDiscovery() {
        ApiDiscoveryCallback apiDiscovery = AgentInterface.getCapability(Capabilities.APIP_API_DISCOVERY_CALLBACK);
        ApiDiscoveryRequestStatus apiRequest = AgentInterface.getCapability(Capabilities.APIP_API_DISCOVERY_REQUEST_STATUS);
        if (apiDiscovery == null || apiRequest == null) {
            return;
        }

        AgentDiscoveryRequestAdapter discoveryRequest = new AgentDiscoveryRequestAdapter(apiRequest);
        DiscoveryStatusCallback discoveryCallback =
                new AgentDiscoveryStatusCallbackAdapter(apiDiscovery, discoveryRequest);

        DiscoveryController.install(
            discoveryRequest,
            discoveryCallback,
            SpringBootApplicationContextAccess.PROVIDER
        );
    }

    // The debug log file is optional. An empty or missing path, or an IOException while opening
    // it, leads to the no-op sensor without any message.
    private static CoarseGrainedPatchService initCoarseGrainedPatches(AgentOptions options, Instrumentation inst) {
        String logFile = options.get(DebugOptionsAgentConfig.COARSE_GRAINED_PATCH_LOG_FILE).getValue();

        Writer logWriter = null;
        if (StringUtils.isNotNullAndNotEmpty(logFile)) {
            try {
                logWriter = new FileWriter(logFile);
            } catch (IOException e) {
                logWriter = null;
            }
        }

        CombinedPatchSensor combinedPatchSensor;
        if (logWriter == null) {
            combinedPatchSensor = CombinedPatchSensor.NOOP;
        } else {
            Object lock = new Object();
            // The PrintWriter is created without auto-flush and is given its own lock object.
            combinedPatchSensor = new DebugCombinedPatchSensor(new PrintWriter(logWriter, false), lock);
        }

        // The service starts with an empty patch list; patches are added later through
        // RapidPatchApplicator.
        Collection<PatchDescription> initialPatches = Collections.emptyList();
        return CoarseGrainedPatchService.createAndInstall(inst, combinedPatchSensor, initialPatches);
    }
}
