package valvirel.core.tainting;

import sun.misc.Unsafe;
import valvirel.core.utils.UnsafeUtils;

/**
 * No-metadata stores keep a builder's taint index (into TaintCache) in the trailing elements of its value array.
 * Before an append/insert this grows the value array itself, so that the JDK never grows it (which would lose the
 * index) nor writes characters over the index.
 */
abstract class EnsureCapacityCaller {

    static final Unsafe UNSAFE = UnsafeUtils.UNSAFE;

    final long valueOffset;
    final long countOffset;
    final long coderOffset;

    EnsureCapacityCaller(long valueOffset, long countOffset, long coderOffset) {
        this.valueOffset = valueOffset;
        this.countOffset = countOffset;
        this.coderOffset = coderOffset;
    }

    /** Number of array elements that hold the taint index. */
    abstract int slotLength();

    /** Array elements per character for the builder's current coder. */
    abstract int elementsPerChar(Object builder);

    abstract int length(Object value);

    /** A longer copy of value whose trailing elements hold the index that the old one held. */
    abstract Object grow(Object value, int newLength);

    abstract int getTaintIndex(Object value);

    abstract void setTaintIndex(Object value, int index);

    final void ensureCapacity(CharSequence s, Object builder) {
        ensure(builder, s == null ? 4 : s.length());
    }

    final void ensureCapacity(CharSequence s, int start, int end, Object builder) {
        ensure(builder, end - start);
    }

    final void ensureCapacity(char[] chars, Object builder) {
        ensure(builder, chars.length);
    }

    final void ensureCapacity(char[] chars, int offset, int length, Object builder) {
        ensure(builder, length);
    }

    final void ensureCapacity(boolean b, Object builder) {
        ensure(builder, 5);
    }

    final void ensureCapacity(char c, Object builder) {
        ensure(builder, 2);
    }

    final void ensureCapacity(int i, Object builder) {
        ensure(builder, 11);
    }

    final void ensureCapacity(long l, Object builder) {
        ensure(builder, 20);
    }

    final void ensureCapacity(float f, Object builder) {
        ensure(builder, 16);
    }

    final void ensureCapacity(double d, Object builder) {
        ensure(builder, 25);
    }

    final Object getValue(Object builder) {
        return UNSAFE.getObject(builder, valueOffset);
    }

    final void ensure(Object builder, int addedChars) {
        final int perChar = elementsPerChar(builder);
        final int used = UNSAFE.getInt(builder, countOffset) * perChar;
        final Object value = getValue(builder);
        final int length = length(value);
        final int needed = used + addedChars * perChar + slotLength();
        if (needed > length) {
            final Object newValue = grow(value, Math.max(needed, 2 * length + slotLength()));
            UNSAFE.putObject(builder, valueOffset, newValue);
            if (TaintDebugger.TEST_TAINTING) {
                testExpansion(value, newValue);
            }
        }
    }

    abstract void testExpansion(Object oldValue, Object newValue);
}
