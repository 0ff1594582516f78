/*
 * Keeps taint as a plain array with one TaintData slot per char, where a null slot or a null array
 * means untainted, and performs the operations with System.arraycopy and Arrays.fill. Each
 * requiresX method tells the caller whether X would change anything, so callers skip work when no
 * array exists or nothing moves. maxCapacity caps array size: the growing operations return null
 * when the new length exceeds it, and several requires methods answer false when no array exists
 * yet and the result would pass it. Arrays may be longer than the string; reallocations use the
 * caller's capacityHint clamped to maxCapacity.
 */
package valvirel.core.tainting.data;

import java.util.Arrays;

import valvirel.core.tainting.TaintData;

public class NaiveTaintDataOperations extends TaintDataOperations {

    /**
     * Largest taint array this class builds; each capacity-hinted allocation is clamped to it with
     * Math.min.
     */
    private final int maxCapacity;

    public NaiveTaintDataOperations(int maxCapacity) {
        this.maxCapacity = maxCapacity;
    }

    @Override
    public boolean requiresClearCharAt(TaintData[] data, int charOffset) {
        // A null array already means no char is tainted, so clearing is only needed when an array
        // exists.
        return data != null;
    }

    @Override
    public TaintData[] clearCharAt(TaintData[] data, int charOffset) {
        data[charOffset] = null;
        return data;
    }

    @Override
    public boolean requiresSetLength(TaintData[] data, int oldLength, int newLength) {
        return data != null && oldLength != newLength;
    }

    @Override
    public TaintData[] setLength(TaintData[] data, int oldLength, int newLength, int capacityHint) {
        // Past the cap the result is null, not a truncated array.
        if (newLength > this.maxCapacity) {
            return null;
        }

        // Shrinking nulls the dropped slots [newLength, oldLength) so that a later grow does not
        // bring back stale taints for the new chars.
        if (newLength < oldLength) {
            Arrays.fill(data, newLength, oldLength, null);
            return data;
        }

        // Growing past the array copies the live prefix into min(capacityHint, maxCapacity) slots;
        // e.g. old 3, new 5, array 4, hint 8, cap 6 gives a 6-slot array with slots 0..2 copied.
        // capacityHint has to be at least newLength for the result to fit.
        if (data.length < newLength) {
            TaintData[] result = new TaintData[Math.min(capacityHint, this.maxCapacity)];
            System.arraycopy(data, 0, result, 0, oldLength);
            return result;
        }

        return data;
    }

    @Override
    public boolean requiresDelete(TaintData[] data, int oldLength, int newLength, int deleteFrom) {
        return data != null && newLength < oldLength;
    }

    @Override
    public TaintData[] delete(TaintData[] data, int oldLength, int newLength, int deleteFrom) {
        // Example: old 10, new 7, deleteFrom 2 gives deletedCount 3 and tailLength 5, so slots
        // 5..9 move to 2..6 and slots 7..9 are then nulled.
        int deletedCount = oldLength - newLength;
        int tailLength = newLength - deleteFrom;
        System.arraycopy(data, deleteFrom + deletedCount, data, deleteFrom, tailLength);
        Arrays.fill(data, newLength, oldLength, null);
        return data;
    }

    @Override
    public boolean requiresInsert(TaintData[] into, int oldLength, int newLength, int insertOffset, TaintData[] from, int fromStart) {
        // Nothing moves when no chars are inserted. With source taints an array must be built,
        // unless none exists and the result passes the cap, where insert would return null anyway;
        // with from null only an existing array needs its tail shifted.
        if (oldLength == newLength) {
            return false;
        }

        if (from != null) {
            if (into == null && newLength > this.maxCapacity) {
                return false;
            }
            return true;
        }

        return into != null;
    }

