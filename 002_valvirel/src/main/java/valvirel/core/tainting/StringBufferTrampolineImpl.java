/*
 * Runs StringBuffer operations for instrumented code and keeps each buffer's per-character taint
 * array in line with its text. Most mutators follow the same order. They record the length first,
 * pre-grow through ENSURE_CAPACITY_CALLER when it is set, run the real StringBuffer call, and then
 * hand the old and new lengths, plus any source taint, to a post helper. Each helper asks
 * taintDataOps whether the array must change and, if so, stores the new array through
 * taintingService.updateTaintData. Reads such as toString and substring copy a slice of the
 * buffer's taint onto the returned string. Reverse swaps characters directly in the buffer's
 * internal storage so every character swap is paired with a swap of its taint entry.
 */
package valvirel.core.tainting;

import valvirel.core.tainting.data.TaintDataOperations;
import valvirel.core.trampolines.FastStringBufferTrampoline;
import valvirel.core.utils.StringInternals;

/**
 * Tainting implementation for string buffers
 */
public final class StringBufferTrampolineImpl extends FastStringBufferTrampoline {
    /**
     * Chosen once in the static block below. It stays null when TaintStore uses object-header
     * tracing. Every call site checks for null first, so a null value simply skips the pre-step
     * before the buffer operation.
     */
    private static final EnsureCapacityCaller ENSURE_CAPACITY_CALLER;

    /**
     * Reads and stores the taint arrays attached to buffers, strings and char arrays, and is
     * consulted both before and after each mutation.
     */
    private final TaintingService taintingService;
    /**
     * Decides whether a taint array needs changing after an operation (the requiresX methods) and
     * builds the replacement array (the matching X methods).
     */
    private final TaintDataOperations taintDataOps;

    public StringBufferTrampolineImpl(TaintingService taintingService, TaintDataOperations taintDataOps) {
        this.taintingService = taintingService;
        this.taintDataOps = taintDataOps;

        // When the implementation returned by getImpl() is the test variant, this new instance is
        // handed to its test method during construction.
        if (getImpl() instanceof TestStringBufferTrampolineImpl) {
            ((TestStringBufferTrampolineImpl) getImpl()).test(this);
        }
    }
    static {
        EnsureCapacityCaller caller;
        // With object-header tracing no capacity pre-step is used, so the field is left null.
        if (TaintStore.isUsingObjectHeaderTracing()) {
            caller = null;
        } else {
            // A char-coded layout gets 0L in the slot where the byte variant receives the coder
            // offset. The byte variant also needs the coder offset to know how its bytes encode
            // characters.
            if (StringInternals.CHAR_CODED_STRING) {
                caller = new CharEnsureCapacityCaller(
                        StringInternals.STRING_BUFFER_VALUE_OFFSET,
                        StringInternals.STRING_BUFFER_COUNT_OFFSET,
                        0L
                );
            } else {
                caller = new ByteEnsureCapacityCaller(
                        StringInternals.STRING_BUFFER_VALUE_OFFSET,
                        StringInternals.STRING_BUFFER_COUNT_OFFSET,
                        StringInternals.STRING_BUFFER_CODER_OFFSET
                );
            }
        }
        ENSURE_CAPACITY_CALLER = caller;
    }

    @Override
    protected StringBuffer append_StringImpl(StringBuffer buffer, String piece) {
        // The length is captured before the append because the post helper uses the old and new
        // lengths to find where the added characters start and how many there are.
        int oldLength = buffer.length();

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(piece, buffer);
        }
        buffer.append(piece);

