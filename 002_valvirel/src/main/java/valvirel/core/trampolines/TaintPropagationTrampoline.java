package valvirel.core.trampolines;

import java.util.regex.Matcher;

/** Stand-ins for the regex replacement methods, so that taint follows String/Matcher replacements. */
public abstract class TaintPropagationTrampoline {
    private static final String S = "java/lang/String";
    private static final String M = "java/util/regex/Matcher";
    private static TaintPropagationTrampoline impl;

    protected TaintPropagationTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    @Hook(S)
    public static String replaceAll(String s, String regex, String replacement) {
        TaintPropagationTrampoline i = impl;
        return i == null ? s.replaceAll(regex, replacement) : i.replaceAllImpl(s, regex, replacement);
    }

    @Hook(S)
    public static String replaceFirst(String s, String regex, String replacement) {
        TaintPropagationTrampoline i = impl;
        return i == null ? s.replaceFirst(regex, replacement) : i.replaceFirstImpl(s, regex, replacement);
    }

    @Hook(M)
    public static String replaceAll(Matcher m, String replacement) {
        TaintPropagationTrampoline i = impl;
        return i == null ? m.replaceAll(replacement) : i.replaceAllImpl(m, replacement);
    }

    @Hook(M)
    public static String replaceFirst(Matcher m, String replacement) {
        TaintPropagationTrampoline i = impl;
        return i == null ? m.replaceFirst(replacement) : i.replaceFirstImpl(m, replacement);
    }

    @Hook(M)
    public static Matcher appendReplacement(Matcher m, StringBuffer sb, String replacement) {
        TaintPropagationTrampoline i = impl;
        return i == null ? m.appendReplacement(sb, replacement) : i.appendReplacementImpl(m, sb, replacement);
    }

    @Hook(M)
    public static Matcher appendReplacement(Matcher m, StringBuilder sb, String replacement) {
        TaintPropagationTrampoline i = impl;
        return i == null ? m.appendReplacement(sb, replacement) : i.appendReplacementImpl(m, sb, replacement);
    }

    @Hook(M)
    public static StringBuffer appendTail(Matcher m, StringBuffer sb) {
        TaintPropagationTrampoline i = impl;
        return i == null ? m.appendTail(sb) : i.appendTailImpl(m, sb);
    }

    @Hook(M)
    public static StringBuilder appendTail(Matcher m, StringBuilder sb) {
        TaintPropagationTrampoline i = impl;
        return i == null ? m.appendTail(sb) : i.appendTailImpl(m, sb);
    }

    @Hook(M)
    public static String quoteReplacement(String s) {
        TaintPropagationTrampoline i = impl;
        return i == null ? Matcher.quoteReplacement(s) : i.quoteReplacementImpl(s);
    }

    protected abstract String replaceAllImpl(String s, String regex, String replacement);

    protected abstract String replaceFirstImpl(String s, String regex, String replacement);

    protected abstract String replaceAllImpl(Matcher m, String replacement);

    protected abstract String replaceFirstImpl(Matcher m, String replacement);

    protected abstract Matcher appendReplacementImpl(Matcher m, StringBuffer sb, String replacement);

    protected abstract Matcher appendReplacementImpl(Matcher m, StringBuilder sb, String replacement);

    protected abstract StringBuffer appendTailImpl(Matcher m, StringBuffer sb);

    protected abstract StringBuilder appendTailImpl(Matcher m, StringBuilder sb);

    protected abstract String quoteReplacementImpl(String s);
}
