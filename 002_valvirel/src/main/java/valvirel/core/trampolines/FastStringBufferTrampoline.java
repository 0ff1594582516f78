package valvirel.core.trampolines;

/** Stand-ins for the StringBuffer methods; the receiver is passed first. */
public abstract class FastStringBufferTrampoline {
    private static final String B = "java/lang/StringBuffer";
    private static FastStringBufferTrampoline impl;

    protected FastStringBufferTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    protected static FastStringBufferTrampoline getImpl() {
        return impl;
    }

    @Hook(B)
    public static StringBuffer append_Object(StringBuffer sb, Object o) {
        FastStringBufferTrampoline i = impl;
        synchronized (sb) {
            return i == null ? sb.append(o)
                    : i.append_StringImpl(sb, FastStringTrampoline.valueOf(o));
        }
    }

    @Hook(B)
    public static StringBuffer append_String(StringBuffer sb, String s) {
        FastStringBufferTrampoline i = impl;
        synchronized (sb) {
            return i == null ? sb.append(s)
                    : i.append_StringImpl(sb, s);
        }
    }

    public static StringBuffer append_String(StringBuffer sb, String s, int start, int end) {
        FastStringBufferTrampoline i = impl;
        synchronized (sb) {
            return i == null ? sb.append(s, start, end)
                    : i.append_StringImpl(sb, s, start, end);
        }
    }

    @Hook(B)
    public static StringBuffer append_StringBuffer(StringBuffer sb, StringBuffer s) {
        FastStringBufferTrampoline i = impl;
        synchronized (sb) {
            return i == null ? sb.append(s)
                    : i.append_StringBufferImpl(sb, s);
        }
    }

    @Hook(B)
    public static StringBuffer append_CharSequence(StringBuffer sb, CharSequence s) {
        FastStringBufferTrampoline i = impl;
        synchronized (sb) {
            return i == null ? sb.append(s)
                    : s instanceof String ? i.append_StringImpl(sb, (String) s)
                    : s instanceof StringBuilder ? i.append_StringBuilderImpl(sb, (StringBuilder) s)
                    : s instanceof StringBuffer ? i.append_StringBufferImpl(sb, (StringBuffer) s)
                    : i.append_CharSequenceImpl(sb, s);
        }
    }

    @Hook(B)
    public static StringBuffer append_CharSequence(StringBuffer sb, CharSequence s, int start, int end) {
        FastStringBufferTrampoline i = impl;
        synchronized (sb) {
            return i == null ? sb.append(s, start, end)
                    : s instanceof String ? i.append_StringImpl(sb, (String) s, start, end)
                    : s instanceof StringBuilder ? i.append_StringBuilderImpl(sb, (StringBuilder) s, start, end)
                    : s instanceof StringBuffer ? i.append_StringBufferImpl(sb, (StringBuffer) s, start, end)
                    : i.append_CharSequenceImpl(sb, s, start, end);
        }
    }

    @Hook(B)
    public static StringBuffer append_charArray(StringBuffer sb, char[] s) {
        FastStringBufferTrampoline i = impl;
        synchronized (sb) {
            return i == null ? sb.append(s)
                    : i.append_charArrayImpl(sb, s);
        }
    }

    @Hook(B)
    public static StringBuffer append_charArray(StringBuffer sb, char[] s, int offset, int len) {
        FastStringBufferTrampoline i = impl;
        synchronized (sb) {
            return i == null ? sb.append(s, offset, len)
                    : i.append_charArrayImpl(sb, s, offset, len);
        }
    }

    @Hook(B)
    public static StringBuffer append_boolean(StringBuffer sb, boolean v) {
        FastStringBufferTrampoline i = impl;
        synchronized (sb) {
            return i == null ? sb.append(v)
                    : i.append_booleanImpl(sb, v);
        }
    }

    @Hook(B)
    public static StringBuffer append_char(StringBuffer sb, char v) {
        FastStringBufferTrampoline i = impl;
        synchronized (sb) {
            return i == null ? sb.append(v)
                    : i.append_charImpl(sb, v);
        }
    }

    @Hook(B)
    public static StringBuffer append_int(StringBuffer sb, int v) {
        FastStringBufferTrampoline i = impl;
        synchronized (sb) {
            return i == null ? sb.append(v)
                    : i.append_intImpl(sb, v);
        }
    }

