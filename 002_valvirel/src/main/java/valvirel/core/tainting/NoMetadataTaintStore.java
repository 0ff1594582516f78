package valvirel.core.tainting;

import valvirel.core.utils.StringInternals;
import valvirel.core.utils.UnsafeUtils;

/**
 * Keeps an index into TaintCache inside the objects themselves: in String.hash (the original hash is kept in the
 * cache entry) and in the trailing elements of a builder's value array. TaintCache checks the owner's identity, so
 * an overwritten or stale index reads as untainted. Plain byte[]/char[] have no room and are not tracked.
 */
abstract class NoMetadataTaintStore extends UntrackedArraysTaintStore {

    private final EnsureCapacityCaller builderCaller;
    private final EnsureCapacityCaller bufferCaller;

    NoMetadataTaintStore(EnsureCapacityCaller builderCaller, EnsureCapacityCaller bufferCaller) {
        this.builderCaller = builderCaller;
        this.bufferCaller = bufferCaller;
    }

    @Override
    boolean isStoreUsingObjectHeaderTracing() {
        return false;
    }

    @Override
    boolean isStringHashcodeTainted() {
        return true;
    }

    @Override
    boolean isUsingCapacityExpansion() {
        return true;
    }

    private static TaintCache getEntry(String string) {
        return TaintCache.get(string, UnsafeUtils.getInt(string, StringInternals.STRING_HASH_OFFSET));
    }

    private static TaintData[] getData(TaintCache entry) {
        return entry == null ? null : entry.metadata;
    }

    private static TaintData[] getData(EnsureCapacityCaller caller, Object builder) {
        return getData(TaintCache.get(builder, caller.getTaintIndex(caller.getValue(builder))));
    }

    private static void setData(EnsureCapacityCaller caller, Object builder, TaintData[] taintData) {
        TaintCache entry = TaintCache.get(builder, caller.getTaintIndex(caller.getValue(builder)));
        if (entry != null) {
            entry.clear();
        }
        if (taintData != null) {
            caller.ensure(builder, 0);
            caller.setTaintIndex(caller.getValue(builder), TaintCache.add(builder, taintData));
        }
    }

    @Override
    boolean isTainted(String string) {
        return getData(getEntry(string)) != null;
    }

    @Override
    boolean isTainted(StringBuilder string) {
        return getData(builderCaller, string) != null;
    }

    @Override
    boolean isTainted(StringBuffer string) {
        return getData(bufferCaller, string) != null;
    }

    // sanitise: whether a string whose hash is already computed may be tainted
    @Override
    void setTaintData(String string, TaintData[] taintData, boolean sanitise) {
        TaintCache entry = getEntry(string);
        int hashCode = entry != null ? entry.getHashCode() : UnsafeUtils.getInt(string, StringInternals.STRING_HASH_OFFSET);
        if (entry != null) {
            entry.clear();
        }
        if (taintData != null && (hashCode == 0 || sanitise)) {
            int index = hashCode == 0 ? TaintCache.add(string, taintData) : TaintCache.addWithHashCode(string, taintData, hashCode);
            UnsafeUtils.UNSAFE.putInt(string, StringInternals.STRING_HASH_OFFSET, index);
        } else {
            UnsafeUtils.UNSAFE.putInt(string, StringInternals.STRING_HASH_OFFSET, hashCode);
        }
    }

    @Override
    void setTaintData(StringBuilder string, TaintData[] taintData) {
        setData(builderCaller, string, taintData);
    }

    @Override
    void setTaintData(StringBuffer string, TaintData[] taintData) {
        setData(bufferCaller, string, taintData);
    }

    @Override
    TaintData[] getTaintData(String string) {
        return getData(getEntry(string));
    }

    @Override
    TaintData[] getTaintData(StringBuilder string) {
        return getData(builderCaller, string);
    }

    @Override
    TaintData[] getTaintData(StringBuffer string) {
        return getData(bufferCaller, string);
    }

    // the real hash of a string whose hash field may hold a taint index
    @Override
    int hashCode(String string, int storedHashCode) {
        TaintCache entry = TaintCache.get(string, storedHashCode);
        if (getData(entry) == null) {
            return storedHashCode;
        }
        return entry.getHashCode() != 0 ? entry.getHashCode() : HashcodeHelper.computeHashCode(string);
    }
}
