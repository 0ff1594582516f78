/*
 * Holds a node's registration state as seen from controller replies and tells registered listeners
 * each time the state actually changes. Responses move the state through received() or the error
 * callbacks, and the query methods read it without taking the lock.
 */
package obnonex.controller.status;

import java.util.concurrent.CopyOnWriteArrayList;

import obnonex.controller.messages.ControllerNodeStatus;
import obnonex.safezone.Logger;

public class InternalNodeStatus {
    
    private final Logger logger;

    public interface ChangeListener {
        public void onStatusChanged(InternalNodeStatus status);
    }

    /**
     * The state set used by the query methods; UNKNOWN is the starting state and the fallback for
     * unmapped controller states.
     */
    private static enum InternalStatus {
        UNKNOWN,
        UNAUTHORIZED,
        NEEDS_REGISTRATION,
        REGISTERED,
        NEEDS_RULES_UPDATE,
        ALL_OK,
        DELETED;
    }
    
    /**
     * Volatile so the unsynchronized query methods see the latest value written under the lock in
     * setInternalState().
     */
    private volatile InternalStatus internalState = InternalStatus.UNKNOWN;
    /**
     * Copy-on-write, so a listener can be added while a notification loop is running without
     * breaking that loop.
     */
    private final CopyOnWriteArrayList<ChangeListener> listeners = new CopyOnWriteArrayList<ChangeListener>();
    
    public InternalNodeStatus(Logger logger) {
        this.logger = logger;
    }
    
    public void addChangeListener(ChangeListener listener){
        listeners.add(listener);
    }
    
    /**
     * Synchronized so each change and its notifications happen as one step. Setting the current
     * state again notifies no one. Listeners run on the calling thread while the lock is held and
     * get this object, so they can read the new state through the query methods.
     */
    private synchronized void setInternalState(InternalStatus newState) {
        if (newState == internalState) {
            return; // no change, nothing to do
        } else {
            internalState = newState;
        }

        // state has changed; notify listeners
        for (ChangeListener listener : listeners) {
            listener.onStatusChanged(this);
        }
    }

    public void onSuccessfulRegistration() {
        setInternalState(InternalStatus.REGISTERED);
    }

    // state transitions based on responses and errors from status requests

    public void onNodeStatusResponseNotFound() {
        setInternalState(InternalStatus.NEEDS_REGISTRATION);
    }
    
    public void onNodeStatusResponseUnAuthorized() {
        setInternalState(InternalStatus.UNAUTHORIZED);
    }
    
    public void onNodeStatusResponseForbidden() {
        setInternalState(InternalStatus.DELETED);
    }

    // state transitions based on status response from controller
    public void received(ControllerNodeStatus mcNodeState) {

        logger.debug("received() internalState : " + internalState);
        logger.debug("received() mcNodeState : " + mcNodeState);

        // NOT_ACKNOWLEDGED and UNASSIGNED both map to REGISTERED, so they look the same to
        // callers. Any state not listed falls back to UNKNOWN. A null mcNodeState throws
        // NullPointerException at the switch.
        switch (mcNodeState) {
        case UNKNOWN_STATUS:
            setInternalState(InternalStatus.UNKNOWN);
            break;
        case NOT_ACKNOWLEDGED:
            setInternalState(InternalStatus.REGISTERED);
            break;
        case UNASSIGNED:
            setInternalState(InternalStatus.REGISTERED);
            break;
        case RULES_UPDATE_PENDING:
            setInternalState(InternalStatus.NEEDS_RULES_UPDATE);
            break;
        case RULES_IN_SYNC:
            setInternalState(InternalStatus.ALL_OK);
            break;
        default:
            setInternalState(InternalStatus.UNKNOWN);
        }
    }

    // decision logic based on current state
    
    public boolean isUnAuthorized() {
        logger.debug("isUnAuthorized() internalState : " + internalState);
        return internalState.equals(InternalStatus.UNAUTHORIZED);
    }
    
    public boolean isRegistrationRequired() {
        logger.debug("isRegisterationRequired() internalState : " + internalState);
        return internalState.equals(InternalStatus.NEEDS_REGISTRATION);
    }
    
    /**
     * True in NEEDS_RULES_UPDATE and in ALL_OK, so a node waiting for new rules still counts as
     * assigned.
     */
    public boolean isNodeAssignedToApplication() {
        logger.debug("isNodeAssignedToApplication() internalState : " + internalState);
        return internalState.equals(InternalStatus.NEEDS_RULES_UPDATE)
                || internalState.equals(InternalStatus.ALL_OK);
    }
    
    public boolean isConfigurationRefreshRequired () {
        logger.debug("isConfigurationRefreshRequired() internalState : " + internalState);
        return internalState.equals(InternalStatus.NEEDS_RULES_UPDATE);
    }

    public boolean isNodeDeleted() {
        logger.debug("isNodeDeleted() internalState : " + internalState);
        return internalState.equals(InternalStatus.DELETED);
    }
}
