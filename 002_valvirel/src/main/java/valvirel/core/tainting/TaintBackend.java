/*
 * Holds the global tainting switch and is the TaintingService that reads and writes per-character
 * TaintData on strings, builders, char arrays and byte arrays through a TaintStore. Tainting is
 * turned on while at least one configured taint source has been enabled more times than it has
 * been disabled, with per-source counts kept under the object's lock. Every write path drops taint
 * arrays longer than maxTaintedStringLength. String writes through the deprecated setter also skip
 * strings whose hash is already cached, unless the store or JVM allows tainting them.
 */
package valvirel.core.tainting;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;

import valvirel.core.env.JREInfo;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;
import valvirel.core.utils.StringInternals;
import valvirel.core.utils.UnsafeUtils;

final public class TaintBackend implements TaintingService {

    private final TaintStore taintStore;
    /**
     * Whether taint may be set on a string whose hash field is already filled in, resolved once in
     * the constructor.
     */
    private final boolean canTaintHashedStrings;
    private final int maxTaintedStringLength;
    /**
     * Volatile so that unsynchronized readers of isTaintingEnabled see changes made under the
     * lock.
     */
    private volatile boolean isTaintingEnabled;
    /**
     * Only these sources are ever counted; enabling or disabling any other source has no effect.
     */
    private final EnumSet<TaintSource> activeTaintSources;
    /**
     * Nesting count for each enabled source. A source is present only while its count is above
     * zero.
     */
    private final EnumMap<TaintSource, Integer> enabledSources = new EnumMap<TaintSource, Integer>(TaintSource.class);

    public TaintBackend(TaintStore taintStore, Boolean canTaintHashedStrings,
                        boolean taintingEnabledByDefault, int maxTaintedStringLength,
                        EnumSet<TaintSource> taintSources) {
        this.taintStore = taintStore;
        this.canTaintHashedStrings = figureOutIfCanTaintHashedString(canTaintHashedStrings, taintStore);
        this.isTaintingEnabled = taintingEnabledByDefault;
        this.maxTaintedStringLength = maxTaintedStringLength;
        this.activeTaintSources = taintSources;
    }

    static boolean jvmSupportsTaintedHashcodes(JREInfo hostInfo) {
        return hostInfo.isOpenJDK() || hostInfo.isOracle();
    }

    @Override
    public synchronized boolean isTaintSourceEnabled(TaintSource sourceToCheck) {
        return enabledSources.containsKey(sourceToCheck);
    }

    @Override
    public boolean isTaintingEnabled() {
        return isTaintingEnabled;
    }

    @Override
    public synchronized void setTaintingEnabled(EnumSet<TaintSource> sourcesToSet) {
        // Enabling {A} twice and disabling it once leaves A at count 1, so tainting stays on.
        for(TaintSource source : activeTaintSources) {
            if(sourcesToSet.contains(source)) {
                if(enabledSources.containsKey(source))
                    enabledSources.put(source, enabledSources.get(source)+1);
                else
                    enabledSources.put(source, 1);
            }
        }

        resetTaintMode();
    }

    @Override
    public synchronized void setTaintingDisabled(EnumSet<TaintSource> sourcesToSet) {
        for(TaintSource source : activeTaintSources) {
            if(sourcesToSet.contains(source)) {
                if(!enabledSources.containsKey(source))
                    BuiltInSelfTest.TAINTING.failIfEnabled("disabling taint source [" + source + "] without enabling it first");
                else {
                    enabledSources.put(source, enabledSources.get(source) - 1);

                    // Removing the key at zero keeps containsKey and isEmpty true only for sources
                    // that are really enabled.
                    if(enabledSources.get(source) == 0)
                        enabledSources.remove(source);
                }
            }
        }

        resetTaintMode();
    }

    private boolean figureOutIfCanTaintHashedString(Boolean userSelection,
                                                    TaintStore taintStore) {
        // An explicit setting wins. Otherwise hashed strings can be tainted when the store does
        // not use the hash code field, or when the host JVM is OpenJDK or Oracle.
        if(userSelection != null)
            return userSelection;

        if(!taintStore.isStringHashcodeTainted()) //can taint hashcodes
            return true;

        return jvmSupportsTaintedHashcodes(JREInfo.getHostInfo());
    }

