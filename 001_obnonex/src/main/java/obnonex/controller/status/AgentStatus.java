/*
 * Tracks an agent's status toward the controller: an InternalNodeStatus state machine, a flag that
 * stops two rule downloads from running at once, the API discovery and delivery status, and the
 * result of the last event write. Instances come only from make(), which builds a fresh
 * InternalNodeStatus for the given logger. updateStatus() turns a node status response into one
 * state change on that InternalNodeStatus.
 */
package obnonex.controller.status;

import java.util.concurrent.atomic.AtomicBoolean;

import obnonex.apip.ApiDiscoveryAndDeliveryStatus;
import obnonex.controller.messages.EventWriteStatus;
import obnonex.controller.messages.NodeStatusResponseMessage;
import obnonex.safezone.Logger;

public final class AgentStatus {
    
    private final InternalNodeStatus internalNodeStatus;
    /**
     * Starts false; tryBeginRuleDownload() and finishRuleDownload() change it atomically, so
     * threads need no other lock.
     */
    private final AtomicBoolean isRulesDownloadInProgress = new AtomicBoolean(false);
    private final ApiDiscoveryAndDeliveryStatus apiDiscoveryAndDeliveryStatus;
    /**
     * Volatile so a status written by one thread is seen by the thread that reads it later,
     * without locking.
     */
    private volatile EventWriteStatus lastEventWriteStatus = EventWriteStatus.NONE;
    
    private AgentStatus(InternalNodeStatus internalNodeStatus, ApiDiscoveryAndDeliveryStatus apiDiscoveryAndDeliveryStatus) {
        this.internalNodeStatus = internalNodeStatus;
        this.apiDiscoveryAndDeliveryStatus = apiDiscoveryAndDeliveryStatus;
    }
    
    public InternalNodeStatus getInternalNodeStatus() {
        return internalNodeStatus;
    }
    
    /**
     * getAndSet returns the old value, so only the caller that moves the flag from false to true
     * gets true; every other caller gets false until finishRuleDownload() runs.
     */
    public boolean tryBeginRuleDownload() {
        return !isRulesDownloadInProgress.getAndSet(true);
    }

    public void finishRuleDownload() {
        isRulesDownloadInProgress.set(false);
    }
    
    public ApiDiscoveryAndDeliveryStatus getApiDiscoveryAndDeliveryStatus() {
        return apiDiscoveryAndDeliveryStatus;
    }

    public EventWriteStatus getLastEventWriteStatus() {
        return lastEventWriteStatus;
    }

    public void setEventWriteStatus(EventWriteStatus newStatus) {
        this.lastEventWriteStatus = newStatus;
    }
    
    /**
     * The apiDiscoveryAndDeliveryStatus argument may be null; the status synchronizer checks for
     * null before reading it.
     */
    public static AgentStatus make(Logger logger, ApiDiscoveryAndDeliveryStatus apiDiscoveryAndDeliveryStatus){
        return new AgentStatus(new InternalNodeStatus(logger), apiDiscoveryAndDeliveryStatus);
    }
    
    /**
     * Updates the agent internal status based on the contents of a {@link NodeStatusResponseMessage}.
     * @param status The AgentStatus to update
     * @param nodeStatusResponseMessage The most recently received {@link NodeStatusResponseMessage} from the portal.
     */
    public static void updateStatus(AgentStatus status, NodeStatusResponseMessage nodeStatusResponseMessage) {

        // The checks run in order and at most one fires, so a response flagged as not found is
        // treated that way even if it also carries other flags; the node status is read only when
        // no error flag is set.
        if (nodeStatusResponseMessage.isNotFound()) {
            status.internalNodeStatus.onNodeStatusResponseNotFound();
        } else if (nodeStatusResponseMessage.isUnAuthorized()) {
            status.internalNodeStatus.onNodeStatusResponseUnAuthorized();
        } else if (nodeStatusResponseMessage.isForbidden()) {
            status.internalNodeStatus.onNodeStatusResponseForbidden();
        } else {
            status.internalNodeStatus.received(nodeStatusResponseMessage.getNodeStatus());
        }
    }
}
