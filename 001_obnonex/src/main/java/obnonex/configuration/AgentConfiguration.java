/*
 * Bundles the agent's configuration objects and applies controller node status responses to them.
 * updateConfiguration changes the held objects in place: the agent name in the identity, the
 * controller API in the mode, the batch size in the events dispatcher configuration, the discovery
 * flag in the request status and the poll interval in the node status job configuration. Any other
 * holder of those objects therefore sees the changes. The discovery request status may be null,
 * and each method touching it checks first.
 */
package obnonex.configuration;

import obnonex.ArmrInfo;
import obnonex.Product;
import obnonex.apip.SimpleDiscoveryRequestStatus;
import obnonex.controller.ApplicationFingerprint;
import obnonex.controller.ControllerApi;
import obnonex.controller.ControllerMode;
import obnonex.controller.NodeStatusJobConfiguration;
import obnonex.controller.PollInterval;
import obnonex.controller.messages.NodeStatusResponseMessage;
import obnonex.events.EventsDispatcherConfiguration;
import obnonex.utils.StringUtils;

public final class AgentConfiguration {

    /**
     * The field is final, but the mode itself is changed in place, since configureApiVersions may
     * switch its controller API to V2.
     */
    private final ControllerMode controllerMode;

    private final EventsDispatcherConfiguration eventDispatcherConfiguration;

    /**
     * May be null, and then this configuration never reports that discovery is wanted.
     */
    private final SimpleDiscoveryRequestStatus apiDiscoveryRequestStatus;
    private final NodeStatusJobConfiguration nodeStatusJobConfiguration;
    private final ApplicationFingerprint applicationFingerprint;

    private final Product product;
    private final ArmrInfo armrInfo;

    private final String valvirelVersion;

    private final SimpleAgentIdentity identity;

    public AgentConfiguration(ControllerMode controllerMode, SimpleDiscoveryRequestStatus apiDiscoveryRequestStatus,
            ApplicationFingerprint applicationFingerprint, Product product, ArmrInfo armrInfo, String valvirelVersion,
            SimpleAgentIdentity identity, EventsDispatcherConfiguration eventsDispatcherConfiguration) {
        this.controllerMode = controllerMode;
        this.apiDiscoveryRequestStatus = apiDiscoveryRequestStatus;
        this.eventDispatcherConfiguration = eventsDispatcherConfiguration;
        // Each configuration creates its own node status job settings, and only
        // configureNodeStatusJob changes the poll interval in them.
        this.nodeStatusJobConfiguration = new NodeStatusJobConfiguration();
        this.applicationFingerprint = applicationFingerprint;
        this.product = product;
        this.armrInfo = armrInfo;
        this.valvirelVersion = valvirelVersion;
        this.identity = identity;
    }

    public ControllerMode getControllerMode() {
        return controllerMode;
    }

    /**
     * Label and API are read from the mode on each call rather than stored here.
     */
    public String getControllerLabel() {
        return controllerMode.controllerLabel();
    }

    public ControllerApi getControllerApi() {
        return controllerMode.getControllerApi();
    }

    public EventsDispatcherConfiguration getEventDispatcherConfiguration() {
        return eventDispatcherConfiguration;
    }

    public boolean shouldDiscoverApplicationAPIs() {
		return apiDiscoveryRequestStatus != null && apiDiscoveryRequestStatus.shouldDiscover();
	}

    public NodeStatusJobConfiguration getNodeStatusJobConfiguration() {
        return nodeStatusJobConfiguration;
    }

    public ApplicationFingerprint getApplicationFingerprint() {
        return applicationFingerprint;
    }

    public Product getProduct() {
        return product;
    }

    public ArmrInfo getArmrInfo() {
        return armrInfo;
    }

    public String getValvirelVersion() {
        return valvirelVersion;
    }

    public SimpleAgentIdentity getIdentity() {
        return identity;
    }

    public static AgentConfiguration make(SimpleDiscoveryRequestStatus apiDiscoveryRequestStatus,
                                          ApplicationFingerprint applicationFingerprint, Product product,
                                          ArmrInfo armrInfo, String valvirelVersion, SimpleAgentIdentity agentIdentity,
                                          ControllerMode controllerMode, EventsDispatcherConfiguration eventsDispatcherConfiguration) {
        return new AgentConfiguration(controllerMode, apiDiscoveryRequestStatus,
                applicationFingerprint, product, armrInfo, valvirelVersion, agentIdentity, eventsDispatcherConfiguration);
    }

