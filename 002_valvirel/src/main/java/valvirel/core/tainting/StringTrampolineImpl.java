/*
 * Intercepts String operations such as case changes, substring, concat, replace, split, trim, and
 * conversion to char or byte arrays, and carries per-character taint from the source strings to
 * each result. Each method first runs the real String operation. It then reads the source's
 * TaintData array from the TaintingService and asks TaintDataOperations whether a new array is
 * needed. If one is, it stores a copied, sliced or merged array on the result. Taint is indexed by
 * character position, so a result whose positions no longer line up with the source, such as a
 * case change that alters the length, is left untainted.
 */
package valvirel.core.tainting;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

import valvirel.core.tainting.data.TaintDataOperations;
import valvirel.core.trampolines.FastStringTrampoline;
import valvirel.core.utils.StringCharsetUtils;

public class StringTrampolineImpl extends FastStringTrampoline {

    /**
     * Reads and stores the TaintData arrays attached to strings, builders and arrays.
     */
    private final TaintingService taintingService;
    /**
     * Decides whether taint must be copied, sliced or merged, and builds the new arrays.
     */
    private final TaintDataOperations taintDataOps;

    public StringTrampolineImpl(TaintingService taintingService, TaintDataOperations taintDataOps) {
        this.taintingService = taintingService;
        this.taintDataOps = taintDataOps;

        // Under unit tests the inherited implementation is a TestStringTrampolineImpl, which is
        // handed this instance to exercise.
        if(getImpl() instanceof TestStringTrampolineImpl) //impl gets replaced by a test impl if in a unit test
            ((TestStringTrampolineImpl)getImpl()).test(this);
    }

    @Override
    protected byte[] RI_getBytes(String string, Object charset) {
        return getBytes(string, charset);
    }

    public static byte[] getBytes(String string, Object charset) {
        return StringCharsetUtils.getBytes(string, (Charset)charset);
    }

    @Override
    protected final String toLowerCaseImpl(String string) {
        String result = string.toLowerCase();

        propagateTaintForCaseChange(string, result);

        return result;
    }

    @Override
    protected final String toUpperCaseImpl(String string) {
        String result = string.toUpperCase();

        propagateTaintForCaseChange(string, result);

        return result;
    }

    @Override
    protected final String toLowerCaseImpl(String string, Object locale) {
        String result = string.toLowerCase((Locale)locale);

        propagateTaintForCaseChange(string, result);

        return result;
    }

    @Override
    protected final String toUpperCaseImpl(String string, Object locale) {
        String result = string.toUpperCase((Locale)locale);

        propagateTaintForCaseChange(string, result);

        return result;
    }

    /**
     * Copies the source taint unchanged onto the case-changed string, which only works while
     * character positions match one to one.
     */
    private void propagateTaintForCaseChange(String originalString, String newString) {
        // Case mapping can change length: "ß".toUpperCase() gives "SS", so index 0 of the result
        // could not be matched to a source position and no taint is set.
        if(newString.length() != originalString.length()) {
            return;
        }

        final TaintData[] data = taintingService.getTaintData(originalString);

        if(taintDataOps.requiresCopy(data))
            taintingService.setTaintDataDeprecated(newString, taintDataOps.copy(data));
    }

    @Override
    protected final String substringImpl(String string, int beginIndex) {
        String result = string.substring(beginIndex);

        final TaintData[] data = taintingService.getTaintData(string);

        // The slice runs from beginIndex to the end of the source, which is the same range that
        // substring(beginIndex) keeps.
        if(taintDataOps.requiresSlice(data, beginIndex, string.length()))
            taintingService.setTaintDataDeprecated(result, taintDataOps.slice(data, beginIndex, string.length()));

        return result;
    }

    @Override
    protected final String substringImpl(String string, int start, int end) {
        String result = string.substring(start, end);

        final TaintData[] data = taintingService.getTaintData(string);

        if(taintDataOps.requiresSlice(data, start, end))
            taintingService.setTaintDataDeprecated(result, taintDataOps.slice(data, start, end));

        return result;
    }

    /**
     * Same as the two-argument substring, but returns the CharSequence form that
     * String.subSequence declares.
     */
    @Override
    protected final CharSequence subSequenceImpl(String string, int start, int end) {
        final String result = string.substring(start, end);

        final TaintData[] data = taintingService.getTaintData(string);

        if(taintDataOps.requiresSlice(data, start, end))
            taintingService.setTaintDataDeprecated(result, taintDataOps.slice(data, start, end));

        return result;
    }

    @Override
    protected final String concatImpl(String string, String other) {
        final String result = string.concat(other);

        final int length = result.length();

        // An empty result has no characters to carry taint, so the lookups are skipped.
        if(length > 0) {
            final TaintData[] stringData = taintingService.getTaintData(string);
            final TaintData[] otherData = taintingService.getTaintData(other);

            // Both lengths are passed so that the other string's taint can be placed after the
            // first string's: for "ab" + "cd", the taint of "cd" lands at result indexes 2 and 3.
            if(taintDataOps.requiresConcat(stringData, otherData, length))
                taintingService.setTaintDataDeprecated(result, taintDataOps.concat(
                    stringData, string.length(), otherData, other.length()));
        }

        return result;
    }

