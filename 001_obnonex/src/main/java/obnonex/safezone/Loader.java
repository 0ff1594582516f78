/*
 * Boots the agent in stages. initializeStartUpServices reads the process id, the properties and
 * the jar manifest, checks the home folder, and gathers the shared service objects into one
 * StartupServices holder. initCapabilities publishes a subset of those objects by string key
 * through CapabilityContainer. startCoreMain logs host info, opens controller communication when a
 * configuration exists, builds a dedicated class loader over the core jar, and reflectively
 * invokes valvirel.core.Main.startAgent. Both later stages read the same StartupServices instance,
 * so they see the same logger, notifiers and identity. Boot failures handled here end with
 * Runtime.halt(1) rather than an exception.
 */
package obnonex.safezone;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.GeneralSecurityException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import obnonex.ArmrInfo;
import obnonex.Messages;
import obnonex.Product;
import obnonex.ai.CapabilityContainer;
import obnonex.apip.ApipDebugHelpers;
import obnonex.apip.DebugDiscoveryListener;
import obnonex.apip.RemoteDiscoveryListener;
import obnonex.apip.SimpleDiscoveryRequestStatus;
import obnonex.configuration.ConfigurationException;
import obnonex.configuration.ControllerConfiguration;
import obnonex.configuration.JreConfiguration;
import obnonex.configuration.RuleConfigurationChangeNotifier;
import obnonex.configuration.SimpleAgentIdentity;
import obnonex.connectivity.SSLUtils;
import obnonex.controller.AgentNamer;
import obnonex.controller.ControllerInitializer;
import obnonex.events.EventsDispatcherConfiguration;
import obnonex.events.HostEvents;
import obnonex.privileges.SimplePrivilegedContext;
import obnonex.properties.Encryption;
import obnonex.properties.ObnonexProperties;
import obnonex.properties.ObnonexPropertiesImpl;
import obnonex.utils.StringUtils;

public abstract class Loader {

    
    /**
     * Builds each shared service in a fixed order. The pid is read first because the logger needs
     * it, and the logger is created next because every later step reports through it. The
     * properties exist before Configuration.init, which takes them. The method returns only on
     * success: a missing jar, an unknown environment or a ConfigurationException halts the
     * process.
     */
    public static StartupServices initializeStartUpServices(final Instrumentation inst, final String obnonexHome, final File obnonexJar, final Map<String, String> agentProperties) throws Error {

        // A failed pid lookup is only warned about once the logger exists, and the pid carried in
        // the result is still used for the logger and Configuration.
        VMManagementHelper.PidResult pidResult = VMManagementHelper.getPidResult();
        Logger logger = AgentLogger.createDefault(agentProperties, pidResult.getPid());

        if (pidResult.hasError()) {
            logger.warning(Messages.warnFailedToGetPid(pidResult.getError(), pidResult.getPid()));
        }

        // This one Encryption instance backs the properties and is later handed, through
        // StartupServices, to the controller initialization.
        Encryption encryption = new Encryption(logger);
        ObnonexProperties obnonexProperties = new ObnonexPropertiesImpl(agentProperties, encryption);
        Configuration.init(logger, obnonexProperties, pidResult.getPid());
        Configuration.logBootInfo(logger, obnonexJar, obnonexProperties);

        // Runs before the controller configuration is created, so when the properties ask for it
        // the SSLUtils change precedes all controller setup below.
        disableSSLValidationIfNeeded(logger, obnonexProperties);

        final String agentEnvironment = obnonexProperties.getProperty("com.obnonex.AgentEnvironment");
        // An AgentEnvironment value that Product.byName does not recognise halts the process
        // inside selectProduct.
        final Product product = selectProduct(agentEnvironment);
        logger.config(Messages.startingProduct(product));

        final String valvirelJarFilename = Configuration.getValvirelJarFilename();
        // Halts when the jar is missing, so the manifest below is read only from an existing
        // regular file.
        verifyObnonexHome(obnonexHome, valvirelJarFilename, logger);

        final Map<String, String> manifest = Configuration.getValvirelJarManifestValues(new File(obnonexHome, valvirelJarFilename), logger);
        // Null when the manifest list cannot be parsed. The check below logs a severe message when
        // ArmrInfo lacks versions or models, but boot continues.
        final int[][]             manifestVersions = loadArmrManifestVersions(logger, manifest);
        final String              valvirelVersion = manifest.get(Configuration.IMPLEMENTATION_VERSION);
        final ArmrInfo            armrInfo = ArmrInfo.make(product.getSupportedArmrModels(), manifestVersions);

        if ((armrInfo.getVersions() == null) || (armrInfo.getModels() == null)) {
            logger.severe(Messages.UNABLE_TO_READ_ARMR_VERSION_INFO);
        }

        // Each of these objects is created once and handed both to the capability map and to the
        // controller initialization, so any state they hold is shared between the two.
        final SimpleDiscoveryRequestStatus apiDiscoveryStatus = new SimpleDiscoveryRequestStatus();
        final HostEvents hostEvents = new HostEvents();
        final RuleConfigurationChangeNotifier ruleChangeNotifier = new RuleConfigurationChangeNotifier();
        final EventsDispatcherConfiguration eventsDispatcherConfiguration = new EventsDispatcherConfiguration();
        final RemoteDiscoveryListener remoteApiDiscoveryListener = RemoteDiscoveryListener.newInstance(eventsDispatcherConfiguration);

        final SimpleAgentIdentity agentIdentity = new SimpleAgentIdentity(AgentNamer.makeAgentName(obnonexProperties));
        final SimplePrivilegedContext privilegedContext = new SimplePrivilegedContext();

        final ControllerConfiguration controllerConfiguration;
        try {
            controllerConfiguration = createControllerConfiguration(logger, new File(obnonexHome), obnonexJar, obnonexProperties);
        } catch (ConfigurationException e) {
            // bootErrorAndHalt never returns, but the compiler cannot know that. The throw keeps
            // the final controllerConfiguration definitely assigned on every path.
            bootErrorAndHalt(logger, e);
            throw new Error("Unreacheable code reached (critical halt failure)!");
        }

        return new StartupServices(
                logger,
                inst,
                obnonexProperties,
                product,
                valvirelVersion,
                apiDiscoveryStatus,
                hostEvents,
                ruleChangeNotifier,
                remoteApiDiscoveryListener,
                agentIdentity,
                privilegedContext,
                controllerConfiguration,
                eventsDispatcherConfiguration,
                armrInfo,
                manifest,
                valvirelJarFilename,
                encryption
        );
    }

