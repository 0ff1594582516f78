package obnonex;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.JarFile;

import obnonex.configuration.ControllerConfiguration;
import obnonex.properties.PropertiesLoader;
import obnonex.safezone.Configuration;
import obnonex.safezone.Loader;
import obnonex.safezone.StartupServices;
import obnonex.utils.FilePathUtils;

/**
 * <p>
 * The Container class wraps agent start-up methods into specific procedures performed
 * to implement whole initialization procedure for a obnonex agent.
 * </p>
 *
 */
public final class Container extends Loader {

	private static final AtomicBoolean initialized = new AtomicBoolean(false);

	/**
	 * Stays null when start-up services provide no controller configuration, and it is set at most
	 * once.
	 */
	private static ControllerConfiguration.InstanceIdentityConfiguration instanceIdentity;

	/**
	 * The entry point of the application used by JVM to load Java Agent. For more
	 * details check Java Instrumentation API.
	 * 
	 * @param agentArgs Command line arguments passed to Java Agent.
	 * @param inst The instance of Java Agent provided by JVM.
	 */
    public static void premain(final String agentArgs, final Instrumentation inst) {
        // getAndSet lets exactly one call continue, even if calls overlap. Every later premain
        // returns at once, so start-up runs at most once per JVM.
        if (initialized.getAndSet(true)) {
            return;
        }

        // The controller transport uses the JDK's own http/https URL handlers
        inst.redefineModule(Object.class.getModule(), Set.of(), Map.of("sun.net.www.protocol.http", Set.of(Container.class.getModule()),
                "sun.net.www.protocol.https", Set.of(Container.class.getModule())), Map.of(), Set.of(), Map.of());

        final File obnonexJar = Configuration.getObnonexJar();

        // The agent's home is the directory that contains its jar. The trampolines jar is resolved
        // against this directory.
        final String obnonexHome = FilePathUtils.normalize(obnonexJar.getParentFile());

        // Load initial Arguments Properties and System Properties injection.
        final Map<String, String> initialAgentProperties = //
                PropertiesLoader.loadInitialProperties(obnonexJar);

        // Initialize start up services
        final StartupServices startupServices = //
                initializeStartUpServices(inst, obnonexHome, obnonexJar, initialAgentProperties);

        // Jar with obnonex instrumented core classes and related boot classes, which
        // must be appended to the bootstrap classloader.
        addTrampolinesJar(inst, obnonexHome, startupServices);

        final ControllerConfiguration controllerConfiguration = startupServices.getControllerConfiguration();
        if (controllerConfiguration != null) {
            instanceIdentity = controllerConfiguration.getInstanceIdentityConfiguration();
        }

        // Pre-initialization of specific capabilities for required product/mode.
        initCapabilities(startupServices, startupServices.getObnonexProperties());

        // start the main method of the application to be instrumented
        startCoreMain(agentArgs, startupServices, obnonexHome);

	}

	/**
	 * Runs after the start-up services exist, because a failure is reported through their logger.
	 * It runs before capabilities are initialized and the core main is started.
	 */
	private static void addTrampolinesJar(final Instrumentation inst, String obnonexHome,
			StartupServices startupServices) throws Error {
		final File trampolinesFile = new File(obnonexHome, Configuration.TRAMPOLINES_JAR_FILE_NAME);
		JarFile trampolineJar = null;
		try {
			trampolineJar = new JarFile(trampolinesFile);
		} catch (IOException e) {
			// Halts the process on failure. The Error that follows ends the method if halting ever
			// returns, so a null jar is never appended.
			bootErrorAndHalt(startupServices.getLogger(), Messages.failedToLoadTrampolines(trampolinesFile, e));
			throw new Error("Uncheacheable code reached (halt failure)");
		}
		// Classes in this jar become loadable by the bootstrap class loader from this point on.
		inst.appendToBootstrapClassLoaderSearch(trampolineJar);
	}

    /**
     * Prevent attaching Agent to a running application. Adding Obnonex Agent to an
     * application at startup might be the only supported option.
     * 
     * @param args Ignored.
     * @param inst Ignored.
     */
    public static void agentmain(final String args, final Instrumentation inst) throws Exception {
        // Defensive prevention of attaching agent.
        throw new UnsupportedOperationException(Messages.UNSUPPORTED_STARTUP_ORDER_EXCEPTION);
    }
}
