/*
 * Mirrors each StringBuilder edit or read onto the per-character taint arrays held by the tainting
 * service. Every mutating method reads the builder's length, optionally grows the buffer through
 * the shared capacity caller, makes the real StringBuilder call, and then passes the old and new
 * lengths to a post helper. Each helper asks taintDataOps whether the taint array must change and,
 * only then, builds the new array and stores it through updateTaintData. Reads such as toString
 * and substring slice the builder's taint onto the returned String. Reverse works on the builder's
 * internal value array so that characters and taint entries are swapped in the same steps.
 */
package valvirel.core.tainting;

import valvirel.core.tainting.data.TaintDataOperations;
import valvirel.core.trampolines.FastStringBuilderTrampoline;
import valvirel.core.utils.StringInternals;

/**
 * Tracks taint data through StringBuilder operations. The taint data changes are done by taintDataOps; growing the
 * builder's internal buffer goes through a cached ensureCapacity caller that works on the builder's fields directly.
 */
public final class StringBuilderTrampolineImpl extends FastStringBuilderTrampoline
{
    /**
     * Supplies the taint arrays attached to builders, strings and char arrays, and receives each
     * replacement array through updateTaintData.
     */
    private final TaintingService taintingService;
    /**
     * Each edit is checked with a requires* call before the matching builder method runs, so no
     * new taint array is built when nothing would change.
     */
    private final TaintDataOperations taintDataOps;
    /**
     * Shared by all instances and fixed once at class load; null means no capacity handling, so
     * every call site tests it before use.
     */
    private static final EnsureCapacityCaller ENSURE_CAPACITY_CALLER;

    static
    {
        // Tested before the encoding flag, so object header tracing takes precedence over the char
        // or byte choice.
        if (TaintStore.isUsingObjectHeaderTracing()) {
            // With object header tracing no ensureCapacity handling is done.
            ENSURE_CAPACITY_CALLER = null;
        } else if (StringInternals.CHAR_CODED_STRING) {
            // Builders backed by char arrays get the char caller with the value and count offsets
            // and a coder offset argument of 0L, while the byte branch passes
            // STRING_BUILDER_CODER_OFFSET.
            ENSURE_CAPACITY_CALLER = new CharEnsureCapacityCaller(
                StringInternals.STRING_BUILDER_VALUE_OFFSET, StringInternals.STRING_BUILDER_COUNT_OFFSET, 0L);
        } else {
            // Byte-backed builders also get the coder offset, since their value array may hold
            // Latin-1 or UTF-16 bytes, as reverseImpl distinguishes below.
            ENSURE_CAPACITY_CALLER = new ByteEnsureCapacityCaller(
                StringInternals.STRING_BUILDER_VALUE_OFFSET, StringInternals.STRING_BUILDER_COUNT_OFFSET,
                StringInternals.STRING_BUILDER_CODER_OFFSET);
        }
    }

    public StringBuilderTrampolineImpl(TaintingService taintingService, TaintDataOperations taintDataOps)
    {
        this.taintingService = taintingService;
        this.taintDataOps = taintDataOps;

        // Self-test when the trampoline implementation is a test implementation.
        if (this.getImpl() instanceof TestStringBuilderTrampolineImpl) {
            ((TestStringBuilderTrampolineImpl)this.getImpl()).test(this);
        }
    }

    @Override
    protected StringBuilder append_StringImpl(StringBuilder instance, String arg)
    {
        // The length must be read before the append; postAppend compares it with the length
        // afterwards to find the new range, so a 3-char builder plus a 4-char string gives
        // positions 3 to 6.
        int oldLength = instance.length();
        if (ENSURE_CAPACITY_CALLER != null) {
            // Capacity for arg is requested before the builder's own append runs.
            ENSURE_CAPACITY_CALLER.ensureCapacity(arg, instance);
        }
        instance.append(arg);
        // The whole string is appended, so the taint of arg is copied starting from its index 0.
        postAppend(instance, oldLength, taintingService.getTaintData(arg), 0);
        return instance;
    }

