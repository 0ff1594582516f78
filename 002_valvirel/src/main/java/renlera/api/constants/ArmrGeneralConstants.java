package renlera.api.constants;

import renlera.api.ArmrConstant;

public final class ArmrGeneralConstants {
    public static final ArmrConstant ANY_KEY = new ArmrConstant("any");

    private ArmrGeneralConstants() {}
}