    @Override
    protected final String replaceImpl(String string, char oldChar, char newChar) {
        final String result = string.replace(oldChar, newChar);
        // String.replace returns the same object when oldChar does not occur; that string already
        // holds its own taint.
        if (result == string)
            return result;

        final TaintData[] sourceData = taintingService.getTaintData(string);

        if(taintDataOps.requiresCopy(sourceData)) {
            final TaintData[] newData = taintDataOps.copy(sourceData);

            // Each replaced position now holds newChar rather than source data, so its taint is
            // cleared. For "a-b" with '-' replaced by '+', index 1 becomes null and indexes 0 and
            // 2 keep their taint.
            for(int idx=0; idx < string.length(); ++idx) {
                final char chr = string.charAt(idx);

                if(chr == oldChar)
                    newData[idx] = null;
            }

            taintingService.setTaintDataDeprecated(result, newData);
        }

        return result;
    }

    @Override
    protected String replaceImpl(String string, CharSequence pattern, CharSequence replacement) {
        final String stringPattern = pattern == null ? null : pattern.toString();

        String stringReplacement;
        final TaintData[] replacementTaint;
        final Class<?> replacementClass = (replacement == null ? null : replacement.getClass());
        // Taint can only be read for String, StringBuilder and StringBuffer replacements; any
        // other CharSequence contributes text with no taint.
        if(replacementClass == String.class) {
            stringReplacement = (String)replacement;
            replacementTaint = taintingService.getTaintData(stringReplacement);
        } else if(replacementClass == StringBuilder.class) {
            stringReplacement = replacement.toString();
            replacementTaint = taintingService.getTaintData((StringBuilder)replacement);
        } else if(replacementClass == StringBuffer.class) {
            // Locks the buffer so its text and its taint are read from the same state even if
            // another thread changes it.
            synchronized (replacement) {
                stringReplacement = replacement.toString();
                replacementTaint = taintingService.getTaintData((StringBuffer)replacement);
            }
        } else {
            stringReplacement = (replacement == null ? null : replacement.toString());
            replacementTaint = null;
        }

        final String result = string.replace(stringPattern, stringReplacement);
        if(result == string) {
            return result;
        }

        final TaintData[] stringTaint = taintingService.getTaintData(string);

        int resultLength = result.length();
        // Works from the source text, the pattern and the replacement length, so taint can be
        // placed around each spot where the replacement was inserted.
        if(taintDataOps.requiresReplaceCharSequence(stringTaint, replacementTaint, resultLength)) {
            taintingService.setTaintDataDeprecated(result, taintDataOps.replaceCharSequence(string, stringTaint,
                                                                                    stringPattern, replacement.length(),
                                                                                    replacementTaint,
                                                                                    resultLength));
        }

        return result;
    }

    @Override
    protected final String[] splitImpl(String data, String regex, int limit) {
        // With no source taint the plain String.split result is enough.
        if(data == null || regex == null || taintingService.getTaintData(data) == null)
            return data.split(regex, limit); //don't need to taint anything

        char ch = 0;
        // Takes the single-character path only for one character that is not a regex
        // metacharacter, such as ",", or for a backslash followed by a character that is neither a
        // digit nor an ASCII letter, such as "\\.". Surrogate characters are also excluded. Each
        // ((ch-x)|(y-ch)) < 0 test is true when ch lies outside the range x..y.
        if(((regex.length() == 1 &&
             ".$|()[{^?*+\\".indexOf(ch = regex.charAt(0)) == -1) ||
            (regex.length() == 2 &&
             regex.charAt(0) == '\\' &&
             (((ch = regex.charAt(1))-'0')|('9'-ch)) < 0 &&
             ((ch-'a')|('z'-ch)) < 0 &&
             ((ch-'A')|('Z'-ch)) < 0)) &&
           (ch < Character.MIN_HIGH_SURROGATE ||
            ch > Character.MAX_LOW_SURROGATE))
        {
            // Splits by scanning with indexOf, so that each piece can be cut with the inherited
            // substring helper rather than data.substring.
            int count = data.length();
            int off = 0;
            int next = 0;
            boolean limited = limit > 0;
            ArrayList<String> list = new ArrayList<String>();
            while ((next = data.indexOf(ch, off)) != -1) {
                // With a positive limit, the final slot takes the rest of the input. For "a,b,c"
                // with limit 2, "a" is added, then "b,c" is added as the last piece and the loop
                // stops.
                if (!limited || list.size() < limit - 1) {
                    list.add(substring(data, off, next));
                    off = next + 1;
                } else {    //last one
                    list.add(substring(data, off, count));
                    off = count;
                    break;
                }
            }

            // If no match was found, return this
            if (off == 0)
                return new String[]{data};

            // Add remaining segment
            if (!limited || list.size() < limit)
                list.add(substring(data, off, count));

            // Construct result
            int resultSize = list.size();
            // Limit 0 drops trailing empty pieces: "a,b,," first collects [a, b, "", ""] and then
            // returns [a, b].
            if (limit == 0)
                while (resultSize > 0 && list.get(resultSize - 1).length() == 0)
                    resultSize--;
            String[] result = new String[resultSize];
            return list.subList(0, resultSize).toArray(result);
        }
        // Any other regex goes through Pattern.split, which does not use the taint-aware
        // substring.
        return Pattern.compile(regex).split(data, limit);
    }

