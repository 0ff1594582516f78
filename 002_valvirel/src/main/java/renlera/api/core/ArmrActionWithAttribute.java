package renlera.api.core;

import renlera.api.ArmrObject;
import renlera.api.ArmrString;

public final class ArmrActionWithAttribute extends ArmrAction {
    private final ArmrActionAttribute attribute;

    public ArmrActionWithAttribute(ArmrActionType actionType, ArmrString logMessage, ArmrObject severity,
                                   ArmrObject stacktrace, ArmrActionAttribute attribute) {
        super(actionType, logMessage, severity, stacktrace);
        this.attribute = attribute;
    }

    public ArmrActionAttribute getAttribute() {
        return attribute;
    }
}
