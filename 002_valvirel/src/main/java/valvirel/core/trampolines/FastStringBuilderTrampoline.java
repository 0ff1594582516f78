package valvirel.core.trampolines;

/** Stand-ins for the StringBuilder methods; the receiver is passed first. */
public abstract class FastStringBuilderTrampoline {
    private static final String B = "java/lang/StringBuilder";
    private static FastStringBuilderTrampoline impl;

    protected FastStringBuilderTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    protected static FastStringBuilderTrampoline getImpl() {
        return impl;
    }

    @Hook(B)
    public static StringBuilder append_Object(StringBuilder sb, Object o) {
        FastStringBuilderTrampoline i = impl;
        return i == null ? sb.append(o)
                : i.append_StringImpl(sb, FastStringTrampoline.valueOf(o));
    }

    @Hook(B)
    public static StringBuilder append_String(StringBuilder sb, String s) {
        FastStringBuilderTrampoline i = impl;
        return i == null ? sb.append(s)
                : i.append_StringImpl(sb, s);
    }

    public static StringBuilder append_String(StringBuilder sb, String s, int start, int end) {
        FastStringBuilderTrampoline i = impl;
        return i == null ? sb.append(s, start, end)
                : i.append_StringImpl(sb, s, start, end);
    }

    @Hook(B)
    public static StringBuilder append_StringBuffer(StringBuilder sb, StringBuffer s) {
        FastStringBuilderTrampoline i = impl;
        return i == null ? sb.append(s)
                : i.append_StringBufferImpl(sb, s);
    }

    @Hook(B)
    public static StringBuilder append_CharSequence(StringBuilder sb, CharSequence s) {
        FastStringBuilderTrampoline i = impl;
        return i == null ? sb.append(s)
                : s instanceof String ? i.append_StringImpl(sb, (String) s)
                : s instanceof StringBuilder ? i.append_StringBuilderImpl(sb, (StringBuilder) s)
                : s instanceof StringBuffer ? i.append_StringBufferImpl(sb, (StringBuffer) s)
                : i.append_CharSequenceImpl(sb, s);
    }

    @Hook(B)
    public static StringBuilder append_CharSequence(StringBuilder sb, CharSequence s, int start, int end) {
        FastStringBuilderTrampoline i = impl;
        return i == null ? sb.append(s, start, end)
                : s instanceof String ? i.append_StringImpl(sb, (String) s, start, end)
                : s instanceof StringBuilder ? i.append_StringBuilderImpl(sb, (StringBuilder) s, start, end)
                : s instanceof StringBuffer ? i.append_StringBufferImpl(sb, (StringBuffer) s, start, end)
                : i.append_CharSequenceImpl(sb, s, start, end);
    }

    @Hook(B)
    public static StringBuilder append_charArray(StringBuilder sb, char[] s) {
        FastStringBuilderTrampoline i = impl;
        return i == null ? sb.append(s)
                : i.append_charArrayImpl(sb, s);
    }

    @Hook(B)
    public static StringBuilder append_charArray(StringBuilder sb, char[] s, int offset, int len) {
        FastStringBuilderTrampoline i = impl;
        return i == null ? sb.append(s, offset, len)
                : i.append_charArrayImpl(sb, s, offset, len);
    }

    @Hook(B)
    public static StringBuilder append_boolean(StringBuilder sb, boolean v) {
        FastStringBuilderTrampoline i = impl;
        return i == null ? sb.append(v)
                : i.append_booleanImpl(sb, v);
    }

    @Hook(B)
    public static StringBuilder append_char(StringBuilder sb, char v) {
        FastStringBuilderTrampoline i = impl;
        return i == null ? sb.append(v)
                : i.append_charImpl(sb, v);
    }

    @Hook(B)
    public static StringBuilder append_int(StringBuilder sb, int v) {
        FastStringBuilderTrampoline i = impl;
        return i == null ? sb.append(v)
                : i.append_intImpl(sb, v);
    }

    @Hook(B)
    public static StringBuilder append_long(StringBuilder sb, long v) {
        FastStringBuilderTrampoline i = impl;
        return i == null ? sb.append(v)
                : i.append_longImpl(sb, v);
    }

