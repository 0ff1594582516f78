package renlera.api;

import renlera.api.core.ArmrObjectIterator;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class ArmrList extends ArmrObject {
    public static final ArmrList EMPTY = new ArmrList(Collections.<ArmrObject>emptyList());

    private final List<ArmrObject> elements;

    public ArmrList(List<ArmrObject> elements) {
        this.elements = Collections.unmodifiableList(elements);
    }

    public ArmrList(ArmrObject... elements) {
        this(Arrays.asList(elements.clone()));
    }

    public ArmrBoolean contains(ArmrObject element) {
        return ArmrBoolean.valueOf(elements.contains(element));
    }

    public ArmrObjectIterator getObjectIterator() {
        return new ArmrObjectIterator(elements.iterator());
    }

    public ArmrObject get(int index) {
        return elements.get(index);
    }

    public int size() {
        return elements.size();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ArmrList && elements.equals(((ArmrList) other).elements);
    }

    @Override
    public int hashCode() {
        return elements.hashCode();
    }

    @Override
    public String toString() {
        return elements.toString();
    }
}
