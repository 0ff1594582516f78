package renlera.api;

/**
 * An unquoted word of the rule text: keyword, number, version or name.
 */
public final class ArmrConstant extends ArmrObject {
    private final String value;

    public ArmrConstant(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ArmrConstant && value.equals(((ArmrConstant) other).value);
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