    @Hook(B)
    public static StringBuilder append_float(StringBuilder sb, float v) {
        FastStringBuilderTrampoline i = impl;
        return i == null ? sb.append(v)
                : i.append_floatImpl(sb, v);
    }

    @Hook(B)
    public static StringBuilder append_double(StringBuilder sb, double v) {
        FastStringBuilderTrampoline i = impl;
        return i == null ? sb.append(v)
                : i.append_doubleImpl(sb, v);
    }

    @Hook(B)
    public static StringBuilder appendCodePoint(StringBuilder sb, int c) {
        FastStringBuilderTrampoline i = impl;
        return i == null ? sb.appendCodePoint(c)
                : i.appendCodePointImpl(sb, c);
    }

    @Hook(B)
    public static StringBuilder delete(StringBuilder sb, int start, int end) {
        FastStringBuilderTrampoline i = impl;
        return i == null ? sb.delete(start, end)
                : i.deleteImpl(sb, start, end);
    }

    @Hook(B)
    public static StringBuilder deleteCharAt(StringBuilder sb, int index) {
        FastStringBuilderTrampoline i = impl;
        return i == null ? sb.deleteCharAt(index)
                : i.deleteCharAtImpl(sb, index);
    }

    @Hook(B)
    public static StringBuilder replace_String(StringBuilder sb, int start, int end, String s) {
        FastStringBuilderTrampoline i = impl;
        return i == null ? sb.replace(start, end, s)
                : i.replace_StringImpl(sb, start, end, s);
    }

    @Hook(B)
    public static StringBuilder insert_Object(StringBuilder sb, int at, Object o) {
        FastStringBuilderTrampoline i = impl;
        return i == null ? sb.insert(at, o)
                : i.insert_StringImpl(sb, at, FastStringTrampoline.valueOf(o));
    }

    @Hook(B)
    public static StringBuilder insert_String(StringBuilder sb, int at, String s) {
        FastStringBuilderTrampoline i = impl;
        return i == null ? sb.insert(at, s)
                : i.insert_StringImpl(sb, at, s);
    }

    @Hook(B)
    public static StringBuilder insert_charArray(StringBuilder sb, int at, char[] s) {
        FastStringBuilderTrampoline i = impl;
        return i == null ? sb.insert(at, s)
                : i.insert_charArrayImpl(sb, at, s);
    }

    @Hook(B)
    public static StringBuilder insert_charArray(StringBuilder sb, int at, char[] s, int offset, int len) {
        FastStringBuilderTrampoline i = impl;
        return i == null ? sb.insert(at, s, offset, len)
                : i.insert_charArrayImpl(sb, at, s, offset, len);
    }

    @Hook(B)
    public static StringBuilder insert_CharSequence(StringBuilder sb, int at, CharSequence s) {
        FastStringBuilderTrampoline i = impl;
        return i == null ? sb.insert(at, s)
                : s instanceof String ? i.insert_StringImpl(sb, at, (String) s)
                : s instanceof StringBuilder ? i.insert_StringBuilderImpl(sb, at, (StringBuilder) s)
                : s instanceof StringBuffer ? i.insert_StringBufferImpl(sb, at, (StringBuffer) s)
                : i.insert_CharSequenceImpl(sb, at, s);
    }

    @Hook(B)
    public static StringBuilder insert_CharSequence(StringBuilder sb, int at, CharSequence s, int start, int end) {
        FastStringBuilderTrampoline i = impl;
        return i == null ? sb.insert(at, s, start, end)
                : s instanceof String ? i.insert_StringImpl(sb, at, (String) s, start, end)
                : s instanceof StringBuilder ? i.insert_StringBuilderImpl(sb, at, (StringBuilder) s, start, end)
                : s instanceof StringBuffer ? i.insert_StringBufferImpl(sb, at, (StringBuffer) s, start, end)
                : i.insert_CharSequenceImpl(sb, at, s, start, end);
    }

