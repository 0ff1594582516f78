package renlera.api;

/**
 * A quoted string of the rule text.
 */
public final class ArmrString extends ArmrObject {
    public static final ArmrString EMPTY = new ArmrString("");

    private final String value;

    public ArmrString(String value) {
        this.value = value;
    }

    public ArmrBoolean isEmpty() {
        return ArmrBoolean.valueOf(value.isEmpty());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ArmrString && value.equals(((ArmrString) other).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