    /**
     * Prints to standard error rather than the logger and halts with status 1 when Product.byName
     * yields null.
     */
    private static Product selectProduct(String agentEnvironment) {
        Product product = Product.byName(agentEnvironment);
        if (product == null) {
            System.err.println(Messages.invalidAgentEnvironment(agentEnvironment));
            Runtime.getRuntime().halt(1);
        }
        return product;
    }

    /**
     * Collects the shared services under fixed string keys and hands the whole map to
     * CapabilityContainer in one call, after the optional discovery scheduling.
     */
    public static void initCapabilities(
            StartupServices startupServices,
            ObnonexProperties obnonexProperties
    ) {

        Map<String, Object> capabilities = new HashMap<String, Object>();

        capabilities.put("console.logging",  startupServices.getLogger());
        capabilities.put("armr.supportedArmrVersions", startupServices.getArmrInfo().getVersions());
        capabilities.put("events.common", startupServices.getHostEvents());
        // When com.obnonex.apip.folder is set, a DebugDiscoveryListener built on
        // Obnonex.Bootstrap.log in that folder takes the callback slot. Otherwise the remote
        // listener from initializeStartUpServices is published.
        final Object debugApipListener = getDebugApiDiscoveryV1Capability(obnonexProperties);
        capabilities.put("apip.discovery.callback", debugApipListener != null ? debugApipListener : startupServices.getRemoteApiDiscoveryListener());
        capabilities.put("apip.discovery.request", startupServices.getApiDiscoveryStatus());
        capabilities.put("configuration.ruleFile", startupServices.getRuleChangeNotifier());
        capabilities.put("configuration.agentBootTimestamp", Configuration.AGENT_BOOT_TIME_STAMP);
        capabilities.put("configuration.agentIdentity", startupServices.getAgentIdentity());
        capabilities.put("privileges.agentPrivilegedContext", startupServices.getPrivilegedContext());

        // The delay goes through Integer.parseInt, so a non-numeric value throws
        // NumberFormatException here, before publishCapabilities runs.
        final String discoveryDelay = obnonexProperties.getProperty("com.obnonex.apip.discovery.delay");
        if (discoveryDelay != null) {
            ApipDebugHelpers.scheduleApiDiscovery(startupServices.getApiDiscoveryStatus(), Integer.parseInt(discoveryDelay));
        }

        publishCapabilities(capabilities);

    }

    private static void publishCapabilities(Map<String, Object> capabilities) {
        CapabilityContainer.setCapabilities(capabilities);
    }

