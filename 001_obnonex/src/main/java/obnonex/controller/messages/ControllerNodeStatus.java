package obnonex.controller.messages;

public enum ControllerNodeStatus {
    UNKNOWN_STATUS,
    NOT_ACKNOWLEDGED,
    UNASSIGNED,
    RULES_UPDATE_PENDING,
    RULES_IN_SYNC;

    public static ControllerNodeStatus valueOfOrDefault(String status) {
        for (ControllerNodeStatus value : values()) {
            if (value.name().equals(status)) {
                return value;
            }
        }
        return UNKNOWN_STATUS;
    }
}