    @Hook(B)
    public static StringBuffer append_long(StringBuffer sb, long v) {
        FastStringBufferTrampoline i = impl;
        synchronized (sb) {
            return i == null ? sb.append(v)
                    : i.append_longImpl(sb, v);
        }
    }

    @Hook(B)
    public static StringBuffer append_float(StringBuffer sb, float v) {
        FastStringBufferTrampoline i = impl;
        synchronized (sb) {
            return i == null ? sb.append(v)
                    : i.append_floatImpl(sb, v);
        }
    }

    @Hook(B)
    public static StringBuffer append_double(StringBuffer sb, double v) {
        FastStringBufferTrampoline i = impl;
        synchronized (sb) {
            return i == null ? sb.append(v)
                    : i.append_doubleImpl(sb, v);
        }
    }

    @Hook(B)
    public static StringBuffer appendCodePoint(StringBuffer sb, int c) {
        FastStringBufferTrampoline i = impl;
        synchronized (sb) {
            return i == null ? sb.appendCodePoint(c)
                    : i.appendCodePointImpl(sb, c);
        }
    }

    @Hook(B)
    public static StringBuffer delete(StringBuffer sb, int start, int end) {
        FastStringBufferTrampoline i = impl;
        synchronized (sb) {
            return i == null ? sb.delete(start, end)
                    : i.deleteImpl(sb, start, end);
        }
    }

    @Hook(B)
    public static StringBuffer deleteCharAt(StringBuffer sb, int index) {
        FastStringBufferTrampoline i = impl;
        synchronized (sb) {
            return i == null ? sb.deleteCharAt(index)
                    : i.deleteCharAtImpl(sb, index);
        }
    }

    @Hook(B)
    public static StringBuffer replace_String(StringBuffer sb, int start, int end, String s) {
        FastStringBufferTrampoline i = impl;
        synchronized (sb) {
            return i == null ? sb.replace(start, end, s)
                    : i.replace_StringImpl(sb, start, end, s);
        }
    }

    @Hook(B)
    public static StringBuffer insert_Object(StringBuffer sb, int at, Object o) {
        FastStringBufferTrampoline i = impl;
        synchronized (sb) {
            return i == null ? sb.insert(at, o)
                    : i.insert_StringImpl(sb, at, FastStringTrampoline.valueOf(o));
        }
    }

    @Hook(B)
    public static StringBuffer insert_String(StringBuffer sb, int at, String s) {
        FastStringBufferTrampoline i = impl;
        synchronized (sb) {
            return i == null ? sb.insert(at, s)
                    : i.insert_StringImpl(sb, at, s);
        }
    }

    @Hook(B)
    public static StringBuffer insert_charArray(StringBuffer sb, int at, char[] s) {
        FastStringBufferTrampoline i = impl;
        synchronized (sb) {
            return i == null ? sb.insert(at, s)
                    : i.insert_charArrayImpl(sb, at, s);
        }
    }

    @Hook(B)
    public static StringBuffer insert_charArray(StringBuffer sb, int at, char[] s, int offset, int len) {
        FastStringBufferTrampoline i = impl;
        synchronized (sb) {
            return i == null ? sb.insert(at, s, offset, len)
                    : i.insert_charArrayImpl(sb, at, s, offset, len);
        }
    }

    @Hook(B)
    public static StringBuffer insert_CharSequence(StringBuffer sb, int at, CharSequence s) {
        FastStringBufferTrampoline i = impl;
        synchronized (sb) {
            return i == null ? sb.insert(at, s)
                    : s instanceof String ? i.insert_StringImpl(sb, at, (String) s)
                    : s instanceof StringBuilder ? i.insert_StringBuilderImpl(sb, at, (StringBuilder) s)
                    : s instanceof StringBuffer ? i.insert_StringBufferImpl(sb, at, (StringBuffer) s)
                    : i.insert_CharSequenceImpl(sb, at, s);
        }
    }

    @Hook(B)
    public static StringBuffer insert_CharSequence(StringBuffer sb, int at, CharSequence s, int start, int end) {
        FastStringBufferTrampoline i = impl;
        synchronized (sb) {
            return i == null ? sb.insert(at, s, start, end)
                    : s instanceof String ? i.insert_StringImpl(sb, at, (String) s, start, end)
                    : s instanceof StringBuilder ? i.insert_StringBuilderImpl(sb, at, (StringBuilder) s, start, end)
                    : s instanceof StringBuffer ? i.insert_StringBufferImpl(sb, at, (StringBuffer) s, start, end)
                    : i.insert_CharSequenceImpl(sb, at, s, start, end);
        }
    }