    @Hook(B)
    public static StringBuilder insert_boolean(StringBuilder sb, int at, boolean v) {
        FastStringBuilderTrampoline i = impl;
        return i == null ? sb.insert(at, v)
                : i.insert_booleanImpl(sb, at, v);
    }

    @Hook(B)
    public static StringBuilder insert_char(StringBuilder sb, int at, char v) {
        FastStringBuilderTrampoline i = impl;
        return i == null ? sb.insert(at, v)
                : i.insert_charImpl(sb, at, v);
    }

    @Hook(B)
    public static StringBuilder insert_int(StringBuilder sb, int at, int v) {
        FastStringBuilderTrampoline i = impl;
        return i == null ? sb.insert(at, v)
                : i.insert_intImpl(sb, at, v);
    }

    @Hook(B)
    public static StringBuilder insert_long(StringBuilder sb, int at, long v) {
        FastStringBuilderTrampoline i = impl;
        return i == null ? sb.insert(at, v)
                : i.insert_longImpl(sb, at, v);
    }

    @Hook(B)
    public static StringBuilder insert_float(StringBuilder sb, int at, float v) {
        FastStringBuilderTrampoline i = impl;
        return i == null ? sb.insert(at, v)
                : i.insert_floatImpl(sb, at, v);
    }

    @Hook(B)
    public static StringBuilder insert_double(StringBuilder sb, int at, double v) {
        FastStringBuilderTrampoline i = impl;
        return i == null ? sb.insert(at, v)
                : i.insert_doubleImpl(sb, at, v);
    }

    @Hook(B)
    public static StringBuilder reverse(StringBuilder sb) {
        FastStringBuilderTrampoline i = impl;
        return i == null ? sb.reverse()
                : i.reverseImpl(sb);
    }

    @Hook(B)
    public static String toString(StringBuilder sb) {
        FastStringBuilderTrampoline i = impl;
        return i == null ? sb.toString()
                : i.toStringImpl(sb);
    }

    @Hook(B)
    public static String substring(StringBuilder sb, int start) {
        FastStringBuilderTrampoline i = impl;
        return i == null ? sb.substring(start)
                : i.substringImpl(sb, start);
    }

    @Hook(B)
    public static String substring(StringBuilder sb, int start, int end) {
        FastStringBuilderTrampoline i = impl;
        return i == null ? sb.substring(start, end)
                : i.substringImpl(sb, start, end);
    }

    @Hook(B)
    public static CharSequence subSequence(StringBuilder sb, int start, int end) {
        FastStringBuilderTrampoline i = impl;
        return i == null ? sb.subSequence(start, end)
                : i.subSequenceImpl(sb, start, end);
    }

    @Hook(B)
    public static void setCharAt(StringBuilder sb, int index, char c) {
        FastStringBuilderTrampoline i = impl;
        if (i == null) {
            sb.setCharAt(index, c);
        } else {
            i.setCharAtImpl(sb, index, c);
        }
    }

    @Hook(B)
    public static void setLength(StringBuilder sb, int len) {
        FastStringBuilderTrampoline i = impl;
        if (i == null) {
            sb.setLength(len);
        } else {
            i.setLengthImpl(sb, len);
        }
    }

    @Hook(B)
    public static void trimToSize(StringBuilder sb) {
        FastStringBuilderTrampoline i = impl;
        if (i == null) {
            sb.trimToSize();
        } else {
            i.trimToSizeImpl(sb);
        }
    }

    @Hook(B)
    public static void getChars(StringBuilder sb, int srcBegin, int srcEnd, char[] dst, int dstBegin) {
        sb.getChars(srcBegin, srcEnd, dst, dstBegin);
        FastStringBuilderTrampoline i = impl;
        if (i != null) {
            i.getCharsImpl(sb, srcBegin, srcEnd, dst, dstBegin);
        }
    }

    protected abstract StringBuilder append_StringImpl(StringBuilder sb, String s);

    protected abstract StringBuilder append_StringImpl(StringBuilder sb, String s, int start, int end);

    protected abstract StringBuilder append_StringBufferImpl(StringBuilder sb, StringBuffer s);