    private void setTaintingEnabled(boolean enabled) {
        if(isTaintingEnabled == enabled)
            return;

        // Debugger state is reset only on a real transition, because of the early return when the
        // mode is unchanged.
        TaintDebugger.resetState();

        isTaintingEnabled = enabled;

        VMLog.info(LogCategory.TAINTING, "Memory-Tainting mode set to " + (enabled ? "ENABLED" : "DISABLED"));
    }

    private void resetTaintMode() {
        setTaintingEnabled(!enabledSources.isEmpty());
    }

    @Override
    public boolean isTainted(String string) {
        return string != null && taintStore.isTainted(string);
    }

    @Override
    public boolean isTainted(final StringBuilder string) {
        return string != null && taintStore.isTainted(string);
    }

    @Override
    public boolean isTainted(final StringBuffer string) {
        return string != null && taintStore.isTainted(string);
    }

    @Override
    public boolean isNotTainted(String string) {
        return string == null || !taintStore.isTainted(string);
    }

    @Override
    public boolean isNotTainted(final StringBuilder string) {
        return string == null || !taintStore.isTainted(string);
    }

    @Override
    public boolean isNotTainted(final StringBuffer string) {
        return string == null || !taintStore.isTainted(string);
    }

    /**
     * Arrays over the size limit are replaced by null, so oversized data clears taint rather than
     * being truncated.
     */
    private TaintData[] checkTaintDataSize(TaintData[] data) {
        if(data != null && data.length > maxTaintedStringLength)
            return null;

        return data;
    }

    private boolean isStringHashed(String string) {
        // Reads the String's cached hash field directly, without calling hashCode(), which would
        // fill it in.
        final int hashCode = UnsafeUtils.getInt(string, StringInternals.STRING_HASH_OFFSET);

        if(hashCode != 0) {
            if(taintStore.isTainted(string)) //we know we can't hash if the string is tainted
                return false;

            return true; //string has non-zero, hash, but not tainted.  Maybe someone just set a string's bytes directly and skipped/missed taint propagation!
        }

        // A zero field means either no hash has been cached yet or the real hash is zero.
        // Computing the hash tells the two apart.
        return HashcodeHelper.computeHashCode(string) == 0;
    }

    @Override
    public void clearTaintData(String string) {
        if(string != null)
            setTaintDataUnsafe(string, null, true);
    }

    @Override
    public String newTaintedString(String string, TaintData data) {
        if(string != null) {
            // Taint is attached to a fresh copy, never to the caller's String object.
            string = new String(string);

            if(data != null) {
                final int length = string.length();

                // Strings longer than the limit are returned as untainted copies.
                if(length <= maxTaintedStringLength) {
                    final TaintData[] dataArray = new TaintData[length];
                    // Every character gets the same TaintData.
                    Arrays.fill(dataArray, data);

                    setTaintDataUnsafe(string, dataArray, true);
                }
            }
        }

        return string;
    }

    @Override
    public String newTaintedString(char[] chars, TaintData[] data) {
        if(chars != null)
            return newTaintedString(chars, 0, chars.length, data);

        return null;
    }

    @Override
    public String newTaintedString(char[] chars, int off, int length, TaintData[] data) {
        String string = null;
        if(chars != null) {
            string = new String(chars, off, length);
            data = checkTaintDataSize(data);
            if(data != null)
                setTaintDataUnsafe(string, data, true);
        }

        return string;
    }

    @Override
    public String newTaintedString(String string, TaintData[] data) {
        if(string != null) {
            string = new String(string);
            data = checkTaintDataSize(data);

            if(data != null)
                setTaintDataUnsafe(string, data, true);
        }

        return string;
    }

    private void setTaintDataUnsafe(String string, TaintData[] data, boolean canTaintHashedStrings) {
        taintStore.setTaintData(string, data, canTaintHashedStrings);
    }

    @Override
    @Deprecated
    public void setTaintDataDeprecated(String string, TaintData[] data) {
        // Returns without changes when the string's hash is cached and hashed strings may not be
        // tainted. Otherwise oversized data becomes null, which clears the string's taint.
        if(string != null &&
           (canTaintHashedStrings || !isStringHashed(string))) {
            data = checkTaintDataSize(data);
            setTaintDataUnsafe(string, data, canTaintHashedStrings);
        }
    }