    @Override
    public TaintData[] insert(TaintData[] into, int oldLength, int newLength, int insertOffset, TaintData[] from, int fromStart, int capacityHint) {
        if (newLength > this.maxCapacity) {
            return null;
        }

        int insertCount = newLength - oldLength;
        if (into != null && newLength <= into.length) {
            // In place, the tail first moves right by insertCount (arraycopy copes with the
            // overlap), then the gap gets from's taints or nulls, since it still holds the old
            // taints that were shifted out of it.
            System.arraycopy(into, insertOffset, into, insertOffset + insertCount, oldLength - insertOffset);
            if (from != null) {
                System.arraycopy(from, fromStart, into, insertOffset, insertCount);
            } else {
                Arrays.fill(into, insertOffset, insertOffset + insertCount, null);
            }

            return into;
        } else {
            // A fresh array is all null, so the gap needs no fill when from is null; the prefix
            // and tail are copied around it.
            TaintData[] result = new TaintData[Math.min(capacityHint, this.maxCapacity)];
            if (into != null) {
                System.arraycopy(into, 0, result, 0, insertOffset);
                System.arraycopy(into, insertOffset, result, insertOffset + insertCount, oldLength - insertOffset);
            }

            if (from != null) {
                System.arraycopy(from, fromStart, result, insertOffset, insertCount);
            }

            return result;
        }
    }

    @Override
    public boolean requiresGrowAt(TaintData[] into, int oldLength, int newLength, int growOffset) {
        return into != null && oldLength < newLength;
    }

    @Override
    public TaintData[] growAt(TaintData[] into, int oldLength, int newLength, int growOffset, int capacityHint) {
        if (newLength > this.maxCapacity) {
            return null;
        }

        int growSize = newLength - oldLength;
        // Same shift as in insert, with the opened gap always cleared to untainted.
        if (newLength <= into.length) {
            System.arraycopy(into, growOffset, into, growOffset + growSize, oldLength - growOffset);
            Arrays.fill(into, growOffset, growOffset + growSize, null);
            return into;
        }

        TaintData[] result = new TaintData[Math.min(capacityHint, this.maxCapacity)];
        System.arraycopy(into, 0, result, 0, growOffset);
        System.arraycopy(into, growOffset, result, growOffset + growSize, oldLength - growOffset);
        return result;
    }

    @Override
    public boolean requiresAppend(TaintData[] into, int oldLength, int newLength, TaintData[] from, int fromStart) {
        if (oldLength == newLength) {
            return false;
        }

        if (from != null) {
            if (into == null && newLength > this.maxCapacity) {
                return false;
            }
            return true;
        }

        return into != null;
    }

    @Override
    public TaintData[] append(TaintData[] into, int oldLength, int newLength, TaintData[] from, int fromStart, int capacityHint) {
        if (newLength > this.maxCapacity) {
            return null;
        }

        // In place with from null, slots [oldLength, newLength) are left as they are; setLength,
        // delete and replace null the slots they free when shrinking.
        if (into != null && newLength <= into.length) {
            if (from != null) {
                int appendLength = newLength - oldLength;
                System.arraycopy(from, fromStart, into, oldLength, appendLength);
            }
            return into;
        } else {
            TaintData[] result = new TaintData[Math.min(capacityHint, this.maxCapacity)];
            if (into != null) {
                System.arraycopy(into, 0, result, 0, oldLength);
            }

            if (from != null) {
                int appendLength = newLength - oldLength;
                System.arraycopy(from, fromStart, result, oldLength, appendLength);
            }
            return result;
        }
    }

    @Override
    public boolean requiresGrowAtEnd(TaintData[] data, int oldLength, int newLength) {
        return data != null && oldLength != newLength;
    }

    @Override
    public TaintData[] growAtEnd(TaintData[] data, int oldLength, int newLength, int capacityHint) {
        if (newLength > this.maxCapacity) {
            return null;
        }

        // Spare capacity past oldLength is reused without clearing.
        if (newLength <= data.length) {
            return data;
        }

        TaintData[] result = new TaintData[Math.min(capacityHint, this.maxCapacity)];
        System.arraycopy(data, 0, result, 0, oldLength);
        return result;
    }

    @Override
    public boolean requiresTrim(TaintData[] data, int length, int oldCapacity, int newCapacity) {
        // Skips reallocation when the array already has newCapacity slots or the capacity is not
        // changing.
        return data != null && data.length != newCapacity && oldCapacity != newCapacity;
    }

    @Override
    public TaintData[] trim(TaintData[] data, int length, int oldCapacity, int newCapacity) {
        // Only the first length taints are kept, so length must fit in the clamped size.
        TaintData[] result = new TaintData[Math.min(newCapacity, this.maxCapacity)];
        System.arraycopy(data, 0, result, 0, length);
        return result;
    }

