package obnonex.controller.messages;

public enum NodeStatusRequestMessageFormat {
    MINIMAL,
    WITH_NODE_FINGERPRINT,
    WITH_CONTAINER_FINGERPRINT
}
