package valvirel.core.trampolines;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Locale;

public abstract class FastStringTrampoline {
    private static final String S = "java/lang/String";
    private static FastStringTrampoline impl;

    protected FastStringTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    protected static FastStringTrampoline getImpl() {
        return impl;
    }

    @Hook(S)
    public static String toLowerCase(String s) {
        FastStringTrampoline i = impl;
        return i == null ? s.toLowerCase() : i.toLowerCaseImpl(s);
    }

    @Hook(S)
    public static String toUpperCase(String s) {
        FastStringTrampoline i = impl;
        return i == null ? s.toUpperCase() : i.toUpperCaseImpl(s);
    }

    @Hook(S)
    public static String toLowerCase(String s, Locale locale) {
        FastStringTrampoline i = impl;
        return i == null ? s.toLowerCase(locale) : i.toLowerCaseImpl(s, locale);
    }

    @Hook(S)
    public static String toUpperCase(String s, Locale locale) {
        FastStringTrampoline i = impl;
        return i == null ? s.toUpperCase(locale) : i.toUpperCaseImpl(s, locale);
    }

    @Hook(S)
    public static String substring(String s, int begin) {
        FastStringTrampoline i = impl;
        return i == null ? s.substring(begin) : i.substringImpl(s, begin);
    }

    @Hook(S)
    public static String substring(String s, int begin, int end) {
        FastStringTrampoline i = impl;
        return i == null ? s.substring(begin, end) : i.substringImpl(s, begin, end);
    }

    @Hook(S)
    public static CharSequence subSequence(String s, int begin, int end) {
        FastStringTrampoline i = impl;
        return i == null ? s.subSequence(begin, end) : i.subSequenceImpl(s, begin, end);
    }

    @Hook(S)
    public static String concat(String s, String other) {
        FastStringTrampoline i = impl;
        return i == null ? s.concat(other) : i.concatImpl(s, other);
    }

    @Hook(S)
    public static String replace(String s, char oldChar, char newChar) {
        FastStringTrampoline i = impl;
        return i == null ? s.replace(oldChar, newChar) : i.replaceImpl(s, oldChar, newChar);
    }

    @Hook(S)
    public static String replace(String s, CharSequence target, CharSequence replacement) {
        FastStringTrampoline i = impl;
        return i == null ? s.replace(target, replacement) : i.replaceImpl(s, target, replacement);
    }

    @Hook(S)
    public static String[] split(String s, String regex, int limit) {
        FastStringTrampoline i = impl;
        return i == null ? s.split(regex, limit) : i.splitImpl(s, regex, limit);
    }

    @Hook(S)
    public static String[] split(String s, String regex) {
        FastStringTrampoline i = impl;
        return i == null ? s.split(regex) : i.splitImpl(s, regex);
    }

    @Hook(S)
    public static String trim(String s) {
        FastStringTrampoline i = impl;
        return i == null ? s.trim() : i.trimImpl(s);
    }

    @Hook(S)
    public static char[] toCharArray(String s) {
        FastStringTrampoline i = impl;
        return i == null ? s.toCharArray() : i.toCharArrayImpl(s);
    }

    @Hook(S)
    public static byte[] getBytes(String s) throws UnsupportedEncodingException {
        FastStringTrampoline i = impl;
        return i == null ? s.getBytes() : i.getBytesImpl(s);
    }

    @Hook(S)
    public static byte[] getBytes(String s, String charsetName) throws UnsupportedEncodingException {
        FastStringTrampoline i = impl;
        return i == null ? s.getBytes(charsetName) : i.getBytesImpl(s, charsetName);
    }

    @Hook(S)
    public static byte[] getBytes(String s, Charset charset) {
        FastStringTrampoline i = impl;
        return i == null ? s.getBytes(charset) : i.getBytesImpl(s, charset);
    }

    @Hook(S)
    @SuppressWarnings("deprecation")
    public static void getBytes(String s, int srcBegin, int srcEnd, byte[] dst, int dstBegin) {
        s.getBytes(srcBegin, srcEnd, dst, dstBegin);
        FastStringTrampoline i = impl;
        if (i != null) {
            i.getBytesImpl(s, srcBegin, srcEnd, dst, dstBegin);
        }
    }

    @Hook(S)
    public static void getChars(String s, int srcBegin, int srcEnd, char[] dst, int dstBegin) {
        s.getChars(srcBegin, srcEnd, dst, dstBegin);
        FastStringTrampoline i = impl;
        if (i != null) {
            i.getCharsImpl(s, srcBegin, srcEnd, dst, dstBegin);
        }
    }

    @Hook(S)
    public static String valueOf(char[] chars, int offset, int count) {
        FastStringTrampoline i = impl;
        return i == null ? String.valueOf(chars, offset, count) : i.valueOfImpl(chars, offset, count);
    }

    @Hook(S)
    public static String valueOf(Object o) {
        if (o instanceof String) {
            return (String) o;
        } else if (o instanceof StringBuilder) {
            return FastStringBuilderTrampoline.toString((StringBuilder) o);
        } else if (o instanceof StringBuffer) {
            return FastStringBufferTrampoline.toString((StringBuffer) o);
        }
        return String.valueOf(o);
    }

    protected byte[] RI_getBytes(String s) {
        return s.getBytes();
    }

    protected byte[] RI_getBytes(String s, String charsetName) throws UnsupportedEncodingException {
        return s.getBytes(charsetName);
    }

    protected byte[] RI_getBytes(String s, Object charset) {
        return s.getBytes((Charset) charset);
    }

    protected abstract String toLowerCaseImpl(String s);

    protected abstract String toUpperCaseImpl(String s);

    protected abstract String toLowerCaseImpl(String s, Object locale);

    protected abstract String toUpperCaseImpl(String s, Object locale);

    protected abstract String substringImpl(String s, int begin);

    protected abstract String substringImpl(String s, int begin, int end);

    protected abstract CharSequence subSequenceImpl(String s, int begin, int end);

    protected abstract String concatImpl(String s, String other);

    protected abstract String replaceImpl(String s, char oldChar, char newChar);

    protected abstract String replaceImpl(String s, CharSequence target, CharSequence replacement);

    protected abstract String[] splitImpl(String s, String regex, int limit);

    protected abstract String[] splitImpl(String s, String regex);

    protected abstract String trimImpl(String s);

    protected abstract char[] toCharArrayImpl(String s);

    protected abstract byte[] getBytesImpl(String s) throws UnsupportedEncodingException;

    protected abstract byte[] getBytesImpl(String s, String charsetName) throws UnsupportedEncodingException;

    protected abstract byte[] getBytesImpl(String s, Object charset);

    protected abstract void getBytesImpl(String s, int srcBegin, int srcEnd, byte[] dst, int dstBegin);

    protected abstract void getCharsImpl(String s, int srcBegin, int srcEnd, char[] dst, int dstBegin);

    protected abstract String valueOfImpl(char[] chars, int offset, int count);
}
