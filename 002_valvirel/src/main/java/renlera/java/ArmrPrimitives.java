package renlera.java;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;

public final class ArmrPrimitives {
    private ArmrPrimitives() {}

    public static ArmrList newArmrList(ArmrObject... elements) {
        return new ArmrList(elements);
    }

    public static ArmrConstant newArmrConstant(String value) {
        return new ArmrConstant(value);
    }

    public static boolean toJavaBoolean(ArmrBoolean value) {
        return value == ArmrBoolean.TRUE;
    }
}
