package renlera.api;

import renlera.api.core.ArmrObjectIterator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The "name: value" arguments of a declaration, in the order written.
 */
public final class ArmrMap extends ArmrObject {
    public static final ArmrMap EMPTY = new ArmrMap(Collections.<ArmrNamedValue>emptyList());

    private final List<ArmrNamedValue> entries;

    public ArmrMap(List<ArmrNamedValue> entries) {
        this.entries = Collections.unmodifiableList(new ArrayList<>(entries));
    }

    public ArmrObject get(String name) {
        for (ArmrNamedValue entry : entries) {
            if (entry.getName().toString().equals(name)) {
                return entry.getArmrObject();
            }
        }
        return null;
    }

    public ArmrObjectIterator getObjectIterator() {
        return new ArmrObjectIterator(entries.iterator());
    }

    @Override
    public String toString() {
        return entries.toString();
    }
}
