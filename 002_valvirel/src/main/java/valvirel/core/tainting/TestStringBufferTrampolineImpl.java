package valvirel.core.tainting;

import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.ConsoleLogger;
import valvirel.core.trampolines.FastStringBufferTrampoline;

/**
 * Runs the tainting StringBuffer implementation and checks its results against the same operation on an untracked copy.
 */
public class TestStringBufferTrampolineImpl extends FastStringBufferTrampoline {

    StringBufferTrampolineImpl taintImpl;

    public TestStringBufferTrampolineImpl() {
        if (getImpl() != this) {
            BuiltInSelfTest.TAINTING.fail("testing error");
        }

        ConsoleLogger.getInstance().warning("tainted java.lang.StringBuffer testing is enabled");
    }

    public final void test(StringBufferTrampolineImpl impl) {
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
    protected final StringBuffer append_StringImpl(StringBuffer sb, String s) {
        return check(new StringBuffer(sb).append(s), taintImpl.append_StringImpl(sb, s));
    }

    @Override
    protected final StringBuffer append_StringImpl(StringBuffer sb, String s, int start, int end) {
        return check(new StringBuffer(sb).append(s, start, end), taintImpl.append_StringImpl(sb, s, start, end));
    }

    @Override
    protected final StringBuffer append_StringBufferImpl(StringBuffer sb, StringBuffer s) {
        return check(new StringBuffer(sb).append(s), taintImpl.append_StringBufferImpl(sb, s));
    }

    @Override
    protected final StringBuffer append_StringBufferImpl(StringBuffer sb, StringBuffer s, int start, int end) {
        return check(new StringBuffer(sb).append(s, start, end), taintImpl.append_StringBufferImpl(sb, s, start, end));
    }

    @Override
    protected final StringBuffer append_StringBuilderImpl(StringBuffer sb, StringBuilder s) {
        return check(new StringBuffer(sb).append(s), taintImpl.append_StringBuilderImpl(sb, s));
    }

    @Override
    protected final StringBuffer append_StringBuilderImpl(StringBuffer sb, StringBuilder s, int start, int end) {
        return check(new StringBuffer(sb).append(s, start, end), taintImpl.append_StringBuilderImpl(sb, s, start, end));
    }

    @Override
    protected final StringBuffer append_CharSequenceImpl(StringBuffer sb, CharSequence s) {
        return check(new StringBuffer(sb).append(s), taintImpl.append_CharSequenceImpl(sb, s));
    }

    @Override
    protected final StringBuffer append_CharSequenceImpl(StringBuffer sb, CharSequence s, int start, int end) {
        return check(new StringBuffer(sb).append(s, start, end), taintImpl.append_CharSequenceImpl(sb, s, start, end));
    }

    @Override
    protected final StringBuffer append_charArrayImpl(StringBuffer sb, char[] s) {
        return check(new StringBuffer(sb).append(s), taintImpl.append_charArrayImpl(sb, s));
    }

    @Override
    protected final StringBuffer append_charArrayImpl(StringBuffer sb, char[] s, int offset, int len) {
        return check(new StringBuffer(sb).append(s, offset, len), taintImpl.append_charArrayImpl(sb, s, offset, len));
    }

    @Override
    protected final StringBuffer append_booleanImpl(StringBuffer sb, boolean v) {
        return check(new StringBuffer(sb).append(v), taintImpl.append_booleanImpl(sb, v));
    }

    @Override
    protected final StringBuffer append_charImpl(StringBuffer sb, char v) {
        return check(new StringBuffer(sb).append(v), taintImpl.append_charImpl(sb, v));
    }

    @Override
    protected final StringBuffer append_intImpl(StringBuffer sb, int v) {
        return check(new StringBuffer(sb).append(v), taintImpl.append_intImpl(sb, v));
    }

    @Override
    protected final StringBuffer append_longImpl(StringBuffer sb, long v) {
        return check(new StringBuffer(sb).append(v), taintImpl.append_longImpl(sb, v));
    }

    @Override
    protected final StringBuffer append_floatImpl(StringBuffer sb, float v) {
        return check(new StringBuffer(sb).append(v), taintImpl.append_floatImpl(sb, v));
    }

    @Override
    protected final StringBuffer append_doubleImpl(StringBuffer sb, double v) {
        return check(new StringBuffer(sb).append(v), taintImpl.append_doubleImpl(sb, v));
    }

    @Override
    protected final StringBuffer appendCodePointImpl(StringBuffer sb, int c) {
        return check(new StringBuffer(sb).appendCodePoint(c), taintImpl.appendCodePointImpl(sb, c));
    }

    @Override
    protected final StringBuffer deleteImpl(StringBuffer sb, int start, int end) {
        return check(new StringBuffer(sb).delete(start, end), taintImpl.deleteImpl(sb, start, end));
    }

    @Override
    protected final StringBuffer deleteCharAtImpl(StringBuffer sb, int index) {
        return check(new StringBuffer(sb).deleteCharAt(index), taintImpl.deleteCharAtImpl(sb, index));
    }

    @Override
    protected final StringBuffer replace_StringImpl(StringBuffer sb, int start, int end, String s) {
        return check(new StringBuffer(sb).replace(start, end, s), taintImpl.replace_StringImpl(sb, start, end, s));
    }

    @Override
    protected final StringBuffer insert_StringImpl(StringBuffer sb, int at, String s) {
        return check(new StringBuffer(sb).insert(at, s), taintImpl.insert_StringImpl(sb, at, s));
    }

    @Override
    protected final StringBuffer insert_StringImpl(StringBuffer sb, int at, String s, int start, int end) {
        return check(new StringBuffer(sb).insert(at, s, start, end), taintImpl.insert_StringImpl(sb, at, s, start, end));
    }

    @Override
    protected final StringBuffer insert_StringBuilderImpl(StringBuffer sb, int at, StringBuilder s) {
        return check(new StringBuffer(sb).insert(at, s), taintImpl.insert_StringBuilderImpl(sb, at, s));
    }

    @Override
    protected final StringBuffer insert_StringBuilderImpl(StringBuffer sb, int at, StringBuilder s, int start, int end) {
        return check(new StringBuffer(sb).insert(at, s, start, end), taintImpl.insert_StringBuilderImpl(sb, at, s, start, end));
    }

    @Override
    protected final StringBuffer insert_StringBufferImpl(StringBuffer sb, int at, StringBuffer s) {
        return check(new StringBuffer(sb).insert(at, s), taintImpl.insert_StringBufferImpl(sb, at, s));
    }

    @Override
    protected final StringBuffer insert_StringBufferImpl(StringBuffer sb, int at, StringBuffer s, int start, int end) {
        return check(new StringBuffer(sb).insert(at, s, start, end), taintImpl.insert_StringBufferImpl(sb, at, s, start, end));
    }

    @Override
    protected final StringBuffer insert_CharSequenceImpl(StringBuffer sb, int at, CharSequence s) {
        return check(new StringBuffer(sb).insert(at, s), taintImpl.insert_CharSequenceImpl(sb, at, s));
    }

    @Override
    protected final StringBuffer insert_CharSequenceImpl(StringBuffer sb, int at, CharSequence s, int start, int end) {
        return check(new StringBuffer(sb).insert(at, s, start, end), taintImpl.insert_CharSequenceImpl(sb, at, s, start, end));
    }

    @Override
    protected final StringBuffer insert_charArrayImpl(StringBuffer sb, int at, char[] s) {
        return check(new StringBuffer(sb).insert(at, s), taintImpl.insert_charArrayImpl(sb, at, s));
    }

    @Override
    protected final StringBuffer insert_charArrayImpl(StringBuffer sb, int at, char[] s, int offset, int len) {
        return check(new StringBuffer(sb).insert(at, s, offset, len), taintImpl.insert_charArrayImpl(sb, at, s, offset, len));
    }

    @Override
    protected final StringBuffer insert_booleanImpl(StringBuffer sb, int at, boolean v) {
        return check(new StringBuffer(sb).insert(at, v), taintImpl.insert_booleanImpl(sb, at, v));
    }

    @Override
    protected final StringBuffer insert_charImpl(StringBuffer sb, int at, char v) {
        return check(new StringBuffer(sb).insert(at, v), taintImpl.insert_charImpl(sb, at, v));
    }

    @Override
    protected final StringBuffer insert_intImpl(StringBuffer sb, int at, int v) {
        return check(new StringBuffer(sb).insert(at, v), taintImpl.insert_intImpl(sb, at, v));
    }

    @Override
    protected final StringBuffer insert_longImpl(StringBuffer sb, int at, long v) {
        return check(new StringBuffer(sb).insert(at, v), taintImpl.insert_longImpl(sb, at, v));
    }

    @Override
    protected final StringBuffer insert_floatImpl(StringBuffer sb, int at, float v) {
        return check(new StringBuffer(sb).insert(at, v), taintImpl.insert_floatImpl(sb, at, v));
    }

    @Override
    protected final StringBuffer insert_doubleImpl(StringBuffer sb, int at, double v) {
        return check(new StringBuffer(sb).insert(at, v), taintImpl.insert_doubleImpl(sb, at, v));
    }

    @Override
    protected final StringBuffer reverseImpl(StringBuffer sb) {
        return check(new StringBuffer(sb).reverse(), taintImpl.reverseImpl(sb));
    }

    @Override
    protected final String toStringImpl(StringBuffer sb) {
        return check(sb.toString(), taintImpl.toStringImpl(sb));
    }

    @Override
    protected final String substringImpl(StringBuffer sb, int start) {
        return check(sb.substring(start), taintImpl.substringImpl(sb, start));
    }

    @Override
    protected final String substringImpl(StringBuffer sb, int start, int end) {
        return check(sb.substring(start, end), taintImpl.substringImpl(sb, start, end));
    }

    @Override
    protected final CharSequence subSequenceImpl(StringBuffer sb, int start, int end) {
        return check(sb.subSequence(start, end), taintImpl.subSequenceImpl(sb, start, end));
    }

    @Override
    protected final void setCharAtImpl(StringBuffer sb, int index, char c) {
        StringBuffer expected = new StringBuffer(sb);
        expected.setCharAt(index, c);
        taintImpl.setCharAtImpl(sb, index, c);
        TaintDebugger.testEquals(expected, sb);
    }

    @Override
    protected final void setLengthImpl(StringBuffer sb, int len) {
        StringBuffer expected = new StringBuffer(sb);
        expected.setLength(len);
        taintImpl.setLengthImpl(sb, len);
        TaintDebugger.testEquals(expected, sb);
    }

    @Override
    protected final void trimToSizeImpl(StringBuffer sb) {
        StringBuffer expected = new StringBuffer(sb);
        expected.trimToSize();
        taintImpl.trimToSizeImpl(sb);
        TaintDebugger.testEquals(expected, sb);
    }

    @Override
    protected final void getCharsImpl(StringBuffer sb, int srcBegin, int srcEnd, char[] dst, int dstBegin) {
        taintImpl.getCharsImpl(sb, srcBegin, srcEnd, dst, dstBegin);
    }
}
