package valvirel.core.recompiler;

import valvirel.core.trampolines.FastStringBuilderTrampoline;

/** Test impl: does what the JDK does and records which hook was reached. */
public final class RecordingStringBuilderTrampoline extends FastStringBuilderTrampoline {
    static final RecordingStringBuilderTrampoline INSTANCE = new RecordingStringBuilderTrampoline();

    @Override protected StringBuilder append_StringImpl(StringBuilder sb, String s) { return Recording.hit("append_String", sb.append(s)); }
    @Override protected StringBuilder append_StringImpl(StringBuilder sb, String s, int a, int b) { return Recording.hit("append_String", sb.append(s, a, b)); }
    @Override protected StringBuilder append_StringBufferImpl(StringBuilder sb, StringBuffer s) { return Recording.hit("append_StringBuffer", sb.append(s)); }
    @Override protected StringBuilder append_StringBufferImpl(StringBuilder sb, StringBuffer s, int a, int b) { return Recording.hit("append_StringBuffer", sb.append(s, a, b)); }
    @Override protected StringBuilder append_StringBuilderImpl(StringBuilder sb, StringBuilder s) { return Recording.hit("append_StringBuilder", sb.append((CharSequence) s)); }
    @Override protected StringBuilder append_StringBuilderImpl(StringBuilder sb, StringBuilder s, int a, int b) { return Recording.hit("append_StringBuilder", sb.append(s, a, b)); }
    @Override protected StringBuilder append_CharSequenceImpl(StringBuilder sb, CharSequence s) { return Recording.hit("append_CharSequence", sb.append(s)); }
    @Override protected StringBuilder append_CharSequenceImpl(StringBuilder sb, CharSequence s, int a, int b) { return Recording.hit("append_CharSequence", sb.append(s, a, b)); }
    @Override protected StringBuilder append_charArrayImpl(StringBuilder sb, char[] s) { return Recording.hit("append_charArray", sb.append(s)); }
    @Override protected StringBuilder append_charArrayImpl(StringBuilder sb, char[] s, int a, int b) { return Recording.hit("append_charArray", sb.append(s, a, b)); }
    @Override protected StringBuilder append_booleanImpl(StringBuilder sb, boolean v) { return Recording.hit("append_boolean", sb.append(v)); }
    @Override protected StringBuilder append_charImpl(StringBuilder sb, char v) { return Recording.hit("append_char", sb.append(v)); }
    @Override protected StringBuilder append_intImpl(StringBuilder sb, int v) { return Recording.hit("append_int", sb.append(v)); }
    @Override protected StringBuilder append_longImpl(StringBuilder sb, long v) { return Recording.hit("append_long", sb.append(v)); }
    @Override protected StringBuilder append_floatImpl(StringBuilder sb, float v) { return Recording.hit("append_float", sb.append(v)); }
    @Override protected StringBuilder append_doubleImpl(StringBuilder sb, double v) { return Recording.hit("append_double", sb.append(v)); }
    @Override protected StringBuilder appendCodePointImpl(StringBuilder sb, int c) { return Recording.hit("appendCodePoint", sb.appendCodePoint(c)); }
    @Override protected StringBuilder deleteImpl(StringBuilder sb, int a, int b) { return Recording.hit("delete", sb.delete(a, b)); }
    @Override protected StringBuilder deleteCharAtImpl(StringBuilder sb, int i) { return Recording.hit("deleteCharAt", sb.deleteCharAt(i)); }
    @Override protected StringBuilder replace_StringImpl(StringBuilder sb, int a, int b, String s) { return Recording.hit("replace_String", sb.replace(a, b, s)); }
    @Override protected StringBuilder insert_StringImpl(StringBuilder sb, int i, String s) { return Recording.hit("insert_String", sb.insert(i, s)); }
    @Override protected StringBuilder insert_StringImpl(StringBuilder sb, int i, String s, int a, int b) { return Recording.hit("insert_String", sb.insert(i, s, a, b)); }
    @Override protected StringBuilder insert_StringBuilderImpl(StringBuilder sb, int i, StringBuilder s) { return Recording.hit("insert_StringBuilder", sb.insert(i, (CharSequence) s)); }
    @Override protected StringBuilder insert_StringBuilderImpl(StringBuilder sb, int i, StringBuilder s, int a, int b) { return Recording.hit("insert_StringBuilder", sb.insert(i, s, a, b)); }
    @Override protected StringBuilder insert_StringBufferImpl(StringBuilder sb, int i, StringBuffer s) { return Recording.hit("insert_StringBuffer", sb.insert(i, s)); }
    @Override protected StringBuilder insert_StringBufferImpl(StringBuilder sb, int i, StringBuffer s, int a, int b) { return Recording.hit("insert_StringBuffer", sb.insert(i, s, a, b)); }
    @Override protected StringBuilder insert_CharSequenceImpl(StringBuilder sb, int i, CharSequence s) { return Recording.hit("insert_CharSequence", sb.insert(i, s)); }
    @Override protected StringBuilder insert_CharSequenceImpl(StringBuilder sb, int i, CharSequence s, int a, int b) { return Recording.hit("insert_CharSequence", sb.insert(i, s, a, b)); }
    @Override protected StringBuilder insert_charArrayImpl(StringBuilder sb, int i, char[] s) { return Recording.hit("insert_charArray", sb.insert(i, s)); }
    @Override protected StringBuilder insert_charArrayImpl(StringBuilder sb, int i, char[] s, int a, int b) { return Recording.hit("insert_charArray", sb.insert(i, s, a, b)); }
    @Override protected StringBuilder insert_booleanImpl(StringBuilder sb, int i, boolean v) { return Recording.hit("insert_boolean", sb.insert(i, v)); }
    @Override protected StringBuilder insert_charImpl(StringBuilder sb, int i, char v) { return Recording.hit("insert_char", sb.insert(i, v)); }
    @Override protected StringBuilder insert_intImpl(StringBuilder sb, int i, int v) { return Recording.hit("insert_int", sb.insert(i, v)); }
    @Override protected StringBuilder insert_longImpl(StringBuilder sb, int i, long v) { return Recording.hit("insert_long", sb.insert(i, v)); }
    @Override protected StringBuilder insert_floatImpl(StringBuilder sb, int i, float v) { return Recording.hit("insert_float", sb.insert(i, v)); }
    @Override protected StringBuilder insert_doubleImpl(StringBuilder sb, int i, double v) { return Recording.hit("insert_double", sb.insert(i, v)); }
    @Override protected StringBuilder reverseImpl(StringBuilder sb) { return Recording.hit("reverse", sb.reverse()); }
    @Override protected String toStringImpl(StringBuilder sb) { return Recording.hit("toString", sb.toString()); }
    @Override protected String substringImpl(StringBuilder sb, int a) { return Recording.hit("substring", sb.substring(a)); }
    @Override protected String substringImpl(StringBuilder sb, int a, int b) { return Recording.hit("substring", sb.substring(a, b)); }
    @Override protected CharSequence subSequenceImpl(StringBuilder sb, int a, int b) { return Recording.hit("subSequence", sb.subSequence(a, b)); }
    @Override protected void setCharAtImpl(StringBuilder sb, int i, char c) { Recording.hit("setCharAt"); sb.setCharAt(i, c); }
    @Override protected void setLengthImpl(StringBuilder sb, int n) { Recording.hit("setLength"); sb.setLength(n); }
    @Override protected void trimToSizeImpl(StringBuilder sb) { Recording.hit("trimToSize"); sb.trimToSize(); }
    @Override protected void getCharsImpl(StringBuilder sb, int a, int b, char[] d, int o) { Recording.hit("getChars"); }
}
