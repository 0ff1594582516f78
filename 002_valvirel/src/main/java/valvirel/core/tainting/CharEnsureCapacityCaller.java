package valvirel.core.tainting;

import java.util.Arrays;

/** JDK 8 builders: char[] value; the taint index is in the last 2 chars. */
final class CharEnsureCapacityCaller extends EnsureCapacityCaller {

    CharEnsureCapacityCaller(long valueOffset, long countOffset, long coderOffset) {
        super(valueOffset, countOffset, coderOffset);
    }

    @Override
    int slotLength() {
        return 2;
    }

    @Override
    int elementsPerChar(Object builder) {
        return 1;
    }

    @Override
    int length(Object value) {
        return ((char[]) value).length;
    }

    @Override
    Object grow(Object value, int newLength) {
        final char[] old = (char[]) value;
        final char[] grown = Arrays.copyOf(old, newLength);
        if (old.length >= 2) {
            System.arraycopy(old, old.length - 2, grown, newLength - 2, 2);
        }
        return grown;
    }

    @Override
    int getTaintIndex(Object value) {
        final char[] v = (char[]) value;
        final int n = v.length;
        return n < 2 ? -1 : v[n - 2] << 16 | v[n - 1];
    }

    @Override
    void setTaintIndex(Object value, int index) {
        final char[] v = (char[]) value;
        v[v.length - 2] = (char) (index >>> 16);
        v[v.length - 1] = (char) index;
    }

    @Override
    void testExpansion(Object oldValue, Object newValue) {
        TaintDebugger.testExpansion((char[]) oldValue, (char[]) newValue);
    }
}
