package renlera.api.core;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrMap;

/**
 * metadata(key: value, ..., loggable: [key, ...]): the loggable entries are copied into the rule's CEF events.
 */
public final class ArmrMetadata {
    public static final ArmrMetadata EMPTY = new ArmrMetadata(ArmrMap.EMPTY, ArmrList.EMPTY);

    private final ArmrMap entries;
    private final ArmrList loggable;

    public ArmrMetadata(ArmrMap entries, ArmrList loggable) {
        this.entries = entries;
        this.loggable = loggable;
    }

    public ArmrObjectIterator getObjectIterator() {
        return entries.getObjectIterator();
    }

    public ArmrBoolean isLoggable(ArmrConstant name) {
        return loggable.contains(name);
    }
}
