package renlera.api;

public final class ArmrBoolean extends ArmrObject {
    public static final ArmrBoolean TRUE = new ArmrBoolean(true);
    public static final ArmrBoolean FALSE = new ArmrBoolean(false);

    private final boolean value;

    private ArmrBoolean(boolean value) {
        this.value = value;
    }

    public static ArmrBoolean valueOf(boolean value) {
        return value ? TRUE : FALSE;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