    @Override
    protected StringBuilder append_StringBufferImpl(StringBuilder instance, StringBuffer arg)
    {
        int oldLength = instance.length();
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(arg, instance);
        }
        instance.append(arg);
        // A StringBuffer source has its own taint lookup, so it follows the same path as a String.
        postAppend(instance, oldLength, taintingService.getTaintData(arg), 0);
        return instance;
    }

    @Override
    protected StringBuilder append_CharSequenceImpl(StringBuilder instance, CharSequence arg)
    {
        int oldLength = instance.length();
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(arg, instance);
        }
        instance.append(arg);
        // A generic CharSequence gets no taint lookup, so only the growth of newLength - oldLength
        // positions at the end is reported.
        postGrowAtEnd(instance, oldLength);
        return instance;
    }

    @Override
    protected StringBuilder append_StringBuilderImpl(StringBuilder instance, StringBuilder arg)
    {
        int oldLength = instance.length();
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(arg, instance);
        }
        instance.append(arg);
        // A StringBuilder source is looked up like a String, and its taint is copied starting from
        // its index 0.
        postAppend(instance, oldLength, taintingService.getTaintData(arg), 0);
        return instance;
    }

    @Override
    protected StringBuilder append_CharSequenceImpl(StringBuilder instance, CharSequence arg, int fromStart, int fromEnd)
    {
        int oldLength = instance.length();
        if (ENSURE_CAPACITY_CALLER != null) {
            // The range form hands fromStart and fromEnd to the caller, so growth is sized for the
            // appended part only.
            ENSURE_CAPACITY_CALLER.ensureCapacity(arg, fromStart, fromEnd, instance);
        }
        instance.append(arg, fromStart, fromEnd);
        // As with the whole sequence, no source taint is read for a CharSequence range.
        postGrowAtEnd(instance, oldLength);
        return instance;
    }

    @Override
    public StringBuilder append_StringImpl(StringBuilder instance, String arg, int fromStart, int fromEnd)
    {
        int oldLength = instance.length();
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(arg, fromStart, fromEnd, instance);
        }
        instance.append(arg, fromStart, fromEnd);
        // fromStart tells postAppend where the copied run begins in arg's taint: appending s from
        // 2 to 5 onto a 10-char builder maps entries 2 to 4 of s to positions 10 to 12.
        postAppend(instance, oldLength, taintingService.getTaintData(arg), fromStart);
        return instance;
    }

    @Override
    public StringBuilder append_StringBuilderImpl(StringBuilder instance, StringBuilder arg, int fromStart, int fromEnd)
    {
        int oldLength = instance.length();
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(arg, fromStart, fromEnd, instance);
        }
        instance.append(arg, fromStart, fromEnd);
        // Same offset handling as the String range form, with the source taint read from the
        // StringBuilder argument.
        postAppend(instance, oldLength, taintingService.getTaintData(arg), fromStart);
        return instance;
    }

    @Override
    protected StringBuilder append_StringBufferImpl(StringBuilder instance, StringBuffer arg, int fromStart, int fromEnd)
    {
        int oldLength = instance.length();
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(arg, fromStart, fromEnd, instance);
        }
        instance.append(arg, fromStart, fromEnd);
        postAppend(instance, oldLength, taintingService.getTaintData(arg), fromStart);
        return instance;
    }

    @Override
    protected StringBuilder append_charArrayImpl(StringBuilder instance, char[] arg)
    {
        int oldLength = instance.length();
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(arg, instance);
        }
        instance.append(arg);
        // The whole char array is appended, so its taint starts from index 0.
        postAppend(instance, oldLength, taintingService.getTaintData(arg), 0);
        return instance;
    }

    @Override
    protected StringBuilder append_charArrayImpl(StringBuilder instance, char[] arg, int fromStart, int fromLen)
    {
        int oldLength = instance.length();
        if (ENSURE_CAPACITY_CALLER != null) {
            // For char arrays the third argument is a length, not an end index, and it is passed
            // on unchanged.
            ENSURE_CAPACITY_CALLER.ensureCapacity(arg, fromStart, fromLen, instance);
        }
        instance.append(arg, fromStart, fromLen);
        // fromStart is the first copied index of the array, so its taint entries are taken from
        // there.
        postAppend(instance, oldLength, taintingService.getTaintData(arg), fromStart);
        return instance;
    }

    @Override
    protected StringBuilder append_booleanImpl(StringBuilder instance, boolean arg)
    {
        int oldLength = instance.length();
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(arg, instance);
        }
        instance.append(arg);
        // The text of a primitive has no taint source, so the new positions are only grown; true
        // adds 4 positions and false adds 5.
        postGrowAtEnd(instance, oldLength);
        return instance;
    }

    @Override
    protected StringBuilder append_charImpl(StringBuilder instance, char arg)
    {
        int oldLength = instance.length();
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(arg, instance);
        }
        instance.append(arg);
        postGrowAtEnd(instance, oldLength);
        return instance;
    }

    @Override
    protected StringBuilder append_intImpl(StringBuilder instance, int arg)
    {
        int oldLength = instance.length();
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(arg, instance);
        }
        instance.append(arg);
        // The digit count varies with the value, so the measured new length is what fixes the
        // grown range, such as 3 positions for -42.
        postGrowAtEnd(instance, oldLength);
        return instance;
    }

    @Override
    protected StringBuilder append_longImpl(StringBuilder instance, long arg)
    {
        int oldLength = instance.length();
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(arg, instance);
        }
        instance.append(arg);
        postGrowAtEnd(instance, oldLength);
        return instance;
    }

    @Override
    protected StringBuilder append_floatImpl(StringBuilder instance, float arg)
    {
        int oldLength = instance.length();
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(arg, instance);
        }
        instance.append(arg);
        postGrowAtEnd(instance, oldLength);
        return instance;
    }

    @Override
    protected StringBuilder append_doubleImpl(StringBuilder instance, double arg)
    {
        int oldLength = instance.length();
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(arg, instance);
        }
        instance.append(arg);
        postGrowAtEnd(instance, oldLength);
        return instance;
    }

    @Override
    protected StringBuilder appendCodePointImpl(StringBuilder instance, int arg)
    {
        int oldLength = instance.length();
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(arg, instance);
        }
        instance.appendCodePoint(arg);
        // appendCodePoint adds 1 char, or 2 for a supplementary code point; reading the length
        // afterwards covers both cases.
        postGrowAtEnd(instance, oldLength);
        return instance;
    }

    @Override
    protected StringBuilder deleteImpl(StringBuilder instance, int deleteFrom, int deleteTo)
    {
        // The length before the edit plus deleteFrom is all postDelete needs; delete(2, 5) on a
        // 10-char builder leaves 7 and drops the 3 entries from index 2. A deleteTo past the end
        // is clamped by the builder, and the measured lengths follow that.
        int oldLength = instance.length();
        instance.delete(deleteFrom, deleteTo);
        postDelete(instance, oldLength, deleteFrom);
        return instance;
    }

    @Override
    protected StringBuilder deleteCharAtImpl(StringBuilder instance, int deleteFrom)
    {
        int oldLength = instance.length();
        // Reuses postDelete; the measured lengths show a one-position drop at deleteFrom.
        instance.deleteCharAt(deleteFrom);
        postDelete(instance, oldLength, deleteFrom);
        return instance;
    }

    @Override
    protected StringBuilder replace_StringImpl(StringBuilder instance, int intoStart, int intoEnd, String value)
    {
        // Both taint arrays are fetched before replace runs, so into is the array attached at the
        // start and is the one updateTaintData is told to replace.
        TaintData[] into = this.taintingService.getTaintData(instance);
        TaintData[] from = this.taintingService.getTaintData(value);
        int oldLength = instance.length();
        if (ENSURE_CAPACITY_CALLER != null) {
            // Growth is requested for the full replacement value.
            ENSURE_CAPACITY_CALLER.ensureCapacity(value, instance);
        }
        instance.replace(intoStart, intoEnd, value);
        int newLength = instance.length();
        // The two lengths capture the size change: replace(2, 5, "ab") on a 10-char builder gives
        // 9, shrinking the replaced range by one. The value's taint is taken from its index 0.
        if (this.taintDataOps.requiresReplace(into, oldLength, newLength, intoStart, intoEnd, from, 0)) {
            this.taintingService.updateTaintData(
                instance,
                into,
                this.taintDataOps.replace(into, oldLength, newLength, intoStart, intoEnd, from, 0,
                    instance.capacity()));
        }
        return instance;
    }

    @Override
    protected StringBuilder insert_charArrayImpl(StringBuilder instance, int insertOffset, char[] arg, int fromStart,
        int fromLen)
    {
        int oldLength = instance.length();
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(arg, fromStart, fromLen, instance);
        }
        instance.insert(insertOffset, arg, fromStart, fromLen);
        // fromStart is the first copied index of arg and fromLen a count, matching the char array
        // insert signature.
        postInsert(instance, oldLength, insertOffset, this.taintingService.getTaintData(arg), fromStart);
        return instance;
    }

    @Override
    protected StringBuilder insert_CharSequenceImpl(StringBuilder instance, int insertOffset, CharSequence arg)
    {
        int oldLength = instance.length();
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(arg, instance);
        }
        instance.insert(insertOffset, arg);
        // Inserted CharSequence text gets no source taint; only the grown range at insertOffset is
        // reported.
        postGrowAt(instance, oldLength, insertOffset);
        return instance;
    }

    @Override
    protected StringBuilder insert_StringImpl(StringBuilder instance, int insertOffset, String arg)
    {
        int oldLength = instance.length();
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(arg, instance);
        }
        instance.insert(insertOffset, arg);
        // The whole string is inserted, so its taint starts from index 0.
        postInsert(instance, oldLength, insertOffset, this.taintingService.getTaintData(arg), 0);
        return instance;
    }

    @Override
    protected StringBuilder insert_StringBuilderImpl(StringBuilder instance, int insertOffset, StringBuilder arg)
    {
        int oldLength = instance.length();
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(arg, instance);
        }
        instance.insert(insertOffset, arg);
        postInsert(instance, oldLength, insertOffset, this.taintingService.getTaintData(arg), 0);
        return instance;
    }

    @Override
    protected StringBuilder insert_StringBufferImpl(StringBuilder instance, int insertOffset, StringBuffer arg)
    {
        int oldLength = instance.length();
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(arg, instance);
        }
        instance.insert(insertOffset, arg);
        postInsert(instance, oldLength, insertOffset, this.taintingService.getTaintData(arg), 0);
        return instance;
    }

    @Override
    protected StringBuilder insert_charArrayImpl(StringBuilder instance, int insertOffset, char[] arg)
    {
        int oldLength = instance.length();
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(arg, instance);
        }
        instance.insert(insertOffset, arg);
        postInsert(instance, oldLength, insertOffset, this.taintingService.getTaintData(arg), 0);
        return instance;
    }

    @Override
    protected StringBuilder insert_CharSequenceImpl(StringBuilder instance, int insertOffset, CharSequence arg,
        int insertFrom, int insertTo)
    {
        int oldLength = instance.length();
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(arg, insertFrom, insertTo, instance);
        }
        // insertFrom and insertTo select the part of arg that is inserted; the builder grows by
        // their difference and that growth is reported at insertOffset.
        instance.insert(insertOffset, arg, insertFrom, insertTo);
        postGrowAt(instance, oldLength, insertOffset);
        return instance;
    }

    @Override
    protected StringBuilder insert_StringImpl(StringBuilder instance, int insertOffset, String arg, int fromStart,
        int fromEnd)
    {
        int oldLength = instance.length();
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(arg, fromStart, fromEnd, instance);
        }
        instance.insert(insertOffset, arg, fromStart, fromEnd);
        // fromStart tells postInsert where the copied run begins in arg's taint array.
        postInsert(instance, oldLength, insertOffset, this.taintingService.getTaintData(arg), fromStart);
        return instance;
    }

    @Override
    protected StringBuilder insert_StringBuilderImpl(StringBuilder instance, int insertOffset, StringBuilder arg,
        int fromStart, int fromEnd)
    {
        int oldLength = instance.length();
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(arg, fromStart, fromEnd, instance);
        }
        instance.insert(insertOffset, arg, fromStart, fromEnd);
        postInsert(instance, oldLength, insertOffset, this.taintingService.getTaintData(arg), fromStart);
        return instance;
    }

    @Override
    protected StringBuilder insert_StringBufferImpl(StringBuilder instance, int insertOffset, StringBuffer arg,
        int fromStart, int fromEnd)
    {
        int oldLength = instance.length();
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(arg, fromStart, fromEnd, instance);
        }
        instance.insert(insertOffset, arg, fromStart, fromEnd);
        postInsert(instance, oldLength, insertOffset, this.taintingService.getTaintData(arg), fromStart);
        return instance;
    }

    @Override
    protected StringBuilder insert_booleanImpl(StringBuilder instance, int insertOffset, boolean arg)
    {
        int oldLength = instance.length();
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(arg, instance);
        }
        instance.insert(insertOffset, arg);
        // Primitive text has no taint source, so as with the appends only growth at insertOffset
        // is reported.
        postGrowAt(instance, oldLength, insertOffset);
        return instance;
    }

    @Override
    protected StringBuilder insert_charImpl(StringBuilder instance, int insertOffset, char arg)
    {
        int oldLength = instance.length();
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(arg, instance);
        }
        instance.insert(insertOffset, arg);
        postGrowAt(instance, oldLength, insertOffset);
        return instance;
    }

    @Override
    protected StringBuilder insert_intImpl(StringBuilder instance, int insertOffset, int arg)
    {
        int oldLength = instance.length();
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(arg, instance);
        }
        instance.insert(insertOffset, arg);
        postGrowAt(instance, oldLength, insertOffset);
        return instance;
    }

    @Override
    protected StringBuilder insert_longImpl(StringBuilder instance, int insertOffset, long arg)
    {
        int oldLength = instance.length();
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(arg, instance);
        }
        instance.insert(insertOffset, arg);
        postGrowAt(instance, oldLength, insertOffset);
        return instance;
    }

    @Override
    protected StringBuilder insert_floatImpl(StringBuilder instance, int insertOffset, float arg)
    {
        int oldLength = instance.length();
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(arg, instance);
        }
        instance.insert(insertOffset, arg);
        postGrowAt(instance, oldLength, insertOffset);
        return instance;
    }

    @Override
    protected StringBuilder insert_doubleImpl(StringBuilder instance, int insertOffset, double arg)
    {
        int oldLength = instance.length();
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(arg, instance);
        }
        instance.insert(insertOffset, arg);
        postGrowAt(instance, oldLength, insertOffset);
        return instance;
    }

    @Override
    protected StringBuilder reverseImpl(StringBuilder instance)
    {
        // Reversal needs the builder's current taint array, since every character swap below is
        // repeated on it.
        TaintData[] copyTo = this.taintingService.getTaintData(instance);

        // A builder with no taint array has nothing to mirror, so the library reverse is used
        // directly.
        if (copyTo == null) {
            return instance.reverse();
        }

        // When requiresCloneForReverse holds, a clone sized from length and capacity is stored on
        // the builder first, and the loops below write into that clone instead of the earlier
        // array.
        if (this.taintDataOps.requiresCloneForReverse(copyTo, instance.length(), instance.capacity())) {
            TaintData[] newBuffer =
                this.taintDataOps.cloneForReverse(copyTo, instance.length(), instance.capacity());
            this.taintingService.updateTaintData(instance, copyTo, newBuffer);
            copyTo = newBuffer;
        }

        // The storage form picks the loop: char arrays, or byte arrays in Latin-1 or UTF-16
        // coding.
        if (StringInternals.CHAR_CODED_STRING) {
            return reverseImplChar(instance, copyTo);
        }

        // Latin-1 bytes cannot hold surrogates, so that path needs no pair repair.
        if (StringInternals.isLatin1Coded(instance)) {
            return reverseImplLatin1(instance, copyTo);
        }

        return reverseImplUtf16(instance, copyTo);
    }

    /**
     * Reverses UTF-16 bytes in place through StringInternals, then restores surrogate pairs,
     * applying each swap to copyTo at the same indices.
     */
    private static StringBuilder reverseImplUtf16(StringBuilder instance, TaintData[] copyTo)
    {
        // count comes from the internal field, which is the number of chars stored, not the array
        // size.
        int count = StringInternals.getCount(instance);
        byte[] value = StringInternals.getByteValue(instance);
        boolean hasSurrogate = false;
        int n = count - 1;
        // j runs from the last index of the first half down to 0 and pairs with n - j; count 5
        // gives n 4 and j from 1, swapping 1 with 3 and then 0 with 4 and leaving 2 alone. Count 0
        // or 1 makes j start at -1, so nothing is swapped.
        for (int j = (n - 1) >> 1; j >= 0; j--) {
            char temp = StringInternals.getUtf16Char(value, j);
            char temp2 = StringInternals.getUtf16Char(value, n - j);
            if (!hasSurrogate) {
                // Only whether any surrogate was seen is kept, so the repair pass runs only when
                // it can find something.
                hasSurrogate = (temp >= Character.MIN_SURROGATE && temp <= Character.MAX_SURROGATE)
                    || (temp2 >= Character.MIN_SURROGATE && temp2 <= Character.MAX_SURROGATE);
            }
            StringInternals.putUtf16Char(value, j, temp2);
            StringInternals.putUtf16Char(value, n - j, temp);

            // Taint entries swap with the same indices, so each entry stays with its character.
            TaintData tempCopy = copyTo[j];
            copyTo[j] = copyTo[n - j];
            copyTo[n - j] = tempCopy;
        }
        // Reverse back all valid surrogate pairs
        if (hasSurrogate) {
            // A pair stored high then low reads low then high after the full reversal, and each
            // such pair is swapped back. For "ab" followed by a high and a low surrogate, reversal
            // gives low, high, b, a, and index 0 and 1 are restored to high, low.
            for (int i = 0; i < count - 1; i++) {
                char c2 = StringInternals.getUtf16Char(value, i);
                if (Character.isLowSurrogate(c2)) {
                    char c1 = StringInternals.getUtf16Char(value, i + 1);
                    if (Character.isHighSurrogate(c1)) {
                        int taintI = i;
                        // The i++ here moves onto the second char, so the loop's own increment
                        // then steps past the restored pair.
                        StringInternals.putUtf16Char(value, i++, c1);
                        StringInternals.putUtf16Char(value, i, c2);

                        // taintI keeps the index from before the increment, so the taint pair
                        // swaps exactly as the two chars did.
                        TaintData tempCopy = copyTo[taintI];
                        copyTo[taintI] = copyTo[i];
                        copyTo[i] = tempCopy;
                    }
                }
            }
        }
        return instance;
    }

    /**
     * Reverses Latin-1 bytes in place with the same half swap, without surrogate tracking since
     * Latin-1 values fit in one byte.
     */
    private static StringBuilder reverseImplLatin1(StringBuilder instance, TaintData[] copyTo)
    {
        int count = StringInternals.getCount(instance);
        byte[] value = StringInternals.getByteValue(instance);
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
        return instance;
    }

    /**
     * Same algorithm as the UTF-16 path, using direct access to the char array.
     */
    private static StringBuilder reverseImplChar(StringBuilder instance, TaintData[] copyTo)
    {
        int count = StringInternals.getCount(instance);
        char[] value = StringInternals.getCharValue(instance);
        boolean hasSurrogate = false;
        int n = count - 1;
        // Same index pairing as the byte paths: count 4 gives n 3 and swaps 1 with 2, then 0 with
        // 3.
        for (int j = (n - 1) >> 1; j >= 0; j--) {
            char temp = value[j];
            char temp2 = value[n - j];
            if (!hasSurrogate) {
                hasSurrogate = (temp >= Character.MIN_SURROGATE && temp <= Character.MAX_SURROGATE)
                    || (temp2 >= Character.MIN_SURROGATE && temp2 <= Character.MAX_SURROGATE);
            }
            value[j] = temp2;
            value[n - j] = temp;

            TaintData tempCopy = copyTo[j];
            copyTo[j] = copyTo[n - j];
            copyTo[n - j] = tempCopy;
        }
        // Reverse back all valid surrogate pairs
        if (hasSurrogate) {
            // The repair pass stops at count - 2 because each check reads the char at i + 1.
            for (int i = 0; i < count - 1; i++) {
                char c2 = value[i];
                if (Character.isLowSurrogate(c2)) {
                    char c1 = value[i + 1];
                    if (Character.isHighSurrogate(c1)) {
                        int taintI = i;
                        value[i++] = c1;
                        value[i] = c2;

                        TaintData tempCopy = copyTo[taintI];
                        copyTo[taintI] = copyTo[i];
                        copyTo[i] = tempCopy;
                    }
                }
            }
        }
        return instance;
    }

    @Override
    public String toStringImpl(StringBuilder instance)
    {
        // Taint is read from the builder before the String is made; slice is given only the result
        // length, matching a copy that starts at index 0.
        TaintData[] sourceData = this.taintingService.getTaintData(instance);
        String result = instance.toString();

        int length = result.length();
        if (this.taintDataOps.requiresSlice(sourceData, length)) {
            // The sliced array is attached to the new String, which has no taint of its own yet.
            this.taintingService.setTaintDataDeprecated(
                result,
                this.taintDataOps.slice(
                    sourceData,
                    length));
        }
        return result;
    }

    @Override
    protected String substringImpl(StringBuilder instance, int fromStart, int fromEnd)
    {
        // Source taint is read before the substring is taken.
        TaintData[] sourceData = this.taintingService.getTaintData(instance);
        String result = instance.substring(fromStart, fromEnd);
        // requiresSlice checks the source array against the range, so substring(2, 5) asks only
        // about positions 2 to 4.
        if (this.taintDataOps.requiresSlice(sourceData, fromStart, fromEnd)) {
            this.taintingService.setTaintDataDeprecated(
                result,
                this.taintDataOps.slice(
                    sourceData,
                    fromStart, fromEnd));
        }
        return result;
    }

    @Override
    protected CharSequence subSequenceImpl(StringBuilder instance, int fromStart, int fromEnd)
    {
        // StringBuilder.subSequence never returns a StringBuilder reference.
        return substringImpl(instance, fromStart, fromEnd);
    }

    @Override
    protected String substringImpl(StringBuilder instance, int fromStart)
    {
        // The end defaults to the current length, and the call goes through the three-argument
        // substring entry point instead of substringImpl.
        return substring(instance, fromStart, instance.length());
    }

    @Override
    protected void setCharAtImpl(StringBuilder instance, int offset, char chr)
    {
        // The taint array is fetched before setCharAt, so the same array is passed to
        // updateTaintData as the one being replaced.
        TaintData[] data = this.taintingService.getTaintData(instance);

        instance.setCharAt(offset, chr);
        // Only the entry at offset is examined and cleared; the rest of the array is left alone.
        if (this.taintDataOps.requiresClearCharAt(data, offset)) {
            this.taintingService.updateTaintData(
                instance,
                data,
                this.taintDataOps.clearCharAt(data, offset));
        }
    }

    @Override
    protected void setLengthImpl(StringBuilder instance, int newLength)
    {
        TaintData[] data = this.taintingService.getTaintData(instance);

        // Lengths are measured on both sides: setLength pads with null chars when growing and cuts
        // when shrinking, and requiresSetLength sees both cases, with capacity given for any new
        // array.
        int beforeLength = instance.length();
        instance.setLength(newLength);
        int afterLength = instance.length();

        if (this.taintDataOps.requiresSetLength(data, beforeLength, afterLength)) {
            this.taintingService.updateTaintData(
                instance,
                data,
                this.taintDataOps.setLength(data, beforeLength, afterLength, instance.capacity()));
        }
    }

    @Override
    protected void trimToSizeImpl(StringBuilder instance)
    {
        TaintData[] into = this.taintingService.getTaintData(instance);
        // Capacity before and after trimToSize lets taintDataOps resize an array tied to capacity,
        // while the length stays the same.
        int beforeCapacity = instance.capacity();
        instance.trimToSize();
        int newCapacity = instance.capacity();
        int length = instance.length();
        if (this.taintDataOps.requiresTrim(into, instance.length(), beforeCapacity, newCapacity)) {
            this.taintingService.updateTaintData(
                instance,
                into,
                this.taintDataOps.trim(into, length, beforeCapacity, newCapacity));
        }
    }

    @Override
    protected void getCharsImpl(StringBuilder from, int fromOffset, int fromEnd, char[] to, int toOffset)
    {
        // Only taint moves here: fromEnd - fromOffset entries from fromOffset onward are written
        // to the target array's taint at toOffset, so 2 to 5 copies 3 entries.
        TaintData[] fromData = this.taintingService.getTaintData(from);
        this.taintingService.updateTaintData(
            to,
            toOffset,
            fromData,
            fromOffset,
            fromEnd - fromOffset);
    }

    /**
     * Used by both delete methods; reads the taint array after the edit and uses it both as input
     * and as the array to be replaced.
     */
    private void postDelete(StringBuilder instance, int oldLength, int deleteFrom)
    {
        TaintData[] data = this.taintingService.getTaintData(instance);
        int newLength = instance.length();
        if (this.taintDataOps.requiresDelete(data, oldLength, newLength, deleteFrom)) {
            this.taintingService.updateTaintData(instance, data,
                this.taintDataOps.delete(data, oldLength, newLength, deleteFrom));
        }
    }

    /**
     * Inserts the source taint from fromStart at insertOffset; capacity is passed so a new array
     * can be sized to the builder's buffer.
     */
    private void postInsert(StringBuilder instance, int oldLength, int insertOffset, TaintData[] from, int fromStart)
    {
        TaintData[] into = this.taintingService.getTaintData(instance);
        int newLength = instance.length();
        if (this.taintDataOps.requiresInsert(into, oldLength, newLength, insertOffset, from, fromStart)) {
            this.taintingService.updateTaintData(instance, into,
                this.taintDataOps.insert(into, oldLength, newLength, insertOffset, from, fromStart,
                    instance.capacity()));
        }
    }

    /**
     * Reports growth at growOffset when the inserted text has no source taint array.
     */
    private void postGrowAt(StringBuilder instance, int oldLength, int growOffset)
    {
        TaintData[] into = this.taintingService.getTaintData(instance);
        int newLength = instance.length();
        if (this.taintDataOps.requiresGrowAt(into, oldLength, newLength, growOffset)) {
            this.taintingService.updateTaintData(instance, into,
                this.taintDataOps.growAt(into, oldLength, newLength, growOffset, instance.capacity()));
        }
    }

    /**
     * Copies source taint from fromStart onto the range between oldLength and the new length,
     * sizing any new array by the builder's capacity.
     */
    private void postAppend(StringBuilder instance, int oldLength, TaintData[] from, int fromStart)
    {
        TaintData[] into = this.taintingService.getTaintData(instance);
        int newLength = instance.length();
        if (this.taintDataOps.requiresAppend(into, oldLength, newLength, from, fromStart)) {
            this.taintingService.updateTaintData(instance, into,
                this.taintDataOps.append(into, oldLength, newLength, from, fromStart, instance.capacity()));
        }
    }

    /**
     * Reports growth at the end when the appended text has no source taint array; only the two
     * lengths and capacity are passed.
     */
    private void postGrowAtEnd(StringBuilder instance, int oldLength)
    {
        TaintData[] into = this.taintingService.getTaintData(instance);
        int newLength = instance.length();
        if (this.taintDataOps.requiresGrowAtEnd(into, oldLength, newLength)) {
            this.taintingService.updateTaintData(instance, into,
                this.taintDataOps.growAtEnd(into, oldLength, newLength, instance.capacity()));
        }
    }
}