    @Override
    protected final String[] splitImpl(String string, String regex) {
        // Delegates to the three-argument split with limit 0, matching String.split(regex).
        if(string != null && regex != null && taintingService.getTaintData(string) != null)
            return split(string, regex, 0);

        return string.split(regex);
    }

    @Override
    protected final String trimImpl(String string) {
        final String result = string.trim();

        final TaintData[] sourceData = taintingService.getTaintData(string);

        // trim returns the same object when nothing is removed, and that object keeps its taint.
        // An empty result needs none.
        if(result != string && sourceData != null && result.length() > 0) {
            final int startSectionIndex = findFirstKeptCharacterInTrim(string);
            // For "  ab ", the kept text starts at 2 and ends at 2 + 2 = 4.
            final int endSectionIndex = startSectionIndex + result.length();

            if(taintDataOps.requiresSlice(sourceData, startSectionIndex, endSectionIndex))
                taintingService.setTaintDataDeprecated(result, taintDataOps.slice(sourceData, startSectionIndex, endSectionIndex));
        }

        return result;
    }

    /**
     * Uses the same character <= ' ' test as String.trim, so the returned index matches the first
     * character trim keeps.
     */
    private int findFirstKeptCharacterInTrim(String string) {
        int ptr = 0;

        while (ptr < string.length() && string.charAt(ptr) <= ' ')
            ptr++;

        return ptr;
    }

    @Override
    protected char[] toCharArrayImpl(String string) {
        char [] chars = string.toCharArray();
        if (taintingService.isTainted(string))
            chars = taintToCharArray(string, chars);
        return chars;
    }

    private final char [] taintToCharArray(final String string, char [] chars) {
        TaintData[] data = taintingService.getTaintData(string);

        // The clone keeps the char array from sharing one TaintData array with the string.
        data = data.clone();

        taintingService.setTaintData(chars, data);
        return chars;
    }

    @Override
    protected byte[] getBytesImpl(String string) throws UnsupportedEncodingException {
        byte [] bytes = RI_getBytes(string);
        if (taintingService.isTainted(string))
            bytes = taintGetBytes(string, bytes);
        return bytes;
    }

    private final byte [] taintGetBytes(final String string, byte [] bytes) {
        // Taint is only attached when each character produced exactly one byte. In a multi-byte
        // encoding, such as "é" in UTF-8, the positions no longer line up and the bytes are left
        // untainted.
        if (bytes.length == string.length()) {
            TaintData[] data = taintingService.getTaintData(string);
            data = data.clone();
            taintingService.setTaintData(bytes, data);
        }
        return bytes;
    }

    @Override
    protected byte[] getBytesImpl(String string, String charset) throws UnsupportedEncodingException {
        byte [] bytes = RI_getBytes(string, charset);
        if (taintingService.isTainted(string))
            bytes = taintGetBytes(string, bytes);
        return bytes;
    }

    @Override
    protected byte[] getBytesImpl(String string, final Object rawCharset) {
        byte [] bytes = RI_getBytes(string, rawCharset);
        if (taintingService.isTainted(string))
            bytes = taintGetBytes(string, bytes);
        return bytes;
    }

    @Override
    protected void getBytesImpl(String from, int fromOffset, int fromEnd, byte[] to, final int toOffset) {
        TaintData[] fromData = taintingService.getTaintData(from);
        taintingService.updateTaintData(to, toOffset, fromData, fromOffset, fromEnd - fromOffset);
    }

    @Override
    protected void getCharsImpl(String from, int fromOffset, int fromEnd, char[] to, final int toOffset) {
        TaintData[] fromData = taintingService.getTaintData(from);
        taintingService.updateTaintData(to, toOffset, fromData, fromOffset, fromEnd - fromOffset);
    }

    @Override
    protected String valueOfImpl(char[] chars, int offset, int count) {
        TaintData[] data = taintingService.getTaintData(chars);

        // When the source array carries taint, the string is built so that it takes the taint
        // slice for offset..offset+count.
        if (data != null)
            return taintingService.toTaintedString(chars, offset, count);

        return new String(chars, offset, count);
    }
}