    @Hook(B)
    public static StringBuffer insert_boolean(StringBuffer sb, int at, boolean v) {
        FastStringBufferTrampoline i = impl;
        synchronized (sb) {
            return i == null ? sb.insert(at, v)
                    : i.insert_booleanImpl(sb, at, v);
        }
    }

    @Hook(B)
    public static StringBuffer insert_char(StringBuffer sb, int at, char v) {
        FastStringBufferTrampoline i = impl;
        synchronized (sb) {
            return i == null ? sb.insert(at, v)
                    : i.insert_charImpl(sb, at, v);
        }
    }

    @Hook(B)
    public static StringBuffer insert_int(StringBuffer sb, int at, int v) {
        FastStringBufferTrampoline i = impl;
        synchronized (sb) {
            return i == null ? sb.insert(at, v)
                    : i.insert_intImpl(sb, at, v);
        }
    }

    @Hook(B)
    public static StringBuffer insert_long(StringBuffer sb, int at, long v) {
        FastStringBufferTrampoline i = impl;
        synchronized (sb) {
            return i == null ? sb.insert(at, v)
                    : i.insert_longImpl(sb, at, v);
        }
    }

    @Hook(B)
    public static StringBuffer insert_float(StringBuffer sb, int at, float v) {
        FastStringBufferTrampoline i = impl;
        synchronized (sb) {
            return i == null ? sb.insert(at, v)
                    : i.insert_floatImpl(sb, at, v);
        }
    }

    @Hook(B)
    public static StringBuffer insert_double(StringBuffer sb, int at, double v) {
        FastStringBufferTrampoline i = impl;
        synchronized (sb) {
            return i == null ? sb.insert(at, v)
                    : i.insert_doubleImpl(sb, at, v);
        }
    }

    @Hook(B)
    public static StringBuffer reverse(StringBuffer sb) {
        FastStringBufferTrampoline i = impl;
        synchronized (sb) {
            return i == null ? sb.reverse()
                    : i.reverseImpl(sb);
        }
    }

    @Hook(B)
    public static String toString(StringBuffer sb) {
        FastStringBufferTrampoline i = impl;
        synchronized (sb) {
            return i == null ? sb.toString()
                    : i.toStringImpl(sb);
        }
    }

    @Hook(B)
    public static String substring(StringBuffer sb, int start) {
        FastStringBufferTrampoline i = impl;
        synchronized (sb) {
            return i == null ? sb.substring(start)
                    : i.substringImpl(sb, start);
        }
    }

    @Hook(B)
    public static String substring(StringBuffer sb, int start, int end) {
        FastStringBufferTrampoline i = impl;
        synchronized (sb) {
            return i == null ? sb.substring(start, end)
                    : i.substringImpl(sb, start, end);
        }
    }

    @Hook(B)
    public static CharSequence subSequence(StringBuffer sb, int start, int end) {
        FastStringBufferTrampoline i = impl;
        synchronized (sb) {
            return i == null ? sb.subSequence(start, end)
                    : i.subSequenceImpl(sb, start, end);
        }
    }

    @Hook(B)
    public static void setCharAt(StringBuffer sb, int index, char c) {
        FastStringBufferTrampoline i = impl;
        synchronized (sb) {
            if (i == null) {
                sb.setCharAt(index, c);
            } else {
                i.setCharAtImpl(sb, index, c);
            }
        }
    }

    @Hook(B)
    public static void setLength(StringBuffer sb, int len) {
        FastStringBufferTrampoline i = impl;
        synchronized (sb) {
            if (i == null) {
                sb.setLength(len);
            } else {
                i.setLengthImpl(sb, len);
            }
        }
    }

    @Hook(B)
    public static void trimToSize(StringBuffer sb) {
        FastStringBufferTrampoline i = impl;
        synchronized (sb) {
            if (i == null) {
                sb.trimToSize();
            } else {
                i.trimToSizeImpl(sb);
            }
        }
    }

    @Hook(B)
    public static void getChars(StringBuffer sb, int srcBegin, int srcEnd, char[] dst, int dstBegin) {
        sb.getChars(srcBegin, srcEnd, dst, dstBegin);
        FastStringBufferTrampoline i = impl;
        if (i != null) {
            synchronized (sb) {
                i.getCharsImpl(sb, srcBegin, srcEnd, dst, dstBegin);
            }
        }
    }

