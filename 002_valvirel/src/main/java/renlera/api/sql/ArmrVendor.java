package renlera.api.sql;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;

/**
 * vendor(mysql, options: [ansi-quotes, ...]); "any" lets the agent detect the database.
 */
public final class ArmrVendor {
    private final ArmrConstant name;
    private final ArmrList options;

    public ArmrVendor(ArmrConstant name, ArmrList options) {
        this.name = name;
        this.options = options;
    }

    public ArmrConstant getName() {
        return name;
    }

    public ArmrList getOptions() {
        return options;
    }

    @Override
    public String toString() {
        return name.toString();
    }
}
