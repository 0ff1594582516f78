package valvirel.core.tainting.data;

import valvirel.core.tainting.TaintData;

/**
 * Operations on per-char taint arrays.
 * Each {@code requiresX} method tells whether the matching {@code X} method has to be called with the same arguments.
 */
public abstract class TaintDataOperations {

    /**
     * A false result from any requiresX means X need not be called with those arguments. X may
     * rely on the conditions requiresX checked, such as a non-null array.
     */
    public abstract boolean requiresClearCharAt(TaintData[] data, int charOffset);

    /**
     * Modifies {@code data} to represent "no taints at index" {@code charOffset}
     *
     * @return a TaintData array to use as new
     **/
    public abstract TaintData[] clearCharAt(TaintData[] data, int charOffset);

    public abstract boolean requiresSetLength(TaintData[] data, int oldLength, int newLength);

    /**
     * Modifies {@code data} to ensure it has the given {@code newLength}
     *
     * @param capacityHint may be used to allocate larger arrays
     *
     * @return a TaintData array big enough to host {@code newLength} taint elements, may reuse {@code data}
     **/
    public abstract TaintData[] setLength(TaintData[] data, int oldLength, int newLength, int capacityHint);

    /**
     * deleteFrom plus the deleted count must not exceed oldLength. The chars after the deleted
     * range move down to deleteFrom.
     */
    public abstract boolean requiresDelete(TaintData[] data, int oldLength, int newLength, int deleteFrom);

    /**
     * Modifies {@code data} to delete {@code oldLength} - {@code newLength} chars starting from {@code deleteFrom}
     *
     * @return a TaintData array to use as new
     **/
    public abstract TaintData[] delete(TaintData[] data, int oldLength, int newLength, int deleteFrom);


    /**
     * newLength - oldLength taints are taken from from, starting at fromStart. Matching lengths
     * mean there is nothing to insert.
     */
    public abstract boolean requiresInsert(TaintData[] into, int oldLength, int newLength, int insertOffset, TaintData[] from, int fromStart);

    /**
     * Modifies {@code into} to insert {@code from} to it
     * 1. {@code insertOffset} is the offset to insert to
     * 2. {@code fromStart} is the offset to copy from
     * 3. {@code from} may be null, then the inserted chars are not tainted
     *
     * @param into may be null
     * @param from may be null
     *
     * @return a TaintData array big enough to host {@code newLength} taint elements, may reuse {@code into}
     **/
    public abstract TaintData[] insert(TaintData[] into, int oldLength, int newLength, int insertOffset, TaintData[] from, int fromStart, int capacityHint);

    /**
     * Unlike insert, the gap is always untainted, so only an existing array ever needs work.
     */
    public abstract boolean requiresGrowAt(TaintData[] into, int oldLength, int newLength, int growOffset);

    /**
     * Modifies {@code into} to create an untainted gap of {@code newLength} - {@code oldLength} elements
     * starting at {@code growOffset}
     *
     * @return a TaintData array big enough to host {@code newLength} taint elements, may reuse {@code into}
     **/
    public abstract TaintData[] growAt(TaintData[] into, int oldLength, int newLength, int growOffset, int capacityHint);

    public abstract boolean requiresAppend(TaintData[] into, int oldLength, int newLength, TaintData[] from, int fromStart);

    /**
     * Modifies {@code into} to add {@code from} to the end of it
     * 1. {@code fromStart} is the offset to copy from
     * 2. {@code from} may be null, then the appended chars are not tainted
     *
     * @param into may be null
     * @param from may be null
     *
     * @return a TaintData array big enough to host {@code newLength} taint elements, may reuse {@code into}
     **/
    public abstract TaintData[] append(TaintData[] into, int oldLength, int newLength, TaintData[] from, int fromStart, int capacityHint);

    /**
     * Only capacity grows; entries up to oldLength keep their positions.
     */
    public abstract boolean requiresGrowAtEnd(TaintData[] data, int oldLength, int newLength);

    /**
     * Modifies {@code data} to expand it at the end
     *
     * @return a TaintData array big enough to host {@code newLength} taint elements, may reuse {@code data}
     **/
    public abstract TaintData[] growAtEnd(TaintData[] data, int oldLength, int newLength, int capacityHint);

    /**
     * Affects capacity only, never the taints of the first length chars.
     */
    public abstract boolean requiresTrim(TaintData[] data, int length, int oldCapacity, int newCapacity);

    /**
     * Reallocates {@code data} for {@code newCapacity}, keeping the first {@code length} taints
     *
     * @param length is the actual length of string
     **/
    public abstract TaintData[] trim(TaintData[] data, int length, int oldCapacity, int newCapacity);