    @Override
    public boolean requiresCopy(TaintData[] data, int length, int capacity) {
        return data != null && length > 0;
    }

    @Override
    public TaintData[] copy(TaintData[] data, int length, int capacity) {
        if (length > this.maxCapacity) {
            return null;
        }

        TaintData[] result = new TaintData[Math.min(capacity, this.maxCapacity)];
        System.arraycopy(data, 0, result, 0, length);
        return result;
    }

    @Override
    public boolean requiresCopy(TaintData[] data) {
        return data != null;
    }

    @Override
    public TaintData[] copy(TaintData[] data) {
        // An array clone is shallow: the copy shares the same TaintData objects.
        return data.clone();
    }

    @Override
    public boolean requiresFuzzyCopy(TaintData[] data, int targetLength) {
        return data != null && targetLength > 0 && targetLength <= this.maxCapacity;
    }

    @Override
    public TaintData[] fuzzyCopy(TaintData[] data, int requiredLength) {
        if (requiredLength < 1 || data == null || data.length < 1) {
            return null;
        }

        if (data.length == requiredLength) {
            return data.clone();
        }

        TaintData[] result = new TaintData[requiredLength];
        // Maps each result slot back to a source slot by scaling, with long so that i * dataLength
        // cannot overflow int. Example: 4 taints stretched to 6 read source indexes 0,0,1,2,2,3; 6
        // squeezed to 3 read 0,2,4.
        long dataLength = data.length;
        for (int i = 0; i < requiredLength; i++) {
            int index = (int) (((long) i * dataLength) / requiredLength);
            result[i] = data[index];
        }

        return result;
    }

    @Override
    public boolean requiresSlice(TaintData[] data, int fromStart, int fromEnd) {
        return data != null && fromEnd > fromStart;
    }

    @Override
    public TaintData[] slice(TaintData[] data, int fromStart, int fromEnd) {
        TaintData[] result = new TaintData[fromEnd - fromStart];
        System.arraycopy(data, fromStart, result, 0, result.length);
        return result;
    }

    @Override
    public boolean requiresReplace(TaintData[] into, int oldLength, int newLength, int intoStart, int intoEnd, TaintData[] from, int fromStart) {
        // Unlike insert and append there is no early false for equal lengths, since a same-length
        // replacement still changes which chars are tainted.
        if (from != null) {
            if (into == null && newLength > this.maxCapacity) {
                return false;
            }
            return true;
        }

        return into != null;
    }

    @Override
    public TaintData[] replace(TaintData[] into, int oldLength, int newLength, int intoStart, int intoEnd, TaintData[] from, int fromStart, int capacityHint) {
        if (newLength > this.maxCapacity) {
            return null;
        }

        if (into != null && newLength <= into.length) {
            int lengthChange = newLength - oldLength;
            // Moves the tail after intoEnd by lengthChange and nulls slots freed by shrinking.
            // Example: old 8, replacing [2,5) with one char, new 6: lengthChange -2, slots 5..7
            // move to 3..5, slots 6..7 are cleared, and lengthChange + removedCount = 1 taint from
            // from lands at 2.
            System.arraycopy(into, intoEnd, into, intoEnd + lengthChange, oldLength - intoEnd);
            if (newLength < oldLength) {
                Arrays.fill(into, newLength, oldLength, null);
            }

            if (from != null) {
                int removedCount = intoEnd - intoStart;
                System.arraycopy(from, fromStart, into, intoStart, lengthChange + removedCount);
            } else {
                // Clears the replacement range [intoStart, intoStart + replacement length), which
                // still holds old taints.
                Arrays.fill(into, intoStart, intoEnd + lengthChange, null);
            }

            return into;
        } else {
            // The prefix before intoStart and the tail after intoEnd are copied around the
            // replacement range, which a fresh array leaves null.
            TaintData[] result = new TaintData[Math.min(capacityHint, this.maxCapacity)];
            if (into != null) {
                int lengthChange = newLength - oldLength;
                System.arraycopy(into, 0, result, 0, intoStart);
                System.arraycopy(into, intoEnd, result, intoEnd + lengthChange, oldLength - intoEnd);
            }

            if (from != null) {
                int lengthChange = newLength - oldLength;
                int removedCount = intoEnd - intoStart;
                System.arraycopy(from, fromStart, result, intoStart, lengthChange + removedCount);
            }
            return result;
        }
    }

