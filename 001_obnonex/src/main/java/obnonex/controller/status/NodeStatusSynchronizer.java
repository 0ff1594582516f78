package obnonex.controller.status;

import java.io.File;
import java.io.IOException;

import obnonex.apip.ApiDiscoveryAndDeliveryStatus;
import obnonex.configuration.AgentConfiguration;
import obnonex.connectivity.MessageTransporter;
import obnonex.controller.NodeCredentials;
import obnonex.controller.messages.NodeFingerprint;
import obnonex.controller.messages.NodeStatusRequestMessage;
import obnonex.controller.messages.NodeStatusRequestMessageFormat;
import obnonex.controller.messages.NodeStatusResponseMessage;
import obnonex.events.EventBufferUsage;
import obnonex.localfs.ChecksumUtils;
import obnonex.safezone.Logger;

/**
 * Runs one status round trip with the controller. It builds a request from configuration and agent
 * state, sends it, then applies the response.
 */
public class NodeStatusSynchronizer {
    
    private final Logger logger;
    private final AgentConfiguration agentConfiguration;
    private final AgentStatus agentStatus;
    private final MessageTransporter transporter;
    private final File rulesFile;
    private final NodeFingerprint nodeFingerprint;
    
    public NodeStatusSynchronizer(Logger logger, AgentConfiguration agentConfiguration, AgentStatus agentStatus,
            MessageTransporter transporter, File rulesFile, NodeFingerprint nodeFingerprint) {
        
        this.logger = logger;
        this.agentConfiguration = agentConfiguration;
        this.agentStatus = agentStatus;
        this.transporter = transporter;
        this.rulesFile = rulesFile;
        this.nodeFingerprint = nodeFingerprint;
    }
    
    /**
     * Sends current Agent state to the MC and updates agent internal state based on the response from MC.
     * @param eventsBufferUsage current usage of the events buffer, reported to the MC
     * @throws IOException
     */
    public void checkNodeStatus(NodeCredentials nodeCredentials, NodeStatusRequestMessageFormat messageFormat, EventBufferUsage eventsBufferUsage)
            throws IOException {
        
        // The response is applied to the agent status before the configuration. If the request
        // throws IOException, neither is updated.
        NodeStatusResponseMessage nodeStatusResponseMessage = requestNodeStatus(nodeCredentials, messageFormat, eventsBufferUsage);
        AgentStatus.updateStatus(agentStatus, nodeStatusResponseMessage);
        AgentConfiguration.updateConfiguration(agentConfiguration, nodeStatusResponseMessage);
    }
    
    /**
     * Creates node status request and sends it to the MC.
     * @param eventsBufferUsage current usage of the events buffer, reported to the MC
     * @return the node status response from the MC
     * @throws IOException
     */
    private NodeStatusResponseMessage requestNodeStatus(NodeCredentials nodeCredentials,
                NodeStatusRequestMessageFormat messageFormat, EventBufferUsage eventsBufferUsage)
                throws IOException {
        
        NodeStatusRequestMessage requestMessage = createNodeStatusRequestMessage(messageFormat, eventsBufferUsage);
        // nodeCredentials supplies both the credentials and the node id passed alongside them.
        NodeStatusResponseMessage statusResponse = transporter.requestNodeStatus(nodeCredentials,
                agentConfiguration.getControllerApi(), nodeCredentials.getId(), requestMessage);
        logger.debug("NodeStatusSynchronizer.requestNodeStatus() status=" + statusResponse);
        return statusResponse;
    }
    
    /**
     * Sets agent internal status notes in the request.
     * @param messageFormat target format to generate {@link NodeStatusRequestMessage} for.
     * @param eventsBufferUsage current usage of the events buffer
     * @return node status request message ready to send to MC
     */
    private NodeStatusRequestMessage createNodeStatusRequestMessage (
                NodeStatusRequestMessageFormat messageFormat, EventBufferUsage eventsBufferUsage)
            throws IOException {
        
        NodeStatusRequestMessage request = NodeStatusRequestMessage.create(
                agentConfiguration.getControllerApi(),
                messageFormat,
                agentConfiguration.getProduct(),
                agentConfiguration.getArmrInfo(),
                agentConfiguration.getValvirelVersion(),
                agentConfiguration.getApplicationFingerprint(),
                nodeFingerprint,
                eventsBufferUsage,
                agentStatus.getLastEventWriteStatus());
        
        // When the file exists its MD5 is sent, so the controller can compare it with its own
        // rules. A missing file leaves the field unset.
        if (rulesFile.exists()) {
            // if not, then the currently applied set of rules is "no rules"
            request.setJvcRulesMd5(ChecksumUtils.calculateMd5Checksum(logger, rulesFile));
        }
        
        setApiDiscovery(request);
        
        logger.debug("NodeStatusSynchronizer.createNodeStatusRequestMessage() = " + request);
        
        return request;
    }

    private void setApiDiscovery(NodeStatusRequestMessage request) {
        // Discovery status is reported only when discovery is enabled and a status object was
        // given to AgentStatus.make. Otherwise the request carries no discovery fields.
        if (!agentConfiguration.shouldDiscoverApplicationAPIs()) {
            return;
        }
        ApiDiscoveryAndDeliveryStatus apiDiscoveryAndDeliveryStatus = agentStatus.getApiDiscoveryAndDeliveryStatus();
        if (apiDiscoveryAndDeliveryStatus == null){
            return;
        }
        
        // Maps the local discovery and delivery stage to the string sent in the request. Delivery
        // in progress implies discovery is complete. Only SUCCESS also sends a timestamp, and a
        // stage not listed here leaves the status unset.
        switch(apiDiscoveryAndDeliveryStatus.getDiscoveryStatus()){
        case NOT_STARTED:
            request.setApiDiscoveryStatus("ACTIVATED");
            break;
        case DISCOVERY_FAILED:
            request.setApiDiscoveryStatus("DISCOVERY_FAILED");
            break;
        case DELIVERY_IN_PROGRESS:
            request.setApiDiscoveryStatus("DISCOVERY_COMPLETE");
            break;
        case DELIVERY_FAILED:
            request.setApiDiscoveryStatus("SENDING_FAILED");
            break;
        case SUCCESS:
            request.setApiDiscoveryStatus("SENDING_COMPLETE");
            request.setApiDiscoveryTimestamp(apiDiscoveryAndDeliveryStatus.getDiscoveryTimestamp());
            break;
        }
    }
}
