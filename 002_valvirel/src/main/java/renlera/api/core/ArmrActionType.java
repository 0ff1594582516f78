package renlera.api.core;

import renlera.api.ArmrConstant;

public enum ArmrActionType {
    PROTECT, DETECT, ALLOW;

    public ArmrConstant getName() {
        return new ArmrConstant(name().toLowerCase());
    }
}