        // The whole piece is copied, so its taint array is read from index 0.
        postAppend(buffer, oldLength, taintingService.getTaintData(piece), 0);
        return buffer;
    }

    @Override
    protected StringBuffer append_StringBufferImpl(StringBuffer buffer, StringBuffer piece) {
        int oldLength = buffer.length();

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(piece, buffer);
        }
        buffer.append(piece);

        postAppend(buffer, oldLength, taintingService.getTaintData(piece), 0);
        return buffer;
    }

    @Override
    protected StringBuffer append_CharSequenceImpl(StringBuffer buffer, CharSequence piece) {
        int oldLength = buffer.length();

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(piece, buffer);
        }
        buffer.append(piece);

        // The taint of an arbitrary CharSequence is not looked up. postGrowAtEnd only accounts for
        // the added length, without any source taint.
        postGrowAtEnd(buffer, oldLength);
        return buffer;
    }

    @Override
    protected StringBuffer append_StringBuilderImpl(StringBuffer buffer, StringBuilder piece) {
        int oldLength = buffer.length();

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(piece, buffer);
        }
        buffer.append(piece);

        postAppend(buffer, oldLength, taintingService.getTaintData(piece), 0);
        return buffer;
    }

    @Override
    protected StringBuffer append_CharSequenceImpl(StringBuffer buffer, CharSequence piece, int fromStart, int fromEnd) {
        // The same pattern applies here: the length is taken first, the capacity pre-step uses
        // only the requested subrange, and the real append follows.
        int oldLength = buffer.length();

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(piece, fromStart, fromEnd, buffer);
        }
        buffer.append(piece, fromStart, fromEnd);

        postGrowAtEnd(buffer, oldLength);
        return buffer;
    }

    @Override
    protected StringBuffer append_StringImpl(StringBuffer buffer, String piece, int fromStart, int fromEnd) {
        int oldLength = buffer.length();

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(piece, fromStart, fromEnd, buffer);
        }
        buffer.append(piece, fromStart, fromEnd);

        // fromStart is passed so that the source taint is read from the same offset as the
        // characters. For example, append("abcdef", 2, 4) adds "cd", and its taint is taken from
        // the piece's entries 2 and 3.
        postAppend(buffer, oldLength, taintingService.getTaintData(piece), fromStart);
        return buffer;
    }

    @Override
    protected StringBuffer append_StringBuilderImpl(StringBuffer buffer, StringBuilder piece, int fromStart, int fromEnd) {
        int oldLength = buffer.length();

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(piece, fromStart, fromEnd, buffer);
        }
        buffer.append(piece, fromStart, fromEnd);

        postAppend(buffer, oldLength, taintingService.getTaintData(piece), fromStart);
        return buffer;
    }

    @Override
    protected StringBuffer append_StringBufferImpl(StringBuffer buffer, StringBuffer piece, int fromStart, int fromEnd) {
        int oldLength = buffer.length();

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(piece, fromStart, fromEnd, buffer);
        }
        buffer.append(piece, fromStart, fromEnd);

        postAppend(buffer, oldLength, taintingService.getTaintData(piece), fromStart);
        return buffer;
    }

    @Override
    protected StringBuffer append_charArrayImpl(StringBuffer buffer, char[] piece) {
        int oldLength = buffer.length();

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(piece, buffer);
        }
        buffer.append(piece);

        // For a char array, the piece's own taint array is fetched from the service and copied
        // from index 0.
        postAppend(buffer, oldLength, taintingService.getTaintData(piece), 0);
        return buffer;
    }

    @Override
    protected StringBuffer append_charArrayImpl(StringBuffer buffer, char[] piece, int fromStart, int fromLen) {
        int oldLength = buffer.length();

        if (ENSURE_CAPACITY_CALLER != null) {
            // For char arrays the last argument is a length, not an end index. fromStart 1 with
            // fromLen 3 copies piece[1..3].
            ENSURE_CAPACITY_CALLER.ensureCapacity(piece, fromStart, fromLen, buffer);
        }
        buffer.append(piece, fromStart, fromLen);

        // The source taint is read starting at fromStart, so it lines up with the copied chars.
        postAppend(buffer, oldLength, taintingService.getTaintData(piece), fromStart);
        return buffer;
    }

    @Override
    protected StringBuffer append_booleanImpl(StringBuffer buffer, boolean piece) {
        int oldLength = buffer.length();

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(piece, buffer);
        }
        buffer.append(piece);

        // Text produced from a primitive has no source taint, so only the growth at the end is
        // recorded.
        postGrowAtEnd(buffer, oldLength);
        return buffer;
    }

    @Override
    protected StringBuffer append_charImpl(StringBuffer buffer, char piece) {
        int oldLength = buffer.length();

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(piece, buffer);
        }
        buffer.append(piece);

        postGrowAtEnd(buffer, oldLength);
        return buffer;
    }

    @Override
    protected StringBuffer append_intImpl(StringBuffer buffer, int piece) {
        int oldLength = buffer.length();

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(piece, buffer);
        }
        buffer.append(piece);

        postGrowAtEnd(buffer, oldLength);
        return buffer;
    }

    @Override
    protected StringBuffer append_longImpl(StringBuffer buffer, long piece) {
        int oldLength = buffer.length();

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(piece, buffer);
        }
        buffer.append(piece);

        postGrowAtEnd(buffer, oldLength);
        return buffer;
    }

    @Override
    protected StringBuffer append_floatImpl(StringBuffer buffer, float piece) {
        int oldLength = buffer.length();

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(piece, buffer);
        }
        buffer.append(piece);

        postGrowAtEnd(buffer, oldLength);
        return buffer;
    }

    @Override
    protected StringBuffer append_doubleImpl(StringBuffer buffer, double piece) {
        int oldLength = buffer.length();

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(piece, buffer);
        }
        buffer.append(piece);

        postGrowAtEnd(buffer, oldLength);
        return buffer;
    }

    @Override
    protected StringBuffer appendCodePointImpl(StringBuffer buffer, int piece) {
        int oldLength = buffer.length();

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(piece, buffer);
        }
        // appendCodePoint adds one char, or two for a supplementary code point. Taking the
        // difference of the two lengths covers both cases without special handling.
        buffer.appendCodePoint(piece);

        postGrowAtEnd(buffer, oldLength);
        return buffer;
    }

    @Override
    protected StringBuffer deleteImpl(StringBuffer buffer, int deleteFrom, int deleteTo) {
        int oldLength = buffer.length();

        // There is no capacity pre-step here, because delete only shortens the buffer.
        buffer.delete(deleteFrom, deleteTo);

        // The removed count comes from the lengths, not from deleteTo. StringBuffer.delete clamps
        // an end past the length, so on a length-10 buffer delete(3, 50) removes 7 chars and
        // leaves a length of 3.
        postDelete(buffer, oldLength, deleteFrom);
        return buffer;
    }

    @Override
    protected StringBuffer deleteCharAtImpl(StringBuffer buffer, int deleteFrom) {
        int oldLength = buffer.length();

        // deleteCharAt removes exactly one char, so postDelete sees a drop of 1 from deleteFrom.
        buffer.deleteCharAt(deleteFrom);

        postDelete(buffer, oldLength, deleteFrom);
        return buffer;
    }

    @Override
    protected StringBuffer replace_StringImpl(StringBuffer buffer, int intoStart, int intoEnd, String piece) {
        // Both taint arrays are fetched before the mutation. The buffer's array is passed to
        // updateTaintData as the array being replaced.
        TaintData[] into = taintingService.getTaintData(buffer);
        TaintData[] from = taintingService.getTaintData(piece);
        int oldLength = buffer.length();

        if (ENSURE_CAPACITY_CALLER != null) {
            // Only the whole piece is given to the pre-step, even though the replaced range also
            // frees some room.
            ENSURE_CAPACITY_CALLER.ensureCapacity(piece, buffer);
        }
        buffer.replace(intoStart, intoEnd, piece);
        // The new length reflects both the removed range and the inserted text. A length-10 buffer
        // after replace(2, 5, "xy") has length 9.
        int newLength = buffer.length();

        // The piece's taint is read from index 0 and laid over positions intoStart onward.
        // Everything after intoEnd shifts by the size difference.
        if (taintDataOps.requiresReplace(into, oldLength, newLength, intoStart, intoEnd, from, 0)) {
            taintingService.updateTaintData(buffer, into, taintDataOps.replace(into, oldLength, newLength, intoStart, intoEnd, from, 0, buffer.capacity()));
        }
        return buffer;
    }

    @Override
    protected StringBuffer insert_charArrayImpl(StringBuffer buffer, int insertOffset, char[] piece, int fromStart, int fromLen) {
        int oldLength = buffer.length();

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(piece, fromStart, fromLen, buffer);
        }
        // The char-array subrange uses fromStart and a length fromLen, the same as the matching
        // append.
        buffer.insert(insertOffset, piece, fromStart, fromLen);

        // postInsert places the piece's taint, read from fromStart, at insertOffset and shifts the
        // existing entries after it.
        postInsert(buffer, oldLength, insertOffset, taintingService.getTaintData(piece), fromStart);
        return buffer;
    }

    @Override
    protected StringBuffer insert_CharSequenceImpl(StringBuffer buffer, int insertOffset, CharSequence piece) {
        int oldLength = buffer.length();

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(piece, buffer);
        }
        buffer.insert(insertOffset, piece);

        // No source taint is known for a CharSequence. postGrowAt opens untainted slots at
        // insertOffset and moves later entries right by the growth.
        postGrowAt(buffer, oldLength, insertOffset);
        return buffer;
    }

    @Override
    protected StringBuffer insert_StringImpl(StringBuffer buffer, int insertOffset, String piece) {
        int oldLength = buffer.length();

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(piece, buffer);
        }
        buffer.insert(insertOffset, piece);

        postInsert(buffer, oldLength, insertOffset, taintingService.getTaintData(piece), 0);
        return buffer;
    }

    @Override
    protected StringBuffer insert_StringBuilderImpl(StringBuffer buffer, int insertOffset, StringBuilder piece) {
        int oldLength = buffer.length();

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(piece, buffer);
        }
        buffer.insert(insertOffset, piece);

        postInsert(buffer, oldLength, insertOffset, taintingService.getTaintData(piece), 0);
        return buffer;
    }

    @Override
    protected StringBuffer insert_StringBufferImpl(StringBuffer buffer, int insertOffset, StringBuffer piece) {
        int oldLength = buffer.length();

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(piece, buffer);
        }
        buffer.insert(insertOffset, piece);

        postInsert(buffer, oldLength, insertOffset, taintingService.getTaintData(piece), 0);
        return buffer;
    }

    @Override
    protected StringBuffer insert_charArrayImpl(StringBuffer buffer, int insertOffset, char[] piece) {
        int oldLength = buffer.length();

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(piece, buffer);
        }
        buffer.insert(insertOffset, piece);

        postInsert(buffer, oldLength, insertOffset, taintingService.getTaintData(piece), 0);
        return buffer;
    }

    @Override
    protected StringBuffer insert_CharSequenceImpl(StringBuffer buffer, int insertOffset, CharSequence piece, int insertFrom, int insertTo) {
        int oldLength = buffer.length();

        if (ENSURE_CAPACITY_CALLER != null) {
            // insertFrom and insertTo are start and end indexes within the piece. The pre-step
            // receives the same pair.
            ENSURE_CAPACITY_CALLER.ensureCapacity(piece, insertFrom, insertTo, buffer);
        }
        buffer.insert(insertOffset, piece, insertFrom, insertTo);

        postGrowAt(buffer, oldLength, insertOffset);
        return buffer;
    }

    @Override
    protected StringBuffer insert_StringImpl(StringBuffer buffer, int insertOffset, String piece, int fromStart, int fromEnd) {
        int oldLength = buffer.length();

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(piece, fromStart, fromEnd, buffer);
        }
        buffer.insert(insertOffset, piece, fromStart, fromEnd);

        // Here fromEnd is an end index, unlike the char-array insert, where the last argument is a
        // length.
        postInsert(buffer, oldLength, insertOffset, taintingService.getTaintData(piece), fromStart);
        return buffer;
    }

    @Override
    protected StringBuffer insert_StringBuilderImpl(StringBuffer buffer, int insertOffset, StringBuilder piece, int fromStart, int fromEnd) {
        int oldLength = buffer.length();

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(piece, fromStart, fromEnd, buffer);
        }
        buffer.insert(insertOffset, piece, fromStart, fromEnd);

        postInsert(buffer, oldLength, insertOffset, taintingService.getTaintData(piece), fromStart);
        return buffer;
    }

    @Override
    protected StringBuffer insert_StringBufferImpl(StringBuffer buffer, int insertOffset, StringBuffer piece, int fromStart, int fromEnd) {
        int oldLength = buffer.length();

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(piece, fromStart, fromEnd, buffer);
        }
        buffer.insert(insertOffset, piece, fromStart, fromEnd);

        postInsert(buffer, oldLength, insertOffset, taintingService.getTaintData(piece), fromStart);
        return buffer;
    }

    @Override
    protected StringBuffer insert_booleanImpl(StringBuffer buffer, int insertOffset, boolean piece) {
        int oldLength = buffer.length();

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(piece, buffer);
        }
        buffer.insert(insertOffset, piece);

        // Inserted primitive text carries no taint. Only the shift at insertOffset is recorded.
        postGrowAt(buffer, oldLength, insertOffset);
        return buffer;
    }

    @Override
    protected StringBuffer insert_charImpl(StringBuffer buffer, int insertOffset, char piece) {
        int oldLength = buffer.length();

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(piece, buffer);
        }
        buffer.insert(insertOffset, piece);

        postGrowAt(buffer, oldLength, insertOffset);
        return buffer;
    }

    @Override
    protected StringBuffer insert_intImpl(StringBuffer buffer, int insertOffset, int piece) {
        int oldLength = buffer.length();

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(piece, buffer);
        }
        buffer.insert(insertOffset, piece);

        postGrowAt(buffer, oldLength, insertOffset);
        return buffer;
    }

    @Override
    protected StringBuffer insert_longImpl(StringBuffer buffer, int insertOffset, long piece) {
        int oldLength = buffer.length();

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(piece, buffer);
        }
        buffer.insert(insertOffset, piece);

        postGrowAt(buffer, oldLength, insertOffset);
        return buffer;
    }

    @Override
    protected StringBuffer insert_floatImpl(StringBuffer buffer, int insertOffset, float piece) {
        int oldLength = buffer.length();

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(piece, buffer);
        }
        buffer.insert(insertOffset, piece);

        postGrowAt(buffer, oldLength, insertOffset);
        return buffer;
    }

    @Override
    protected StringBuffer insert_doubleImpl(StringBuffer buffer, int insertOffset, double piece) {
        int oldLength = buffer.length();

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(piece, buffer);
        }
        buffer.insert(insertOffset, piece);

        postGrowAt(buffer, oldLength, insertOffset);
        return buffer;
    }

    @Override
    protected StringBuffer reverseImpl(StringBuffer buffer) {
        // A buffer without a taint array needs nothing kept in step, so the plain library reverse
        // is used.
        TaintData[] copyTo = taintingService.getTaintData(buffer);
        if (copyTo == null) {
            return buffer.reverse();
        }

        // When taintDataOps asks for a clone, the fresh array is registered first. The swaps below
        // then change the array that is now stored for this buffer.
        if (taintDataOps.requiresCloneForReverse(copyTo, buffer.length(), buffer.capacity())) {
            TaintData[] newBuffer = taintDataOps.cloneForReverse(copyTo, buffer.length(), buffer.capacity());

            taintingService.updateTaintData(buffer, copyTo, newBuffer);

            copyTo = newBuffer;
        }

        // The branch picks the routine that matches the buffer's storage: a char array, Latin-1
        // bytes, or UTF-16 bytes. Each routine swaps characters itself so that the taint entries
        // move with them.
        if (StringInternals.CHAR_CODED_STRING) {
            return reverseImplChar(buffer, copyTo);
        } else if (StringInternals.isLatin1Coded(buffer)) {
            return reverseImplLatin1(buffer, copyTo);
        } else {
            return reverseImplUtf16(buffer, copyTo);
        }
    }

    private static StringBuffer reverseImplUtf16(StringBuffer buffer, TaintData[] copyTo) {
        int count = StringInternals.getCount(buffer);
        byte[] value = StringInternals.getByteValue(buffer);
        boolean hasSurrogate = false;
        // n is the last index, and j runs from (n-1)>>1 down to 0, swapping j with n-j. For count
        // 5 the pairs are (1,3) and (0,4), and the middle char stays. For count 4 the pairs are
        // (1,2) and (0,3). For count 0 or 1, j starts at -1 and nothing runs.
        int n = count - 1;
        for (int j = (n - 1) >> 1; j >= 0; j--) {
            char temp = StringInternals.getUtf16Char(value, j);
            char temp2 = StringInternals.getUtf16Char(value, n - j);
            if (!hasSurrogate) {
                // Once set, the flag stays true. It only records whether any swapped unit lies in
                // the surrogate range, which decides whether the second pass runs.
                hasSurrogate = (temp >= Character.MIN_SURROGATE && temp <= Character.MAX_SURROGATE) ||
                        (temp2 >= Character.MIN_SURROGATE && temp2 <= Character.MAX_SURROGATE);
            }
            StringInternals.putUtf16Char(value, j, temp2);
            StringInternals.putUtf16Char(value, n - j, temp);

            TaintData tempCopy = copyTo[j];
            copyTo[j] = copyTo[n - j];
            copyTo[n - j] = tempCopy;
        }
        // Reversing flips each surrogate pair into low-then-high order. This pass swaps such pairs
        // back. For example, "a" followed by a high and a low unit becomes low, high, "a" after
        // reversal, and is restored here to high, low, "a".
        if (hasSurrogate) {
            for (int i = 0; i < count - 1; i++) {
                char c2 = StringInternals.getUtf16Char(value, i);
                if (Character.isLowSurrogate(c2)) {
                    char c1 = StringInternals.getUtf16Char(value, i + 1);
                    if (Character.isHighSurrogate(c1)) {
                        // The index is saved before the i++ below. The same two positions are
                        // swapped in the taint array, and the increment skips past the repaired
                        // pair.
                        int taintI = i;

                        StringInternals.putUtf16Char(value, i++, c1);
                        StringInternals.putUtf16Char(value, i, c2);

                        TaintData tempCopy = copyTo[taintI];
                        copyTo[taintI] = copyTo[i];
                        copyTo[i] = tempCopy;
                    }
                }
            }
        }
        return buffer;
    }

    private static StringBuffer reverseImplLatin1(StringBuffer buffer, TaintData[] copyTo) {
        int count = StringInternals.getCount(buffer);
        // A Latin-1 byte is one char and can never be a surrogate, so a single swapping pass is
        // enough.
        byte[] value = StringInternals.getByteValue(buffer);
        int n = count - 1;
        for (int j = (n - 1) >> 1; j >= 0; j--) {
            char temp = StringInternals.getLatin1Char(value, j);
            char temp2 = StringInternals.getLatin1Char(value, n - j);

            StringInternals.putLatin1Char(value, j, temp2);
            StringInternals.putLatin1Char(value, n - j, temp);

            TaintData tempCopy = copyTo[j];
            copyTo[j] = copyTo[n - j];
            copyTo[n - j] = tempCopy;
        }
        return buffer;
    }

    private static StringBuffer reverseImplChar(StringBuffer buffer, TaintData[] copyTo) {
        int count = StringInternals.getCount(buffer);
        // With char-coded storage the backing char array is edited directly. Otherwise the steps
        // match the UTF-16 routine, including the surrogate repair pass.
        char[] value = StringInternals.getCharValue(buffer);
        boolean hasSurrogate = false;
        int n = count - 1;
        for (int j = (n - 1) >> 1; j >= 0; j--) {
            char temp = value[j];
            char temp2 = value[n - j];
            if (!hasSurrogate) {
                hasSurrogate = (temp >= Character.MIN_SURROGATE && temp <= Character.MAX_SURROGATE) ||
                        (temp2 >= Character.MIN_SURROGATE && temp2 <= Character.MAX_SURROGATE);
            }
            value[j] = temp2;
            value[n - j] = temp;

            TaintData tempCopy = copyTo[j];
            copyTo[j] = copyTo[n - j];
            copyTo[n - j] = tempCopy;
        }
        if (hasSurrogate) {
            for (int i = 0; i < count - 1; i++) {
                char c2 = value[i];
                if (Character.isLowSurrogate(c2)) {
                    char c1 = value[i + 1];
                    if (Character.isHighSurrogate(c1)) {
                        int taintI = i;

                        // The order is restored as high then low, and i moves onto the second unit
                        // so the next iteration starts after the pair.
                        value[i++] = c1;
                        value[i] = c2;

                        TaintData tempCopy = copyTo[taintI];
                        copyTo[taintI] = copyTo[i];
                        copyTo[i] = tempCopy;
                    }
                }
            }
        }
        return buffer;
    }

    @Override
    protected String toStringImpl(StringBuffer buffer) {
        // The buffer's taint is read, then sliced to the result's length when taintDataOps reports
        // it is needed, and attached to the new string.
        TaintData[] sourceData = taintingService.getTaintData(buffer);
        String result = buffer.toString();
        int length = result.length();

        if (taintDataOps.requiresSlice(sourceData, length)) {
            taintingService.setTaintDataDeprecated(result, taintDataOps.slice(sourceData, length));
        }
        return result;
    }

    @Override
    protected String substringImpl(StringBuffer buffer, int fromStart, int fromEnd) {
        TaintData[] sourceData = taintingService.getTaintData(buffer);
        // Taint for the range fromStart to fromEnd is sliced from the buffer's array and set on
        // the returned string. A buffer with no taint array may need no slice.
        String result = buffer.substring(fromStart, fromEnd);

        if (taintDataOps.requiresSlice(sourceData, fromStart, fromEnd)) {
            taintingService.setTaintDataDeprecated(result, taintDataOps.slice(sourceData, fromStart, fromEnd));
        }

        return result;
    }

    @Override
    protected CharSequence subSequenceImpl(StringBuffer buffer, int fromStart, int fromEnd) {
        // This delegates to substringImpl, so the returned sequence is a String that carries the
        // sliced taint.
        return substringImpl(buffer, fromStart, fromEnd);
    }

    @Override
    protected String substringImpl(StringBuffer buffer, int beginIndex) {
        // This routes to the three-argument substring, using the current length as the end. With
        // length 8 and beginIndex 3, the range is 3 to 8.
        return substring(buffer, beginIndex, buffer.length());
    }

    @Override
    protected void setCharAtImpl(StringBuffer buffer, int offset, char chr) {
        TaintData[] data = taintingService.getTaintData(buffer);

        // The new char comes from a plain char value with no taint, so the entry at offset is
        // cleared when taintDataOps reports it holds one.
        buffer.setCharAt(offset, chr);

        if (taintDataOps.requiresClearCharAt(data, offset)) {
            taintingService.updateTaintData(buffer, data, taintDataOps.clearCharAt(data, offset));
        }
    }

    @Override
    protected void setLengthImpl(StringBuffer buffer, int newLength) {
        TaintData[] data = taintingService.getTaintData(buffer);
        int beforeLength = buffer.length();

        // setLength either truncates or pads with null chars, so the length is read back
        // afterwards. Going from 5 to 8 adds three untainted positions, and going from 5 to 2
        // drops entries 2 to 4.
        buffer.setLength(newLength);
        int afterLength = buffer.length();

        if (taintDataOps.requiresSetLength(data, beforeLength, afterLength)) {
            taintingService.updateTaintData(buffer, data, taintDataOps.setLength(data, beforeLength, afterLength, buffer.capacity()));
        }
    }

    @Override
    protected void trimToSizeImpl(StringBuffer buffer) {
        TaintData[] into = taintingService.getTaintData(buffer);
        int beforeCapacity = buffer.capacity();

        // trimToSize may lower the capacity but not the length. The capacity before and after lets
        // taintDataOps resize an array sized by capacity.
        buffer.trimToSize();
        int newCapacity = buffer.capacity();
        int length = buffer.length();

        if (taintDataOps.requiresTrim(into, buffer.length(), beforeCapacity, newCapacity)) {
            taintingService.updateTaintData(buffer, into, taintDataOps.trim(into, length, beforeCapacity, newCapacity));
        }
    }

    @Override
    protected void getCharsImpl(StringBuffer from, int fromOffset, int fromEnd, char[] to, int toOffset) {
        TaintData[] fromData = taintingService.getTaintData(from);
        // The taint of from[fromOffset..fromEnd) is written into the target array starting at
        // toOffset. fromOffset 2 with fromEnd 6 copies four entries into to[toOffset] onward.
        taintingService.updateTaintData(to, toOffset, fromData, fromOffset, fromEnd - fromOffset);
    }

    private void postDelete(StringBuffer buffer, int oldLength, int deleteFrom) {
        // The taint is fetched after the mutation, when the buffer still holds the array that was
        // attached before the delete.
        TaintData[] data = taintingService.getTaintData(buffer);
        int newLength = buffer.length();

        // deleteFrom together with the length drop tells taintDataOps which entries to remove and
        // where the tail shifts left.
        if (taintDataOps.requiresDelete(data, oldLength, newLength, deleteFrom)) {
            taintingService.updateTaintData(buffer, data, taintDataOps.delete(data, oldLength, newLength, deleteFrom));
        }
    }

    private void postInsert(StringBuffer buffer, int oldLength, int insertOffset, TaintData[] from, int fromStart) {
        TaintData[] into = taintingService.getTaintData(buffer);

        int newLength = buffer.length();

        if (taintDataOps.requiresInsert(into, oldLength, newLength, insertOffset, from, fromStart)) {
            // The capacity is passed so that any rebuilt array can be sized for the buffer's
            // current storage, which the pre-step or the insert may have enlarged.
            taintingService.updateTaintData(buffer, into, taintDataOps.insert(into, oldLength, newLength, insertOffset, from, fromStart, buffer.capacity()));
        }
    }

    private void postGrowAt(StringBuffer buffer, int oldLength, int growOffset) {
        TaintData[] into = taintingService.getTaintData(buffer);

        int newLength = buffer.length();

        // growOffset marks where the new untainted positions begin. Entries at or after it move
        // right by newLength minus oldLength.
        if (taintDataOps.requiresGrowAt(into, oldLength, newLength, growOffset)) {
            taintingService.updateTaintData(buffer, into, taintDataOps.growAt(into, oldLength, newLength, growOffset, buffer.capacity()));
        }
    }

    private void postAppend(StringBuffer buffer, int oldLength, TaintData[] from, int fromStart) {
        TaintData[] into = taintingService.getTaintData(buffer);

        int newLength = buffer.length();

        if (taintDataOps.requiresAppend(into, oldLength, newLength, from, fromStart)) {
            // from may be null when the piece has no taint. taintDataOps decides whether the
            // buffer's array still needs extending to the new length.
            taintingService.updateTaintData(buffer, into, taintDataOps.append(into, oldLength, newLength, from, fromStart, buffer.capacity()));
        }
    }

    private void postGrowAtEnd(StringBuffer buffer, int oldLength) {
        TaintData[] into = taintingService.getTaintData(buffer);

        int newLength = buffer.length();

        // Only the length changes at the end, so the array is extended with untainted positions
        // when taintDataOps requires it.
        if (taintDataOps.requiresGrowAtEnd(into, oldLength, newLength)) {
            taintingService.updateTaintData(buffer, into, taintDataOps.growAtEnd(into, oldLength, newLength, buffer.capacity()));
        }
    }
}