    /**
     * A null result tells initCapabilities to publish the remote listener instead.
     */
    private static Object getDebugApiDiscoveryV1Capability(final ObnonexProperties obnonexProperties) {
        final String apipFolder = obnonexProperties.getProperty("com.obnonex.apip.folder");
        return apipFolder == null ? null : new DebugDiscoveryListener(new File(apipFolder, "Obnonex.Bootstrap.log"));
    }

    private static void logObnonexActivation(Logger logger) {
        logger.info(Messages.OBNONEX_ACTIVATION);
    }

    /**
     * Builds a jar: URL for a folder inside the core jar. For example, a core jar at
     * /agent/core.jar on Java 8 gives jar:file:/agent/core.jar!/Java8minus/. The trailing slash
     * makes URLClassLoader treat the URL as a directory to search.
     */
    private static URL getJavaVersionSpecificURLInCoreJar(File coreJarFile) throws Exception{

        final String versionSpecificFolder = JreConfiguration.isJava8Minus() ? "Java8minus" : "Java9plus";
        return new URL("jar:"+coreJarFile.toURI().toURL().toString()+"!/"+versionSpecificFolder+"/");
    }

    /**
     * Unpacks the holder into the private overload's parameters. The args string is used only by
     * the controller initialization.
     */
    public static void startCoreMain(
            final String args,
            StartupServices startupServices,
            final String obnonexHome) {
        startCoreMain(args,
                startupServices.getInstrumentation(),
                obnonexHome,
                startupServices.getHostEvents(),
                startupServices.getApiDiscoveryStatus(),
                startupServices.getRuleChangeNotifier(),
                startupServices.getRemoteApiDiscoveryListener(),
                startupServices.getAgentIdentity(),
                startupServices.getPrivilegedContext(),
                startupServices.getObnonexProperties(),
                startupServices.getControllerConfiguration(),
                startupServices.getLogger(),
                startupServices.getProduct(),
                startupServices.getArmrInfo(),
                startupServices.getValvirelVersion(),
                startupServices.getManifest(),
                startupServices.getValvirelJarFileName(),
                startupServices.getEventsDispatcherConfiguration(),
                startupServices.getEncryption()
        );
    }

