package renlera.api.constants;

import renlera.api.ArmrConstant;

public final class ArmrHttpConstants {
    public static final ArmrConstant EXCLUDE_KEY = new ArmrConstant("exclude");
    public static final ArmrConstant HOSTS_KEY = new ArmrConstant("hosts");

    private ArmrHttpConstants() {}
}
