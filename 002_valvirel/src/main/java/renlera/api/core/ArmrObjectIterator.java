package renlera.api.core;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrObject;

import java.util.Iterator;

public final class ArmrObjectIterator {
    private final Iterator<? extends ArmrObject> iterator;

    public ArmrObjectIterator(Iterator<? extends ArmrObject> iterator) {
        this.iterator = iterator;
    }

    public ArmrBoolean hasNext() {
        return ArmrBoolean.valueOf(iterator.hasNext());
    }

    public ArmrObject next() {
        return iterator.next();
    }
}