    /**
     * Any Throwable is printed, then ends in a halt with status 1. This includes a startAgent
     * failure, which reflection wraps in InvocationTargetException.
     */
    @SuppressWarnings("rawtypes")
    private static void startCoreMain(
            final String args,
            final Instrumentation instrumentAPI,
            final String obnonexHome,
            final HostEvents hostEvents,
            final SimpleDiscoveryRequestStatus apiDiscoveryStatus,
            final RuleConfigurationChangeNotifier ruleChangeNotifier,
            final RemoteDiscoveryListener remoteApiDiscoveryListener,
            final SimpleAgentIdentity agentIdentity,
            final SimplePrivilegedContext privilegedContext,
            final ObnonexProperties obnonexProperties,
            final ControllerConfiguration controllerConfiguration,
            final Logger logger,
            final Product product,
            final ArmrInfo armrInfo,
            final String valvirelVersion,
            final Map<String, String> manifest,
            final String valvirelJarFileName,
            final EventsDispatcherConfiguration eventsDispatcherConfiguration,
            final Encryption encryption) {

        try {
            Configuration.logHostInfo(logger, manifest, valvirelJarFileName);
            logObnonexActivation(logger);

            // A null configuration means no controller, or a unit-test run (see
            // createControllerConfiguration), so only the core is started.
            if (controllerConfiguration != null) {
                ControllerInitializer.initializeCommunicationWithMC(
                        product,
                        armrInfo,
                        valvirelVersion,
                        args,
                        hostEvents,
                        apiDiscoveryStatus,
                        ruleChangeNotifier,
                        remoteApiDiscoveryListener,
                        agentIdentity,
                        privilegedContext,
                        controllerConfiguration,
                        logger,
                        eventsDispatcherConfiguration,
                        encryption);
            }

            final File coreJarfile = new File(obnonexHome, Configuration.CORE_JAR_FILENAME);
            // URLClassLoader searches these URLs in order, so for a class present both at the jar
            // root and in the version folder, the root copy wins.
            final URL[] urls = new URL[]{
                    coreJarfile.toURL(),
                    getJavaVersionSpecificURLInCoreJar(coreJarfile)
            };

            // The parent is the loader of CapabilityContainer, so classes delegated upward resolve
            // to the same definitions this code uses.
            final URLClassLoader coreClassLoader = new URLClassLoader(urls, getCoreClassloaderParent()) {

                @Override
                public Class loadClass(String name) throws ClassNotFoundException {
                    // Sends the one-argument form through the filtering two-argument override
                    // without resolving.
                    return loadClass(name, false);
                }

                // Names with this prefix come only from this loader's URLs and never from the
                // parent.
                private boolean isClassPresentInCoreJar(String name) {
                    return name.startsWith("org.objectweb.");
                }

                // Compiler API packages are also tried here first, with a possible parent fallback
                // below.
                private boolean isClassPresentInCompilerJar(String name) {
                    return name.startsWith("com.sun.source.") ||
                            name.startsWith("com.sun.tools.") ||
                            name.startsWith("javax.annotation.processing.") ||
                            name.startsWith("javax.lang.model.") ||
                            name.startsWith("javax.tools.");
                }

                @Override
                public Class loadClass(String name, boolean resolve) throws ClassNotFoundException {

                    // An already-defined class must be reused. Calling findClass again for the
                    // same name would try to define it twice, which ClassLoader rejects with
                    // LinkageError.
                    Class clazz = super.findLoadedClass(name);
                    if (clazz == null) {

                        if (isClassPresentInCoreJar(name))
                            clazz = findClass(name);

                        else if (isClassPresentInCompilerJar(name)) {
                            try {
                                clazz = findClass(name);
                            } catch (ClassNotFoundException failed) {
                                // When UseSystemCompiler is true, a compiler class missing from
                                // the core jar is rethrown. When it is false or absent, the parent
                                // is asked instead.
                                if (obnonexProperties.getObnonexBooleanOrFalse("UseSystemCompiler"))
                                    throw failed;

                                //  Fall back to the parent class loader
                                clazz = super.loadClass(name, resolve);
                            }
                        } else
                            clazz = super.loadClass(name, resolve);
                    }

                    // Resolution applies to the class whether it came from the cache, this loader
                    // or the parent.
                    if(resolve)
                        resolveClass(clazz);

                    return clazz;
                }

                // Besides the direct calls above, super.loadClass reaches this method after the
                // parent fails. Names under valvirel.core.trampolines. are refused in every case,
                // so they can come only from the parent chain.
                @Override
                public Class findClass(String name) throws ClassNotFoundException {
                    //  Trampoline classes are never loaded from core.jar
                    if(name.startsWith("valvirel.core.trampolines."))
                        throw new ClassNotFoundException(name);

                    return super.findClass(name);
                }

                // Resources come only from this loader's own URLs, with no parent lookup. A
                // resource absent from the core jar gives null even if the parent has it.
                @Override
                public URL getResource(String name) {
                    return findResource(name);
                }

                @Override
                public Enumeration<URL> getResources(String name) throws IOException {
                    return findResources(name);
                }
            };

            // Copies each agent property into the System properties before the core starts, so the
            // core's System.getProperty calls see these values. Existing keys are overwritten.
            exportObnonexProperties(obnonexProperties);

            // Reflectively call Main.startAgent(Instrumentation,String) in
            // the Valvirel Core
            final Class valvirelClass = coreClassLoader.loadClass("valvirel.core.Main");
            // The lookup uses getDeclaredMethod, so startAgent need not be public; setAccessible
            // allows the call either way.
            final Method mainMethod = valvirelClass.getDeclaredMethod("startAgent", Instrumentation.class, String.class);
            mainMethod.setAccessible(true);

            // The null target treats startAgent as a static method.
            mainMethod.invoke(null, instrumentAPI, obnonexHome);
        } catch(Throwable t) {

            // The trace is printed directly, in addition to the logger's severe entry, before the
            // halt.
            t.printStackTrace(Configuration.getSystemErr());
            bootErrorAndHalt(logger, t);
        }
    }

    private static ClassLoader getCoreClassloaderParent() {
        return CapabilityContainer.class.getClassLoader();
    }

    /**
     * Runtime.halt skips shutdown hooks and finalizers, and control never returns to the caller.
     */
    public static void bootErrorAndHalt(Logger logger, String message) {
        logger.severe(message);
        Runtime.getRuntime().halt(1);
    }

    /**
     * Throwable variant used for configuration and core-start failures, with the same halt.
     */
    private static void bootErrorAndHalt(Logger logger, Throwable error) {
        logger.severe(error);
        Runtime.getRuntime().halt(1);
    }

    private static void exportObnonexProperties(ObnonexProperties obnonexProperties) {
        // Each name is read back through getProperty, so the exported value is whatever
        // ObnonexProperties resolves for that key.
        Enumeration<?> propertyNames = obnonexProperties.propertyNames();
        while (propertyNames.hasMoreElements()) {
            String key = (String)propertyNames.nextElement();
            System.setProperty(key, obnonexProperties.getProperty(key));
        }
    }

