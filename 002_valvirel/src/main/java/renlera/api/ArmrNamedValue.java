package renlera.api;

/**
 * A "name: value" pair of the rule text.
 */
public final class ArmrNamedValue extends ArmrObject {
    private final ArmrConstant name;
    private final ArmrObject value;

    public ArmrNamedValue(ArmrConstant name, ArmrObject value) {
        this.name = name;
        this.value = value;
    }

    public ArmrConstant getName() {
        return name;
    }

    public ArmrObject getArmrObject() {
        return value;
    }

    @Override
    public String toString() {
        return name + ": " + value;
    }
}
