package renlera.java.parser;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrMap;
import renlera.api.ArmrNamedValue;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.core.ArmrObjectIterator;
import renlera.java.ArmrPrimitives;
import renlera.java.InvalidArmrSyntaxError;

import java.util.Arrays;
import java.util.List;

/**
 * One statement of a rule: name(value, ..., key: value, ...) with an optional code block.
 */
public final class ArmrDeclaration {
    private final String name;
    private final int line;
    private final List<ArmrObject> values;
    private final ArmrMap namedValues;
    private final ArmrString block;
    private final String filePath;

    ArmrDeclaration(String name, int line, List<ArmrObject> values, ArmrMap namedValues, ArmrString block, String filePath) {
        this.name = name;
        this.line = line;
        this.values = values;
        this.namedValues = namedValues;
        this.block = block;
        this.filePath = filePath;
    }

    public String getName() {
        return name;
    }

    public ArmrList getValues() {
        return new ArmrList(values);
    }

    public ArmrMap getNamedValues() {
        return namedValues;
    }

    public ArmrString getBlock() {
        return block;
    }

    public InvalidArmrSyntaxError error(String message) {
        return new InvalidArmrSyntaxError(filePath, line, message);
    }

    // the positional values: at least min words, each one of the allowed ones (any word when none given)
    public ArmrList keywords(int min, String... allowed) {
        if (values.size() < min) {
            throw error(name + "(...) needs a value");
        }
        for (ArmrObject value : values) {
            if (!(value instanceof ArmrConstant) || (allowed.length > 0 && !Arrays.asList(allowed).contains(value.toString()))) {
                throw error("invalid value '" + value + "' in " + name + "(...)"
                        + (allowed.length > 0 ? ", expected one of: " + String.join(", ", allowed) : ""));
            }
        }
        return getValues();
    }

    public void noValues() {
        if (!values.isEmpty()) {
            throw error(name + "(...) takes only key: value pairs");
        }
    }

    // the positional values: at least one, each a quoted string
    public ArmrList strings() {
        if (values.isEmpty()) {
            throw error(name + "(...) needs at least one quoted value");
        }
        for (ArmrObject value : values) {
            if (!(value instanceof ArmrString)) {
                throw error("expected a quoted string in " + name + "(...), found " + value);
            }
        }
        return getValues();
    }

    // a named value written as one value or as a [list], always as a list
    public ArmrList namedList(String key) {
        ArmrObject value = namedValues.get(key);
        if (value == null) {
            return ArmrList.EMPTY;
        }
        return value instanceof ArmrList ? (ArmrList) value : ArmrPrimitives.newArmrList(value);
    }

    // rejects named values other than the given ones
    public void allowNames(String... names) {
        ArmrObjectIterator entries = namedValues.getObjectIterator();
        while (ArmrPrimitives.toJavaBoolean(entries.hasNext())) {
            String key = ((ArmrNamedValue) entries.next()).getName().toString();
            if (!Arrays.asList(names).contains(key)) {
                throw error("unknown option '" + key + "' in " + name + "(...)");
            }
        }
    }
}