    protected abstract StringBuilder append_StringBufferImpl(StringBuilder sb, StringBuffer s, int start, int end);

    protected abstract StringBuilder append_StringBuilderImpl(StringBuilder sb, StringBuilder s);

    protected abstract StringBuilder append_StringBuilderImpl(StringBuilder sb, StringBuilder s, int start, int end);

    protected abstract StringBuilder append_CharSequenceImpl(StringBuilder sb, CharSequence s);

    protected abstract StringBuilder append_CharSequenceImpl(StringBuilder sb, CharSequence s, int start, int end);

    protected abstract StringBuilder append_charArrayImpl(StringBuilder sb, char[] s);

    protected abstract StringBuilder append_charArrayImpl(StringBuilder sb, char[] s, int offset, int len);

    protected abstract StringBuilder append_booleanImpl(StringBuilder sb, boolean v);

    protected abstract StringBuilder append_charImpl(StringBuilder sb, char v);

    protected abstract StringBuilder append_intImpl(StringBuilder sb, int v);

    protected abstract StringBuilder append_longImpl(StringBuilder sb, long v);

    protected abstract StringBuilder append_floatImpl(StringBuilder sb, float v);

    protected abstract StringBuilder append_doubleImpl(StringBuilder sb, double v);

    protected abstract StringBuilder appendCodePointImpl(StringBuilder sb, int c);

    protected abstract StringBuilder deleteImpl(StringBuilder sb, int start, int end);

    protected abstract StringBuilder deleteCharAtImpl(StringBuilder sb, int index);

    protected abstract StringBuilder replace_StringImpl(StringBuilder sb, int start, int end, String s);

    protected abstract StringBuilder insert_StringImpl(StringBuilder sb, int at, String s);

    protected abstract StringBuilder insert_StringImpl(StringBuilder sb, int at, String s, int start, int end);

    protected abstract StringBuilder insert_StringBuilderImpl(StringBuilder sb, int at, StringBuilder s);

    protected abstract StringBuilder insert_StringBuilderImpl(StringBuilder sb, int at, StringBuilder s, int start, int end);

    protected abstract StringBuilder insert_StringBufferImpl(StringBuilder sb, int at, StringBuffer s);

    protected abstract StringBuilder insert_StringBufferImpl(StringBuilder sb, int at, StringBuffer s, int start, int end);

    protected abstract StringBuilder insert_CharSequenceImpl(StringBuilder sb, int at, CharSequence s);

    protected abstract StringBuilder insert_CharSequenceImpl(StringBuilder sb, int at, CharSequence s, int start, int end);

    protected abstract StringBuilder insert_charArrayImpl(StringBuilder sb, int at, char[] s);

    protected abstract StringBuilder insert_charArrayImpl(StringBuilder sb, int at, char[] s, int offset, int len);

    protected abstract StringBuilder insert_booleanImpl(StringBuilder sb, int at, boolean v);

    protected abstract StringBuilder insert_charImpl(StringBuilder sb, int at, char v);

    protected abstract StringBuilder insert_intImpl(StringBuilder sb, int at, int v);

    protected abstract StringBuilder insert_longImpl(StringBuilder sb, int at, long v);

    protected abstract StringBuilder insert_floatImpl(StringBuilder sb, int at, float v);

    protected abstract StringBuilder insert_doubleImpl(StringBuilder sb, int at, double v);

    protected abstract StringBuilder reverseImpl(StringBuilder sb);

    protected abstract String toStringImpl(StringBuilder sb);

    protected abstract String substringImpl(StringBuilder sb, int start);

    protected abstract String substringImpl(StringBuilder sb, int start, int end);

    protected abstract CharSequence subSequenceImpl(StringBuilder sb, int start, int end);

    protected abstract void setCharAtImpl(StringBuilder sb, int index, char c);

    protected abstract void setLengthImpl(StringBuilder sb, int len);

    protected abstract void trimToSizeImpl(StringBuilder sb);

    protected abstract void getCharsImpl(StringBuilder sb, int srcBegin, int srcEnd, char[] dst, int dstBegin);
}
