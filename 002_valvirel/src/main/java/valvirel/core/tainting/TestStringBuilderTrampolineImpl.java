package valvirel.core.tainting;

import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.ConsoleLogger;
import valvirel.core.trampolines.FastStringBuilderTrampoline;

/**
 * Runs the tainting StringBuilder implementation and checks its results against the same operation on an untracked copy.
 */
public class TestStringBuilderTrampolineImpl extends FastStringBuilderTrampoline {

    StringBuilderTrampolineImpl taintImpl;

    public TestStringBuilderTrampolineImpl() {
        if (getImpl() != this) {
            BuiltInSelfTest.TAINTING.fail("testing error");
        }

        ConsoleLogger.getInstance().warning("tainted java.lang.StringBuilder testing is enabled");
    }

    public final void test(StringBuilderTrampolineImpl impl) {
        if (taintImpl != null) {
            BuiltInSelfTest.TAINTING.fail("testing error");
        }

        taintImpl = impl;
    }

    private static <T extends CharSequence> T check(CharSequence expected, T result) {
        TaintDebugger.testEquals(expected, result);
        return result;
    }

    @Override
    protected final StringBuilder append_StringImpl(StringBuilder sb, String s) {
        return check(new StringBuilder(sb).append(s), taintImpl.append_StringImpl(sb, s));
    }

    @Override
    protected final StringBuilder append_StringImpl(StringBuilder sb, String s, int start, int end) {
        return check(new StringBuilder(sb).append(s, start, end), taintImpl.append_StringImpl(sb, s, start, end));
    }

    @Override
    protected final StringBuilder append_StringBufferImpl(StringBuilder sb, StringBuffer s) {
        return check(new StringBuilder(sb).append(s), taintImpl.append_StringBufferImpl(sb, s));
    }

    @Override
    protected final StringBuilder append_StringBufferImpl(StringBuilder sb, StringBuffer s, int start, int end) {
        return check(new StringBuilder(sb).append(s, start, end), taintImpl.append_StringBufferImpl(sb, s, start, end));
    }

    @Override
    protected final StringBuilder append_StringBuilderImpl(StringBuilder sb, StringBuilder s) {
        return check(new StringBuilder(sb).append(s), taintImpl.append_StringBuilderImpl(sb, s));
    }

    @Override
    protected final StringBuilder append_StringBuilderImpl(StringBuilder sb, StringBuilder s, int start, int end) {
        return check(new StringBuilder(sb).append(s, start, end), taintImpl.append_StringBuilderImpl(sb, s, start, end));
    }

    @Override
    protected final StringBuilder append_CharSequenceImpl(StringBuilder sb, CharSequence s) {
        return check(new StringBuilder(sb).append(s), taintImpl.append_CharSequenceImpl(sb, s));
    }

    @Override
    protected final StringBuilder append_CharSequenceImpl(StringBuilder sb, CharSequence s, int start, int end) {
        return check(new StringBuilder(sb).append(s, start, end), taintImpl.append_CharSequenceImpl(sb, s, start, end));
    }

    @Override
    protected final StringBuilder append_charArrayImpl(StringBuilder sb, char[] s) {
        return check(new StringBuilder(sb).append(s), taintImpl.append_charArrayImpl(sb, s));
    }

    @Override
    protected final StringBuilder append_charArrayImpl(StringBuilder sb, char[] s, int offset, int len) {
        return check(new StringBuilder(sb).append(s, offset, len), taintImpl.append_charArrayImpl(sb, s, offset, len));
    }

    @Override
    protected final StringBuilder append_booleanImpl(StringBuilder sb, boolean v) {
        return check(new StringBuilder(sb).append(v), taintImpl.append_booleanImpl(sb, v));
    }

    @Override
    protected final StringBuilder append_charImpl(StringBuilder sb, char v) {
        return check(new StringBuilder(sb).append(v), taintImpl.append_charImpl(sb, v));
    }

    @Override
    protected final StringBuilder append_intImpl(StringBuilder sb, int v) {
        return check(new StringBuilder(sb).append(v), taintImpl.append_intImpl(sb, v));
    }

    @Override
    protected final StringBuilder append_longImpl(StringBuilder sb, long v) {
        return check(new StringBuilder(sb).append(v), taintImpl.append_longImpl(sb, v));
    }

    @Override
    protected final StringBuilder append_floatImpl(StringBuilder sb, float v) {
        return check(new StringBuilder(sb).append(v), taintImpl.append_floatImpl(sb, v));
    }

    @Override
    protected final StringBuilder append_doubleImpl(StringBuilder sb, double v) {
        return check(new StringBuilder(sb).append(v), taintImpl.append_doubleImpl(sb, v));
    }

    @Override
    protected final StringBuilder appendCodePointImpl(StringBuilder sb, int c) {
        return check(new StringBuilder(sb).appendCodePoint(c), taintImpl.appendCodePointImpl(sb, c));
    }

    @Override
    protected final StringBuilder deleteImpl(StringBuilder sb, int start, int end) {
        return check(new StringBuilder(sb).delete(start, end), taintImpl.deleteImpl(sb, start, end));
    }

    @Override
    protected final StringBuilder deleteCharAtImpl(StringBuilder sb, int index) {
        return check(new StringBuilder(sb).deleteCharAt(index), taintImpl.deleteCharAtImpl(sb, index));
    }

    @Override
    protected final StringBuilder replace_StringImpl(StringBuilder sb, int start, int end, String s) {
        return check(new StringBuilder(sb).replace(start, end, s), taintImpl.replace_StringImpl(sb, start, end, s));
    }

    @Override
    protected final StringBuilder insert_StringImpl(StringBuilder sb, int at, String s) {
        return check(new StringBuilder(sb).insert(at, s), taintImpl.insert_StringImpl(sb, at, s));
    }

