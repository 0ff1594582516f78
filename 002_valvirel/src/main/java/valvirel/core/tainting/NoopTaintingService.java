/*
 * Implements the taint query, switch and service interfaces so that nothing is ever tainted. Every
 * getTaintData returns null, every isTainted returns false and every isNotTainted returns true,
 * tainting and each source report disabled, and all setters and updaters do nothing. The
 * string-building methods still return the proper text from their inputs and drop the taint data,
 * so code that creates strings through the service keeps working when tainting is off. The class
 * has no fields, so the shared INSTANCE can serve every caller.
 */
package valvirel.core.tainting;

import java.util.EnumSet;

public class NoopTaintingService implements TaintInformationService, TaintSwitch, TaintingService {

    /**
     * Shared instance; holding no state, it can be used by any number of callers at once.
     */
    public static final NoopTaintingService INSTANCE = new NoopTaintingService();

    @Override
    public TaintData[] getTaintData(String s) {
        // Null stands for no taint data, so callers must check for null before reading an entry.
        return null;
    }

    @Override
    public TaintData[] getTaintData(byte[] bytes) { return null; }

    @Override
    public TaintData[] getTaintData(char[] chars) {
        return null;
    }

    @Override
    public TaintData[] getTaintData(StringBuffer s) {
        return null;
    }

    @Override
    public TaintData[] getTaintData(StringBuilder s) {
        return null;
    }

    @Override
    public boolean isTainted(String s) {
        return false;
    }

    @Override
    public boolean isNotTainted(String s) {
        // Always the opposite of isTainted, so either check gives the same answer.
        return true;
    }

    @Override
    public boolean isTainted(byte[] s) { return false; }

    @Override
    public boolean isNotTainted(byte[] s) { return true; }

    @Override
    public boolean isTainted(char[] chars) {
        return false;
    }

    @Override
    public boolean isNotTainted(char[] s) {
        return true;
    }

    @Override
    public boolean isTainted(StringBuffer s) {
        return false;
    }

    @Override
    public boolean isNotTainted(StringBuffer s) {
        return true;
    }

    @Override
    public boolean isTainted(StringBuilder s) {
        return false;
    }

    @Override
    public boolean isNotTainted(StringBuilder s) {
        return true;
    }

    @Override
    public boolean isTaintingEnabled() {
        return false;
    }

    @Override
    public boolean isTaintSourceEnabled(TaintSource source) {
        return false;
    }

    /**
     * Has no effect: isTaintingEnabled and isTaintSourceEnabled stay false afterwards.
     */
    @Override
    public void setTaintingEnabled(EnumSet<TaintSource> sources) {

    }

    @Override
    public void setTaintingDisabled(EnumSet<TaintSource> sources) {

    }

    @Override
    public String newTaintedString(String s, TaintData[] taintData) {
        // Returns the same string object; the taint data is dropped.
        return s;
    }

    @Override
    public String newTaintedString(char[] characters, TaintData[] taintData) {
        // The String constructor copies the chars, so later changes to the array do not change the
        // result; a null array throws NullPointerException.
        return new String(characters);
    }

    @Override
    public String newTaintedString(String s, TaintData taintData) {
        return s;
    }

    @Override
    public String newTaintedString(char[] characters, int offset, int length, TaintData[] taintData) {
        // The String constructor checks offset and length against the array and throws
        // IndexOutOfBoundsException when the range falls outside it.
        return new String(characters, offset, length);
    }

    @Override
    public void clearTaintData(String str) {
    }

    @Override
    public void setTaintDataDeprecated(String string, TaintData[] newTaintData) {

    }

    @Override
    public String toTaintedString(char[] characters, int offset, int length) {
        return new String(characters, offset, length);
    }

    @Override
    public void setTaintData(byte[] bytes, TaintData[] taintData) { }

    @Override
    public void updateTaintData(byte[] bytes, int offset, TaintData[] dataToAdd, int taintDataOffset, int length) { }

    @Override
    public void setTaintData(char[] chars, TaintData[] taintData) { }

    @Override
    public void updateTaintData(char[] chars, int offset, TaintData[] dataToAdd, int taintDataOffset, int length) { }

    @Override
    public void setTaintData(StringBuffer stringBuffer, TaintData[] taintDatas) {

    }

    @Override
    public void updateTaintData(StringBuffer stringBuffer, TaintData[] oldTaintData, TaintData[] newTaintData) {

    }

    @Override
    public void setTaintData(StringBuilder stringBuilder, TaintData[] taintDatas) {

    }

    @Override
    public void updateTaintData(StringBuilder stringBuilder, TaintData[] oldTaintData, TaintData[] newTaintData) {

    }

    @Override
    public int maxTaintSize() {
        // Returns -1 whatever the state, since this service keeps no taint.
        return -1;
    }

    @Override
    public boolean isUsingCapacityExpansion() {
        return false;
    }
}