    @Override
    public void setTaintData(final StringBuilder string, TaintData[] data) {
        if (string != null) {
            data = checkTaintDataSize(data);
            taintStore.setTaintData(string, data);
        }
    }

    @Override
    public void updateTaintData(final StringBuilder string, final TaintData[] oldData, TaintData[] newData) {
        if (string != null) {
            newData = checkTaintDataSize(newData);
            taintStore.updateTaintData(string, oldData, newData);
        }
    }

    @Override
    public void setTaintData(final StringBuffer string, TaintData[] data) {
        if (string != null) {
            data = checkTaintDataSize(data);
            taintStore.setTaintData(string, data);
        }
    }

    @Override
    public void updateTaintData(final StringBuffer string, final TaintData[] oldData, TaintData[] newData) {
        if (string != null) {
            newData = checkTaintDataSize(newData);
            taintStore.updateTaintData(string, oldData, newData);
        }
    }

    @Override
    public TaintData[] getTaintData(String string) {
        if(string != null)
            return taintStore.getTaintData(string);

        return null;
    }

    @Override
    public TaintData[] getTaintData(final StringBuilder string) {
        if (string != null)
            return taintStore.getTaintData(string);
        return null;
    }

    @Override
    public TaintData[] getTaintData(final StringBuffer string) {
        if (string != null)
            return taintStore.getTaintData(string);
        return null;
    }

    @Override
    public TaintData[] getTaintData(char[] chars) {
        if(chars != null)
            return taintStore.getTaintData(chars);

        return null;
    }

    @Override
    public void setTaintData(char[] chars, TaintData[] data) {
        if(chars != null && chars.length <= maxTaintedStringLength) {
            // Arrays.copyOf fits the taint to the array: extra entries are cut and missing ones
            // are filled with null. Arrays over the limit are left as they are.
            if(chars.length != data.length)
                data = Arrays.copyOf(data, chars.length);

            taintStore.setTaintData(chars, data);
        }
    }

    @Override
    public void updateTaintData(final char[] chars, final int dataStart, final TaintData[] from, final int fromStart, final int length) {
        if(chars != null && chars.length <= maxTaintedStringLength)
            taintStore.updateTaintData(chars, dataStart, from, fromStart, length);
    }

    @Override
    public boolean isTainted(char[] chars) {
        if(chars != null)
            return taintStore.isTainted(chars);

        return false;
    }

    @Override
    public boolean isNotTainted(char[] chars) {
        return !isTainted(chars);
    }

    @Override
    public String toTaintedString(char[] chars, int off, int length) {
        if (chars == null) return null;

        TaintData[] data = getTaintData(chars);

        if (data != null) {
            // Takes the taint for off..off+length. A range running past the end is padded with
            // nulls. An invalid offset or a non-positive length gives an untainted string.
            if (off >= 0 && off < data.length && length > 0)
                data = Arrays.copyOfRange(data, off, off + length);
            else
                data = null;
        }

        return newTaintedString(chars, off, length, data);
    }

    @Override public TaintData[] getTaintData(final byte[] bytes) {
        if(bytes != null)
            return taintStore.getTaintData(bytes);
        return null;
    }

    @Override public void setTaintData(final byte[] bytes, TaintData[] data) {
        // Same fitting and size rules as the char[] version.
        if(bytes != null && bytes.length <= maxTaintedStringLength) {
            if(bytes.length != data.length)
                data = Arrays.copyOf(data, bytes.length);
            taintStore.setTaintData(bytes, data);
        }
    }

    @Override
    public void updateTaintData(final byte[] bytes, final int dataStart, final TaintData[] from, final int fromStart, final int length) {
        if(bytes != null && bytes.length <= maxTaintedStringLength)
            taintStore.updateTaintData(bytes, dataStart, from, fromStart, length);
    }

    @Override public boolean isTainted(final byte[] bytes) {
        if(bytes != null)
            return taintStore.isTainted(bytes);
        return false;
    }

    @Override public boolean isNotTainted(final byte[] bytes) {
        return !isTainted(bytes);
    }

    @Override
    public int maxTaintSize() {
        return maxTaintedStringLength;
    }

    @Override
    public boolean isUsingCapacityExpansion() {
        return taintStore.isUsingCapacityExpansion();
    }
}