    @Override
    protected final StringBuilder insert_StringImpl(StringBuilder sb, int at, String s, int start, int end) {
        return check(new StringBuilder(sb).insert(at, s, start, end), taintImpl.insert_StringImpl(sb, at, s, start, end));
    }

    @Override
    protected final StringBuilder insert_StringBuilderImpl(StringBuilder sb, int at, StringBuilder s) {
        return check(new StringBuilder(sb).insert(at, s), taintImpl.insert_StringBuilderImpl(sb, at, s));
    }

    @Override
    protected final StringBuilder insert_StringBuilderImpl(StringBuilder sb, int at, StringBuilder s, int start, int end) {
        return check(new StringBuilder(sb).insert(at, s, start, end), taintImpl.insert_StringBuilderImpl(sb, at, s, start, end));
    }

    @Override
    protected final StringBuilder insert_StringBufferImpl(StringBuilder sb, int at, StringBuffer s) {
        return check(new StringBuilder(sb).insert(at, s), taintImpl.insert_StringBufferImpl(sb, at, s));
    }

    @Override
    protected final StringBuilder insert_StringBufferImpl(StringBuilder sb, int at, StringBuffer s, int start, int end) {
        return check(new StringBuilder(sb).insert(at, s, start, end), taintImpl.insert_StringBufferImpl(sb, at, s, start, end));
    }

    @Override
    protected final StringBuilder insert_CharSequenceImpl(StringBuilder sb, int at, CharSequence s) {
        return check(new StringBuilder(sb).insert(at, s), taintImpl.insert_CharSequenceImpl(sb, at, s));
    }

    @Override
    protected final StringBuilder insert_CharSequenceImpl(StringBuilder sb, int at, CharSequence s, int start, int end) {
        return check(new StringBuilder(sb).insert(at, s, start, end), taintImpl.insert_CharSequenceImpl(sb, at, s, start, end));
    }

    @Override
    protected final StringBuilder insert_charArrayImpl(StringBuilder sb, int at, char[] s) {
        return check(new StringBuilder(sb).insert(at, s), taintImpl.insert_charArrayImpl(sb, at, s));
    }

    @Override
    protected final StringBuilder insert_charArrayImpl(StringBuilder sb, int at, char[] s, int offset, int len) {
        return check(new StringBuilder(sb).insert(at, s, offset, len), taintImpl.insert_charArrayImpl(sb, at, s, offset, len));
    }

    @Override
    protected final StringBuilder insert_booleanImpl(StringBuilder sb, int at, boolean v) {
        return check(new StringBuilder(sb).insert(at, v), taintImpl.insert_booleanImpl(sb, at, v));
    }

    @Override
    protected final StringBuilder insert_charImpl(StringBuilder sb, int at, char v) {
        return check(new StringBuilder(sb).insert(at, v), taintImpl.insert_charImpl(sb, at, v));
    }

    @Override
    protected final StringBuilder insert_intImpl(StringBuilder sb, int at, int v) {
        return check(new StringBuilder(sb).insert(at, v), taintImpl.insert_intImpl(sb, at, v));
    }

    @Override
    protected final StringBuilder insert_longImpl(StringBuilder sb, int at, long v) {
        return check(new StringBuilder(sb).insert(at, v), taintImpl.insert_longImpl(sb, at, v));
    }

    @Override
    protected final StringBuilder insert_floatImpl(StringBuilder sb, int at, float v) {
        return check(new StringBuilder(sb).insert(at, v), taintImpl.insert_floatImpl(sb, at, v));
    }

    @Override
    protected final StringBuilder insert_doubleImpl(StringBuilder sb, int at, double v) {
        return check(new StringBuilder(sb).insert(at, v), taintImpl.insert_doubleImpl(sb, at, v));
    }

    @Override
    protected final StringBuilder reverseImpl(StringBuilder sb) {
        return check(new StringBuilder(sb).reverse(), taintImpl.reverseImpl(sb));
    }

    @Override
    protected final String toStringImpl(StringBuilder sb) {
        return check(sb.toString(), taintImpl.toStringImpl(sb));
    }

    @Override
    protected final String substringImpl(StringBuilder sb, int start) {
        return check(sb.substring(start), taintImpl.substringImpl(sb, start));
    }

    @Override
    protected final String substringImpl(StringBuilder sb, int start, int end) {
        return check(sb.substring(start, end), taintImpl.substringImpl(sb, start, end));
    }

    @Override
    protected final CharSequence subSequenceImpl(StringBuilder sb, int start, int end) {
        return check(sb.subSequence(start, end), taintImpl.subSequenceImpl(sb, start, end));
    }

    @Override
    protected final void setCharAtImpl(StringBuilder sb, int index, char c) {
        StringBuilder expected = new StringBuilder(sb);
        expected.setCharAt(index, c);
        taintImpl.setCharAtImpl(sb, index, c);
        TaintDebugger.testEquals(expected, sb);
    }

    @Override
    protected final void setLengthImpl(StringBuilder sb, int len) {
        StringBuilder expected = new StringBuilder(sb);
        expected.setLength(len);
        taintImpl.setLengthImpl(sb, len);
        TaintDebugger.testEquals(expected, sb);
    }

    @Override
    protected final void trimToSizeImpl(StringBuilder sb) {
        StringBuilder expected = new StringBuilder(sb);
        expected.trimToSize();
        taintImpl.trimToSizeImpl(sb);
        TaintDebugger.testEquals(expected, sb);
    }

    @Override
    protected final void getCharsImpl(StringBuilder sb, int srcBegin, int srcEnd, char[] dst, int dstBegin) {
        taintImpl.getCharsImpl(sb, srcBegin, srcEnd, dst, dstBegin);
    }
}
