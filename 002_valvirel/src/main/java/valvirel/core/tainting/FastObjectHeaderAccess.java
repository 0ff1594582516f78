package valvirel.core.tainting;

import valvirel.core.config.Flag;
import valvirel.core.logging.ConsoleLogger;
import valvirel.core.utils.UnsafeUtils;

import sun.misc.Unsafe;

/**
 * Reads the identity hash code bits of an object header directly through Unsafe.
 * The hash code mask is either the known OpenJDK layout for the current address size,
 * or, when DetectFastObjectHeaderAccess is set, detected dynamically
 * by invoking System.identityHashCode() on some objects.
 */
public final class FastObjectHeaderAccess {
    private static final long OPENJDK_HASH_CODE_MASK_32BIT = 0xFFFFFF80L; // 32-bit address size
    private static final long OPENJDK_HASH_CODE_MASK_64BIT = 0x7FFFFFFF00L; // 64-bit address size
    private static final long NO_HASH_CODE_MASK = 0L;
    private static final Unsafe UNSAFE = UnsafeUtils.UNSAFE;
    /**
     * The mask returned by detectHashCodeMask when detection is enabled,
     * otherwise the OpenJDK mask for the address size, or NO_HASH_CODE_MASK if none is known.
     */
    public static long hashCodeMask = selectHashCodeMask(); // NB static initialization order: UNSAFE must be set first
    
    /**
     * Detection takes priority over the address size. Any address size other than 4 or 8 gives
     * NO_HASH_CODE_MASK, and that turns the header check off.
     */
    private static long selectHashCodeMask() {
        if (Flag.getBoolean("com.obnonex.DetectFastObjectHeaderAccess")) {
            return detectHashCodeMask();
        } else {
            int size = UnsafeUtils.addressSize();
            if ((size == 4)) return OPENJDK_HASH_CODE_MASK_32BIT;
            else if ((size == 8)) return OPENJDK_HASH_CODE_MASK_64BIT;
            else return NO_HASH_CODE_MASK;
        }
    }
    
    /**
     * Confirm that hashCodeMask detected or selected is valid
     */
    static void verifyInitialization() {
        // A failed check resets the mask, so isMaybeHashed falls back to returning true for every
        // non-null object.
        if (!checkFastAccess(hashCodeMask)) {
            // the mask did not work; disable fast header access
            hashCodeMask = NO_HASH_CODE_MASK;
        }
    }

    static boolean wasInitializationSuccessful() {
        return hashCodeMask != NO_HASH_CODE_MASK;
    }
    
    private static long detectHashCodeMask() {
        // combine the masks of many objects so that hash codes with zero bits do not hide part of the mask
        long hashCodeMask = 0L;
        for (int i = 0; i < 100; i++) {
            hashCodeMask |= computeHashCodeMask();
        }
        return hashCodeMask;
    }

    /**
     * Reads the header word at offset 0 before and after hashing. XOR keeps only the bits that
     * changed, and all of them count as hash bits.
     */
    private static long computeHashCodeMask() {
        Object testObject = new Object();
        long before = UNSAFE.getLong(testObject, 0L);
        System.identityHashCode(testObject);
        long after = UNSAFE.getLong(testObject, 0L);
        return before ^ after;
    }
    
    private static boolean checkFastAccess(long hashCodeMask) {
        // A mismatch is only logged. The checks below still run against the given mask.
        if (detectHashCodeMask() != hashCodeMask) {
            ConsoleLogger.getInstance().warning("com.obnonex.UseFastObjectHeaderAccess", "header auto-detection FAILED");
        }
        
        final Object testObject = new Object();
        long zeroHeader = UNSAFE.getLong(testObject, 0L);
        // A new object has not been hashed yet, so its hash bits must all be zero.
        if ((zeroHeader & hashCodeMask) != 0L) {
            ConsoleLogger.getInstance().warning("com.obnonex.UseFastObjectHeaderAccess", "zero header error; fast header access will be DISABLED");
            return false;
        }
        int hashCode = System.identityHashCode(testObject);
        long proposedHashCode = UNSAFE.getLong(testObject, 0L);
        if ((proposedHashCode & hashCodeMask) == 0L) {
            ConsoleLogger.getInstance().warning("com.obnonex.UseFastObjectHeaderAccess", "non-zero header error; fast header access will be DISABLED");
            return false;
        }
        // Worked example: with mask 0xF0 the shift is 4, so a header of 0x53 gives (0x50 >>> 4) =
        // 5.
        final int zeroCount = Long.numberOfTrailingZeros(hashCodeMask);
        final long shiftedProposedHashCode = (proposedHashCode & hashCodeMask) >>> zeroCount;
        // the hash bits in the header must equal System.identityHashCode()
        if (hashCode != shiftedProposedHashCode) {
            ConsoleLogger.getInstance().warning("com.obnonex.UseFastObjectHeaderAccess", "header error; fast header access will be DISABLED");
            return false;
        }

        return true;
    }
    
    /**
     * 
     * @param o
     * @return False if the object is null or its header shows it has definitely not been hashed.
     * True if it may have been hashed, including when no hash code mask is known.
     * May be called in performance critical code.
     */
    static boolean isMaybeHashed(Object o) {
        if (o != null) {
            // The static field is read once into a local so the test and the check use the same
            // value.
            long mask = hashCodeMask;
            if (mask != NO_HASH_CODE_MASK) {
                long hashWord = UNSAFE.getLong(o, 0L);
                if ((hashWord & mask) == 0L) {
                    return false;
                }
            }
            return true;
        }
        // Null is never reported as hashed.
        return false;
    }
}
