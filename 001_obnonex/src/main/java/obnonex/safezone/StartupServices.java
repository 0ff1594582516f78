/*
 * Holds the services created once by Loader.initializeStartUpServices so that initCapabilities and
 * startCoreMain read the same objects. Every field is final and set only by the package-private
 * constructor, so instances can be created only inside this package. The getters return the stored
 * references unchanged, so all readers share the objects themselves, including the manifest map.
 */
package obnonex.safezone;

import java.lang.instrument.Instrumentation;
import java.util.Map;

import obnonex.ArmrInfo;
import obnonex.Product;
import obnonex.apip.RemoteDiscoveryListener;
import obnonex.apip.SimpleDiscoveryRequestStatus;
import obnonex.configuration.ControllerConfiguration;
import obnonex.configuration.RuleConfigurationChangeNotifier;
import obnonex.configuration.SimpleAgentIdentity;
import obnonex.events.EventsDispatcherConfiguration;
import obnonex.events.HostEvents;
import obnonex.privileges.SimplePrivilegedContext;
import obnonex.properties.Encryption;
import obnonex.properties.ObnonexProperties;

public final class StartupServices {

    private final Logger logger;

    private final ObnonexProperties obnonexProperties;

    private final Product product;

    /**
     * Also published as the apip.discovery.request capability and passed to the controller
     * initialization, so both work on one status object.
     */
    private final SimpleDiscoveryRequestStatus apiDiscoveryStatus;

    private final HostEvents hostEvents;

    private final RuleConfigurationChangeNotifier ruleChangeNotifier;

    private final RemoteDiscoveryListener remoteApiDiscoveryListener;

    private final SimpleAgentIdentity agentIdentity;

    private final SimplePrivilegedContext privilegedContext;

    /**
     * Null when no controller is configured or the unit-test flag is set; startCoreMain then skips
     * controller communication.
     */
    private final ControllerConfiguration controllerConfiguration;

    /**
     * Passed unchanged to the core's startAgent.
     */
    private final Instrumentation instrumentation;

    private final EventsDispatcherConfiguration eventsDispatcherConfiguration;

    /**
     * Built from the product's supported models and the manifest versions. Its versions or models
     * may be null, which boot only logs.
     */
    private final ArmrInfo armrInfo;

    /**
     * Taken from the manifest's implementation version entry; null when the manifest has no such
     * key.
     */
    private final String valvirelVersion;

    /**
     * Manifest values of the jar named by valvirelJarFileName, logged again at core start.
     */
    private final Map<String, String> manifest;

    private final String valvirelJarFileName;
    /**
     * The same Encryption instance that backs obnonexProperties.
     */
    private final Encryption encryption;

    /**
     * The parameter order differs from the field order, and several parameters share a type, such
     * as the two Strings valvirelVersion and valvirelJarFileName. A swapped argument would still
     * compile, so callers must follow this list exactly.
     */
    StartupServices(
            final Logger logger,
            final Instrumentation instrumentation,
            final ObnonexProperties obnonexProperties,
            final Product product,
            final String valvirelVersion,
            final SimpleDiscoveryRequestStatus apiDiscoveryStatus,
            final HostEvents hostEvents,
            final RuleConfigurationChangeNotifier ruleChangeNotifier,
            final RemoteDiscoveryListener remoteApiDiscoveryListener,
            final SimpleAgentIdentity agentIdentity,
            final SimplePrivilegedContext privilegedContext,
            final ControllerConfiguration controllerConfiguration,
            final EventsDispatcherConfiguration eventsDispatcherConfiguration,
            final ArmrInfo armrInfo,
            final Map<String, String> manifest,
            final String valvirelJarFileName,
            final Encryption encryption) {

        this.logger = logger;
        this.instrumentation = instrumentation;
        this.obnonexProperties = obnonexProperties;
        this.product = product;
        this.valvirelVersion = valvirelVersion;
        this.apiDiscoveryStatus = apiDiscoveryStatus;
        this.hostEvents = hostEvents;
        this.ruleChangeNotifier = ruleChangeNotifier;
        this.remoteApiDiscoveryListener = remoteApiDiscoveryListener;
        this.agentIdentity = agentIdentity;
        this.privilegedContext = privilegedContext;
        this.controllerConfiguration = controllerConfiguration;
        this.eventsDispatcherConfiguration = eventsDispatcherConfiguration;
        this.armrInfo = armrInfo;
        this.manifest = manifest;
        this.valvirelJarFileName = valvirelJarFileName;
        this.encryption = encryption;
    }

    public Logger getLogger() {
        return logger;
    }

    public Instrumentation getInstrumentation() {
        return instrumentation;
    }

    public ObnonexProperties getObnonexProperties() {
        return obnonexProperties;
    }

    public Product getProduct() {
        return product;
    }

    public SimpleDiscoveryRequestStatus getApiDiscoveryStatus() {
        return apiDiscoveryStatus;
    }

    public HostEvents getHostEvents() {
        return hostEvents;
    }

    public RuleConfigurationChangeNotifier getRuleChangeNotifier() {
        return ruleChangeNotifier;
    }

    public RemoteDiscoveryListener getRemoteApiDiscoveryListener() {
        return remoteApiDiscoveryListener;
    }

    public SimpleAgentIdentity getAgentIdentity() {
        return agentIdentity;
    }

    public SimplePrivilegedContext getPrivilegedContext() {
        return privilegedContext;
    }

    public ControllerConfiguration getControllerConfiguration() {
        return controllerConfiguration;
    }

    public EventsDispatcherConfiguration getEventsDispatcherConfiguration() {
        return eventsDispatcherConfiguration;
    }

    public ArmrInfo getArmrInfo() {
        return armrInfo;
    }

    public String getValvirelVersion() {
        return valvirelVersion;
    }

    public Map<String, String> getManifest() {
        return manifest;
    }

    public String getValvirelJarFileName() {
        return valvirelJarFileName;
    }

    public Encryption getEncryption() {
        return encryption;
    }
}