    @Override
    public boolean requiresReplaceCharSequence(TaintData[] sourceTaint, TaintData[] replacementTaint, int resultLength) {
        return resultLength <= this.maxCapacity && (sourceTaint != null || replacementTaint != null);
    }

    @Override
    public TaintData[] replaceCharSequence(String source, TaintData[] sourceTaint, String stringPattern, int replacementLength, TaintData[] replacementTaint, int resultLength) {
        TaintData[] result = new TaintData[resultLength];
        // Each of the source.length() + 1 positions gets the replacement followed by one source
        // char, in strides of replacementLength + 1; for "ab" with a one-char replacement,
        // replacement taints go to 0, 2 and 4 and source taints to 1 and 3.
        if (stringPattern.isEmpty()) { // "ab".replace("", "-") is "-a-b-"
            for (int i = 0; i <= source.length(); i++) {
                if (replacementTaint != null) {
                    System.arraycopy(replacementTaint, 0, result, i * (replacementLength + 1), replacementLength);
                }
                if (sourceTaint != null && i < source.length()) {
                    result[i * (replacementLength + 1) + replacementLength] = sourceTaint[i];
                }
            }
            return result;
        }

        int sourcePtr = 0;
        int resultPtr = 0;
        while (sourcePtr < source.length()) {
            // Each match copies the source taints before it and then the replacement taints;
            // untouched slots stay null because result is fresh. Without another match the rest of
            // the source is copied, and a source ending right after a match just leaves the loop.
            int nextEntryStart = source.indexOf(stringPattern, sourcePtr);

            if (nextEntryStart < 0) {
                if (sourceTaint != null) {
                    System.arraycopy(sourceTaint, sourcePtr, result, resultPtr, source.length() - sourcePtr);
                }
                return result;
            }

            int sourceCopyLength = nextEntryStart - sourcePtr;
            if (sourceTaint != null) {
                System.arraycopy(sourceTaint, sourcePtr, result, resultPtr, sourceCopyLength);
            }

            sourcePtr = nextEntryStart + stringPattern.length();
            resultPtr += sourceCopyLength;

            if (replacementTaint != null) {
                System.arraycopy(replacementTaint, 0, result, resultPtr, replacementLength);
            }
            resultPtr += replacementLength;
        }

        return result;
    }

    @Override
    public boolean requiresConcat(TaintData[] data1, TaintData[] data2, int resultLength) {
        return resultLength <= this.maxCapacity && (data1 != null || data2 != null);
    }

    @Override
    public TaintData[] concat(TaintData[] data1, int data1Length, TaintData[] data2, int data2Length) {
        // Sized exactly to both lengths; a null side leaves its range untainted.
        TaintData[] result = new TaintData[data1Length + data2Length];
        if (data1 != null) {
            System.arraycopy(data1, 0, result, 0, data1Length);
        }
        if (data2 != null) {
            System.arraycopy(data2, 0, result, data1Length, data2Length);
        }
        return result;
    }

    @Override
    public boolean requiresCloneForReverse(TaintData[] data, int length, int capacity) {
        // Reversal never needs a separate copy here; cloneForReverse hands back the same array.
        return false;
    }

    @Override
    public TaintData[] cloneForReverse(TaintData[] data, int length, int capacity) {
        return data;
    }

    @Override
    public boolean requiresExpandForMatcherQuoteReplacement(TaintData[] data, int length) {
        return data != null && length <= this.maxCapacity;
    }

    @Override
    public boolean shouldPropagateRegexReplacementTaint(int resultLength) {
        return resultLength <= this.maxCapacity;
    }

    @Override
    public TaintData[] allocatePropagateRegexReplacementTaint(int resultLength, int capacityHint) {
        // The size ignores resultLength and is capacityHint clamped to the cap.
        return new TaintData[Math.min(capacityHint, this.maxCapacity)];
    }
}
