package obnonex.controller.messages;

/**
 * Outcome of the last attempt to send security events, reported in the node status.
 */
public enum EventWriteStatus {
    NONE,
    OK,
    FAILED
}
