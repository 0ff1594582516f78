package valvirel.core.tainting;

import java.util.Arrays;

/** JDK 9+ builders: byte[] value with a coder; the taint index is in the last 4 bytes. */
final class ByteEnsureCapacityCaller extends EnsureCapacityCaller {

    ByteEnsureCapacityCaller(long valueOffset, long countOffset, long coderOffset) {
        super(valueOffset, countOffset, coderOffset);
    }

    @Override
    int slotLength() {
        return 4;
    }

    @Override
    int elementsPerChar(Object builder) {
        return UNSAFE.getByte(builder, coderOffset) + 1;
    }

    @Override
    int length(Object value) {
        return ((byte[]) value).length;
    }

    @Override
    Object grow(Object value, int newLength) {
        final byte[] old = (byte[]) value;
        final byte[] grown = Arrays.copyOf(old, newLength);
        if (old.length >= 4) {
            System.arraycopy(old, old.length - 4, grown, newLength - 4, 4);
        }
        return grown;
    }

    @Override
    int getTaintIndex(Object value) {
        final byte[] v = (byte[]) value;
        final int n = v.length;
        return n < 4 ? -1 : (v[n - 4] & 0xFF) << 24 | (v[n - 3] & 0xFF) << 16 | (v[n - 2] & 0xFF) << 8 | (v[n - 1] & 0xFF);
    }

    @Override
    void setTaintIndex(Object value, int index) {
        final byte[] v = (byte[]) value;
        final int n = v.length;
        v[n - 4] = (byte) (index >>> 24);
        v[n - 3] = (byte) (index >>> 16);
        v[n - 2] = (byte) (index >>> 8);
        v[n - 1] = (byte) index;
    }

    @Override
    void testExpansion(Object oldValue, Object newValue) {
        TaintDebugger.testExpansion((byte[]) oldValue, (byte[]) newValue);
    }
}