    protected abstract StringBuffer append_StringImpl(StringBuffer sb, String s);

    protected abstract StringBuffer append_StringImpl(StringBuffer sb, String s, int start, int end);

    protected abstract StringBuffer append_StringBufferImpl(StringBuffer sb, StringBuffer s);

    protected abstract StringBuffer append_StringBufferImpl(StringBuffer sb, StringBuffer s, int start, int end);

    protected abstract StringBuffer append_StringBuilderImpl(StringBuffer sb, StringBuilder s);

    protected abstract StringBuffer append_StringBuilderImpl(StringBuffer sb, StringBuilder s, int start, int end);

    protected abstract StringBuffer append_CharSequenceImpl(StringBuffer sb, CharSequence s);

    protected abstract StringBuffer append_CharSequenceImpl(StringBuffer sb, CharSequence s, int start, int end);

    protected abstract StringBuffer append_charArrayImpl(StringBuffer sb, char[] s);

    protected abstract StringBuffer append_charArrayImpl(StringBuffer sb, char[] s, int offset, int len);

    protected abstract StringBuffer append_booleanImpl(StringBuffer sb, boolean v);

    protected abstract StringBuffer append_charImpl(StringBuffer sb, char v);

    protected abstract StringBuffer append_intImpl(StringBuffer sb, int v);

    protected abstract StringBuffer append_longImpl(StringBuffer sb, long v);

    protected abstract StringBuffer append_floatImpl(StringBuffer sb, float v);

    protected abstract StringBuffer append_doubleImpl(StringBuffer sb, double v);

    protected abstract StringBuffer appendCodePointImpl(StringBuffer sb, int c);

    protected abstract StringBuffer deleteImpl(StringBuffer sb, int start, int end);

    protected abstract StringBuffer deleteCharAtImpl(StringBuffer sb, int index);

    protected abstract StringBuffer replace_StringImpl(StringBuffer sb, int start, int end, String s);

    protected abstract StringBuffer insert_StringImpl(StringBuffer sb, int at, String s);

    protected abstract StringBuffer insert_StringImpl(StringBuffer sb, int at, String s, int start, int end);

    protected abstract StringBuffer insert_StringBuilderImpl(StringBuffer sb, int at, StringBuilder s);

    protected abstract StringBuffer insert_StringBuilderImpl(StringBuffer sb, int at, StringBuilder s, int start, int end);

    protected abstract StringBuffer insert_StringBufferImpl(StringBuffer sb, int at, StringBuffer s);

    protected abstract StringBuffer insert_StringBufferImpl(StringBuffer sb, int at, StringBuffer s, int start, int end);

    protected abstract StringBuffer insert_CharSequenceImpl(StringBuffer sb, int at, CharSequence s);

    protected abstract StringBuffer insert_CharSequenceImpl(StringBuffer sb, int at, CharSequence s, int start, int end);

    protected abstract StringBuffer insert_charArrayImpl(StringBuffer sb, int at, char[] s);

    protected abstract StringBuffer insert_charArrayImpl(StringBuffer sb, int at, char[] s, int offset, int len);

    protected abstract StringBuffer insert_booleanImpl(StringBuffer sb, int at, boolean v);

    protected abstract StringBuffer insert_charImpl(StringBuffer sb, int at, char v);

    protected abstract StringBuffer insert_intImpl(StringBuffer sb, int at, int v);

    protected abstract StringBuffer insert_longImpl(StringBuffer sb, int at, long v);

    protected abstract StringBuffer insert_floatImpl(StringBuffer sb, int at, float v);

    protected abstract StringBuffer insert_doubleImpl(StringBuffer sb, int at, double v);

    protected abstract StringBuffer reverseImpl(StringBuffer sb);

    protected abstract String toStringImpl(StringBuffer sb);

    protected abstract String substringImpl(StringBuffer sb, int start);

    protected abstract String substringImpl(StringBuffer sb, int start, int end);

    protected abstract CharSequence subSequenceImpl(StringBuffer sb, int start, int end);

    protected abstract void setCharAtImpl(StringBuffer sb, int index, char c);

    protected abstract void setLengthImpl(StringBuffer sb, int len);

    protected abstract void trimToSizeImpl(StringBuffer sb);

    protected abstract void getCharsImpl(StringBuffer sb, int srcBegin, int srcEnd, char[] dst, int dstBegin);
}