    /**
     * The order matters to listeners: setting the discovery flag fires the status callbacks after
     * the name, API version and batch size are updated but before the new poll interval is
     * applied.
     */
    public static void updateConfiguration(AgentConfiguration configuration, NodeStatusResponseMessage nodeStatusResponse) {
        configureAgentName(configuration, nodeStatusResponse);
        configureApiVersions(configuration, nodeStatusResponse);
        configureEventDispatcher(configuration, nodeStatusResponse);
        configureApiDiscoveryStatus(configuration, nodeStatusResponse);
        configureNodeStatusJob(configuration, nodeStatusResponse);
    }

    /**
     * When a status object exists, setting the node id also fires its callbacks, even if the id is
     * unchanged.
     */
    public static void updateNodeId(AgentConfiguration configuration, String nodeId) {
        configureApiDiscoveryNodeId(configuration, nodeId);
    }

    private static void configureApiVersions(AgentConfiguration configuration, NodeStatusResponseMessage nodeStatusResponseMessage) {
    	// Once the API is V2, a later response never switches it back here.
    	if (ControllerApi.V2.equals(configuration.getControllerApi()))
    		return;
    	
        // Only a listed version equal to VERSION_2 changes the mode; other versions leave it as it
        // is.
        for (Long version : nodeStatusResponseMessage.getApiVersions())
        	if (version == ControllerApi.VERSION_2) {
        		configuration.controllerMode.setControllerApi(ControllerApi.V2);
        		break;
        	}
    }

    private static void configureEventDispatcher(AgentConfiguration configuration, NodeStatusResponseMessage nodeStatusResponseMessage) {
        // A response without a batch size keeps the current size.
        if (nodeStatusResponseMessage.getEventsBatchSize() == null) {
            return;
        }

        configuration.eventDispatcherConfiguration.setEventsBatchSize(nodeStatusResponseMessage.getEventsBatchSize());
    }

    /**
     * Set API Discovery status.
     *
     * @param nodeStatusResponseMessage  Node status response carrying the API Discovery trigger.
     */
    private static void configureApiDiscoveryStatus(AgentConfiguration configuration, NodeStatusResponseMessage nodeStatusResponseMessage) {
        if (configuration.apiDiscoveryRequestStatus == null) {
            return;
        }

        // The flag is overwritten on every response, so it follows the latest response rather than
        // staying true once set.
        configuration.apiDiscoveryRequestStatus.setShouldDiscover(nodeStatusResponseMessage.isTriggerApiDiscovery());
    }

    /**
     * Set id of a node we're discovering.
     *
     * @param nodeId  Node id to set.
     */
    private static void configureApiDiscoveryNodeId(AgentConfiguration configuration, String nodeId) {
        if (configuration.apiDiscoveryRequestStatus == null) {
            return;
        }

        configuration.apiDiscoveryRequestStatus.setNodeId(nodeId);
    }

    private static void configureAgentName(AgentConfiguration configuration, NodeStatusResponseMessage nodeStatusResponseMessage) {
        String newName = nodeStatusResponseMessage.getName();
        // A blank name keeps the previous name.
        if (StringUtils.isBlank(newName)) {
            return;
        }
        configuration.identity.setName(newName);
    }

    private static void configureNodeStatusJob(AgentConfiguration configuration, NodeStatusResponseMessage nodeStatusResponseMessage)
    {
        PollInterval newPollInterval = pollIntervalFor(nodeStatusResponseMessage);
        // Null means the response asked for no change, so the current interval stays.
        if (newPollInterval != null) {
            configuration.nodeStatusJobConfiguration.setPollInterval(newPollInterval);
        }
    }

    static PollInterval pollIntervalFor(NodeStatusResponseMessage nodeStatus) {
        // Forbidden is checked first, so a forbidden response slows polling to hourly whatever
        // interval it reports. An OK response uses its own interval, and any other response yields
        // null.
        if (nodeStatus.isForbidden()) {
            return PollInterval.EVERY_HOUR;
        }
        if (nodeStatus.isOK()) {
            return PollInterval.valueOf(nodeStatus.getPollInterval());
        }
        return null;
    }
}
