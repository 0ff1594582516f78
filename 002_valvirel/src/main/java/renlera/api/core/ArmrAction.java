package renlera.api.core;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;

/**
 * protect(...), detect(...) or allow(...) with message:, severity: and stacktrace:
 */
public class ArmrAction {
    private final ArmrActionType actionType;
    private final ArmrString logMessage;
    private final ArmrObject severity;
    private final ArmrObject stacktrace;

    public ArmrAction(ArmrActionType actionType, ArmrString logMessage, ArmrObject severity, ArmrObject stacktrace) {
        this.actionType = actionType;
        this.logMessage = logMessage;
        this.severity = severity;
        this.stacktrace = stacktrace;
    }

    public ArmrActionType getActionType() {
        return actionType;
    }

    public ArmrString getLogMessage() {
        return logMessage;
    }

    public ArmrObject getSeverity() {
        return severity;
    }

    public ArmrBoolean hasStacktrace() {
        return ArmrBoolean.valueOf(stacktrace != null);
    }

    public ArmrObject getStacktrace() {
        return stacktrace;
    }
}
