package valvirel.core.recompiler;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Locale;

import valvirel.core.trampolines.FastStringTrampoline;

/** Test impl: does what the JDK does and records which hook was reached. */
public final class RecordingStringTrampoline extends FastStringTrampoline {
    static final RecordingStringTrampoline INSTANCE = new RecordingStringTrampoline();

    @Override protected String toLowerCaseImpl(String s) { return Recording.hit("toLowerCase", s.toLowerCase()); }
    @Override protected String toUpperCaseImpl(String s) { return Recording.hit("toUpperCase", s.toUpperCase()); }
    @Override protected String toLowerCaseImpl(String s, Object l) { return Recording.hit("toLowerCase", s.toLowerCase((Locale) l)); }
    @Override protected String toUpperCaseImpl(String s, Object l) { return Recording.hit("toUpperCase", s.toUpperCase((Locale) l)); }
    @Override protected String substringImpl(String s, int b) { return Recording.hit("substring", s.substring(b)); }
    @Override protected String substringImpl(String s, int b, int e) { return Recording.hit("substring", s.substring(b, e)); }
    @Override protected CharSequence subSequenceImpl(String s, int b, int e) { return Recording.hit("subSequence", s.subSequence(b, e)); }
    @Override protected String concatImpl(String s, String o) { return Recording.hit("concat", s.concat(o)); }
    @Override protected String replaceImpl(String s, char a, char b) { return Recording.hit("replace", s.replace(a, b)); }
    @Override protected String replaceImpl(String s, CharSequence a, CharSequence b) { return Recording.hit("replace", s.replace(a, b)); }
    @Override protected String[] splitImpl(String s, String r, int l) { return Recording.hit("split", s.split(r, l)); }
    @Override protected String[] splitImpl(String s, String r) { return Recording.hit("split", s.split(r)); }
    @Override protected String trimImpl(String s) { return Recording.hit("trim", s.trim()); }
    @Override protected char[] toCharArrayImpl(String s) { return Recording.hit("toCharArray", s.toCharArray()); }
    @Override protected byte[] getBytesImpl(String s) { return Recording.hit("getBytes", s.getBytes()); }
    @Override protected byte[] getBytesImpl(String s, String c) throws UnsupportedEncodingException { return Recording.hit("getBytes", RI_getBytes(s, c)); }
    @Override protected byte[] getBytesImpl(String s, Object c) { return Recording.hit("getBytes", s.getBytes((Charset) c)); }
    @Override protected void getBytesImpl(String s, int b, int e, byte[] d, int o) { Recording.hit("getBytes"); }
    @Override protected void getCharsImpl(String s, int b, int e, char[] d, int o) { Recording.hit("getChars"); }
    @Override protected String valueOfImpl(char[] c, int o, int n) { return Recording.hit("valueOf", new String(c, o, n)); }
}