    /**
     * A GeneralSecurityException from SSLUtils is logged as two severe lines, and boot then
     * continues.
     */
    public static void disableSSLValidationIfNeeded(Logger logger, ObnonexProperties properties) {
        if (shouldDisableSSLCertificateValidation(properties)) {
            try {
                SSLUtils.disableSSLCertificateValidation();
            } catch (GeneralSecurityException error) {
                logger.severe("Error while preparing SSLSocketFactory. " + error.getMessage());
                logger.severe("Unable to disable ControllerSSLCertificateValidation.");
            }
        }
    }

    /**
     * Judging by the getters, the first three flags default to true and the relay flag to false.
     * With defaults everywhere except ControllerSSLCertificateValidation=false, the result is
     * true; adding ControllerRelay=true makes it false.
     */
    private static boolean shouldDisableSSLCertificateValidation(ObnonexProperties properties) {
        final boolean isControllerPresent = properties.getObnonexBooleanOrTrue("ControllerPresent");
        final boolean isControllerSecure = properties.getObnonexBooleanOrTrue("ControllerSecure");
        final boolean shouldPerformCertificateValidation = properties.getObnonexBooleanOrTrue("ControllerSSLCertificateValidation");
        final boolean isRelayUsed = properties.getObnonexBooleanOrFalse("ControllerRelay");
        return isControllerPresent && isControllerSecure && !shouldPerformCertificateValidation && !isRelayUsed;
    }

    /**
     * Returns null, meaning run without a controller, when ControllerPresent is false or the
     * unit-test flag is user-specified. It warns when the user gave neither a properties file nor
     * a controller host. It throws when ElasticsearchPresent is false, which the caller turns into
     * a halt.
     */
    private static ControllerConfiguration createControllerConfiguration(
            final Logger logger, final File obnonexHome, final File obnonexAgent,
            final ObnonexProperties properties) throws ConfigurationException {

        if (!properties.getObnonexBooleanOrTrue("ControllerPresent")) {
            return null;
        }

        if (properties.isSpecifiedByUser("com.obnonex.debug.unittest")) {
            return null;
        }

        if (!properties.isSpecifiedByUser("com.obnonex.ObnonexProperties")
                && !properties.isSpecifiedByUser("com.obnonex.ControllerHost")) {
            logger.warning(Messages.notSpecifiedOption("com.obnonex.ObnonexProperties"));
        }

        if(!properties.getObnonexBooleanOrTrue("ElasticsearchPresent"))
            throw new ConfigurationException(Messages.elasticSearchNotConfigured());

        return ControllerConfiguration.createFromProperties(logger, obnonexHome, obnonexAgent, properties);
    }

    private static void verifyObnonexHome(final String obnonexHome, final String valvirelJarFileName, Logger logger) {
        final File valvirelFile = new File(obnonexHome, valvirelJarFileName);
        // isFile also fails for a directory of that name.
        if (!valvirelFile.isFile()) {
            bootErrorAndHalt(logger, "Could not find \"" + valvirelJarFileName + "\" in ObnonexHome=" + obnonexHome);
        }
    }

    /**
     * Turns the manifest's list of major.minor entries into pairs; for example, "1.2" and "3.4"
     * become {{1,2},{3,4}}. An entry such as "1.2.3", or any non-numeric part, makes the whole
     * result null after one severe log, so a partially filled array is never returned.
     */
    private static int[][] loadArmrManifestVersions(Logger logger, Map<String, String> manifest) {

        try {
            final String csvVersions = manifest.get(Configuration.ARMR_VERSIONS);
            final List<String> allVersions = StringUtils.csvToList(csvVersions);

            final int[][] numericVersions = new int[allVersions.size()][];

            for (int index = 0; index < allVersions.size(); ++index) {

                // The bracketed dot matches a literal dot; a bare "." regex would match every
                // character and leave no parts.
                final String[] splitVersion = allVersions.get(index).split("[.]");

                if (splitVersion.length != 2)
                    throw new IllegalStateException();

                numericVersions[index] = new int[2];
                numericVersions[index][0] = Integer.parseInt(splitVersion[0]);
                numericVersions[index][1] = Integer.parseInt(splitVersion[1]);
            }
            return numericVersions;

        } catch (Exception exception) {
            logger.severe(Messages.UNABLE_TO_READ_ARMR_VERSION_INFO);
        }

        return null;
    }
}