    /**
     * Keeps length taints; capacity only sizes the new array.
     */
    public abstract boolean requiresCopy(TaintData[] data, int length, int capacity);

    /**
     * Allocate new {@code capacity} length array and copy {@code length} taints to the start of it
     **/
    public abstract TaintData[] copy(TaintData[] data, int length, int capacity);

    public abstract boolean requiresCopy(TaintData[] data);

    /**
     * @return a clone of {@code data}
     **/
    public abstract TaintData[] copy(TaintData[] data);

    /**
     * For results whose char positions cannot be matched one to one with the source.
     */
    public abstract boolean requiresFuzzyCopy(TaintData[] data, int newLength);

    /**
     * Allocate new {@code requiredLength} array and copy taints to it from {@code data} in an approximate manner
     *
     * @param data is the array of taints to copy
     * @param requiredLength in the length of the resulting taint array
     **/
    public abstract TaintData[] fuzzyCopy(TaintData[] data, int requiredLength);

    /**
     * Shortcuts for the prefix from 0 to fromEnd.
     */
    public boolean requiresSlice(TaintData[] data, int fromEnd) {
        return requiresSlice(data, 0, fromEnd);
    }

    public TaintData[] slice(TaintData[] data, int fromEnd) {
        return slice(data, 0, fromEnd);
    }

    public abstract boolean requiresSlice(TaintData[] data, int fromStart, int fromEnd);

    /**
     * Allocate new ({@code fromEnd} - {@code fromStart}) array and copy the {@code fromStart} - {@code fromEnd} section to index 0 of it
     **/
    public abstract TaintData[] slice(TaintData[] data, int fromStart, int fromEnd);

    /**
     * newLength - oldLength equals the replacement length minus (intoEnd - intoStart); from
     * supplies the taints of that replacement.
     */
    public abstract boolean requiresReplace(TaintData[] into, int oldLength, int newLength, int intoStart, int intoEnd, TaintData[] from, int fromStart);

    /**
     * Modifies {@code into}
     * 1. {@code intoStart} is the offset to start replacing at, inclusive
     * 2. {@code intoEnd} is the offset to stop replacing at, exclusive
     * 3. {@code fromStart} is the offset to copy from
     * 4. {@code from} may be null, then the replacement is not tainted
     *
     * @param into may be null
     * @param from may be null
     *
     * @return a TaintData array big enough to host {@code newLength} taint elements, may reuse {@code into}
     **/
    public abstract TaintData[] replace(TaintData[] into, int oldLength, int newLength, int intoStart, int intoEnd, TaintData[] from, int fromStart, int capacityHint);

    /**
     * stringPattern may be empty. In that case the replacement goes before every char and at the
     * end, as String.replace does.
     */
    public abstract boolean requiresReplaceCharSequence(TaintData[] sourceTaint, TaintData[] replacementTaint, int resultLength);

    /**
     * Builds the taints of {@code source} with every {@code stringPattern} replaced
     * 1. {@code source} is a String
     * 2. {@code sourceTaint} is a label of source, may be null
     * 3. {@code stringPattern} is a string to search for inside {@code source}
     * 4. {@code replacementTaint} is a label of string to substitute {@code stringPattern} with, may be null
     * 5. {@code replacementLength} is a length of the substitute string
     * 6. {@code resultLength} is a length of the result
     *
     * @return a TaintData array big enough to host {@code resultLength} taint elements
     **/
    public abstract TaintData[] replaceCharSequence(String source, TaintData[] sourceTaint,
                                                    String stringPattern,
                                                    int replacementLength, TaintData[] replacementTaint,
                                                    int resultLength);

    /**
     * Return whether calling {@link #concat} will have some effect on the data passed into it
     */
    public abstract boolean requiresConcat(TaintData[] data1, TaintData[] data2, int resultLength);

    /**
     * Concatenate {@code data1} and {@code data2} and return as a new array
     */
    public abstract TaintData[] concat(TaintData[] data1, int data1Length, TaintData[] data2, int data2Length);

    /**
     * An implementation may hand back data itself when the array can be reversed where it is.
     */
    public abstract boolean requiresCloneForReverse(TaintData[] data, int length, int capacity);

    public abstract TaintData[] cloneForReverse(TaintData[] data, int length, int capacity);

    public abstract boolean requiresExpandForMatcherQuoteReplacement(TaintData[] data, int length);

    /**
     * Decides whether a regex replacement result of resultLength chars gets a taint array at all.
     * allocatePropagateRegexReplacementTaint then creates that array.
     */
    public abstract boolean shouldPropagateRegexReplacementTaint(int resultLength);

    public abstract TaintData[] allocatePropagateRegexReplacementTaint(int destLength, int capacityHint);

}
