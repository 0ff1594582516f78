package valvirel.core.tainting;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import valvirel.core.tainting.data.TaintDataOperations;
import valvirel.core.trampolines.FastStringBufferTrampoline;
import valvirel.core.trampolines.FastStringBuilderTrampoline;
import valvirel.core.trampolines.FastStringTrampoline;
import valvirel.core.trampolines.TaintPropagationTrampoline;
import valvirel.core.utils.UnsafeUtils;

/**
 * Regex replacement with taint: the JDK builds each piece a Matcher appends (text before the match + expanded
 * replacement, or the tail), the piece gets the taint of the text and replacement chars it came from and is
 * appended through the builder trampolines.
 */
public final class TaintPropagationTrampolineImpl extends TaintPropagationTrampoline {
    private static final long TEXT_OFFSET = matcherFieldOffset("text");
    private static final long LAST_APPEND_OFFSET = matcherFieldOffset("lastAppendPosition");

    private final TaintingService taintingService;
    private final TaintDataOperations taintDataOps;

    public TaintPropagationTrampolineImpl(TaintingService taintingService, TaintDataOperations taintDataOps) {
        this.taintingService = taintingService;
        this.taintDataOps = taintDataOps;
    }

    private static long matcherFieldOffset(String name) {
        try {
            return UnsafeUtils.objectFieldOffset(Matcher.class.getDeclaredField(name));
        } catch (NoSuchFieldException e) {
            throw UnsafeUtils.throwException(e);
        }
    }

    @Override
    protected String replaceAllImpl(String s, String regex, String replacement) {
        return replace(Pattern.compile(regex).matcher(s), replacement, true);
    }

    @Override
    protected String replaceFirstImpl(String s, String regex, String replacement) {
        return replace(Pattern.compile(regex).matcher(s), replacement, false);
    }

    @Override
    protected String replaceAllImpl(Matcher m, String replacement) {
        return replace(m, replacement, true);
    }

    @Override
    protected String replaceFirstImpl(Matcher m, String replacement) {
        return replace(m, replacement, false);
    }

    // the JDK's own replaceAll/replaceFirst loop, with the taint-carrying append steps
    private String replace(Matcher m, String replacement, boolean all) {
        CharSequence text = text(m);
        if (replacement == null || (taintOf(text) == null && taintingService.getTaintData(replacement) == null)) {
            return all ? m.replaceAll(replacement) : m.replaceFirst(replacement);
        }
        m.reset();
        if (!m.find()) {
            return FastStringTrampoline.valueOf(text);
        }
        StringBuilder sb = new StringBuilder();
        do {
            appendReplacementImpl(m, sb, replacement);
        } while (all && m.find());
        appendTailImpl(m, sb);
        return FastStringBuilderTrampoline.toString(sb);
    }

    @Override
    protected Matcher appendReplacementImpl(Matcher m, StringBuffer sb, String replacement) {
        int from = UnsafeUtils.getInt(m, LAST_APPEND_OFFSET);
        StringBuilder piece = new StringBuilder();
        m.appendReplacement(piece, replacement);
        FastStringBufferTrampoline.append_String(sb, taint(m, piece, from, replacement));
        return m;
    }

    @Override
    protected Matcher appendReplacementImpl(Matcher m, StringBuilder sb, String replacement) {
        int from = UnsafeUtils.getInt(m, LAST_APPEND_OFFSET);
        StringBuilder piece = new StringBuilder();
        m.appendReplacement(piece, replacement);
        FastStringBuilderTrampoline.append_String(sb, taint(m, piece, from, replacement));
        return m;
    }

    @Override
    protected StringBuffer appendTailImpl(Matcher m, StringBuffer sb) {
        int from = UnsafeUtils.getInt(m, LAST_APPEND_OFFSET);
        return FastStringBufferTrampoline.append_String(sb, taint(m, m.appendTail(new StringBuilder()), from, null));
    }

    @Override
    protected StringBuilder appendTailImpl(Matcher m, StringBuilder sb) {
        int from = UnsafeUtils.getInt(m, LAST_APPEND_OFFSET);
        return FastStringBuilderTrampoline.append_String(sb, taint(m, m.appendTail(new StringBuilder()), from, null));
    }

    @Override
    protected String quoteReplacementImpl(String s) {
        String result = Matcher.quoteReplacement(s);
        if (result != s) {
            TaintData[] data = taintingService.getTaintData(s);
            if (taintDataOps.requiresExpandForMatcherQuoteReplacement(data, result.length())) {
                TaintData[] expanded = new TaintData[result.length()];
                for (int i = 0, pos = 0; i < s.length(); i++) {
                    char c = s.charAt(i);
                    if (c == '\\' || c == '$') {
                        expanded[pos++] = data[i]; // the added escape takes the taint of the char it escapes
                    }
                    expanded[pos++] = data[i];
                }
                taintingService.setTaintDataDeprecated(result, expanded);
            }
        }
        return result;
    }

    /**
     * The appended chars as a String tainted like their origin: text[from, start of match) then the expanded
     * replacement, or text[from, end) for the tail (replacement null).
     */
    private String taint(Matcher m, CharSequence appended, int from, String replacement) {
        String piece = appended.toString();
        int length = piece.length();
        TaintData[] textTaint = taintOf(text(m));
        TaintData[] replacementTaint = replacement == null ? null : taintingService.getTaintData(replacement);
        if ((textTaint != null || replacementTaint != null) && length > 0
                && taintDataOps.shouldPropagateRegexReplacementTaint(length)) {
            TaintData[] data = taintDataOps.allocatePropagateRegexReplacementTaint(length, length);
            int pos = replacement == null ? length : m.start() - from;
            if (textTaint != null) {
                System.arraycopy(textTaint, from, data, 0, pos);
            }
            if (replacement != null) {
                expand(m, replacement, replacementTaint, textTaint, data, pos);
            }
            taintingService.setTaintDataDeprecated(piece, data);
        }
        return piece;
    }

    // the taint of the replacement as Matcher expands it: "\c" is c, "$n" / "${name}" the group's text, else the char
    private static void expand(Matcher m, String r, TaintData[] rTaint, TaintData[] textTaint, TaintData[] data, int pos) {
        for (int i = 0; i < r.length(); ) {
            char c = r.charAt(i++);
            if (c == '\\') {
                data[pos++] = rTaint == null ? null : rTaint[i];
                i++;
            } else if (c != '$') {
                data[pos++] = rTaint == null ? null : rTaint[i - 1];
            } else {
                int start;
                int end;
                if (r.charAt(i) == '{') {
                    String name = r.substring(i + 1, r.indexOf('}', i));
                    i += name.length() + 2;
                    start = m.start(name);
                    end = m.end(name);
                } else {
                    int group = r.charAt(i++) - '0';
                    while (i < r.length() && r.charAt(i) >= '0' && r.charAt(i) <= '9'
                            && group * 10 + r.charAt(i) - '0' <= m.groupCount()) {
                        group = group * 10 + r.charAt(i++) - '0';
                    }
                    start = m.start(group);
                    end = m.end(group);
                }
                if (start != -1) {
                    if (textTaint != null) {
                        System.arraycopy(textTaint, start, data, pos, end - start);
                    }
                    pos += end - start;
                }
            }
        }
    }

    private static CharSequence text(Matcher m) {
        return (CharSequence) UnsafeUtils.UNSAFE.getObject(m, TEXT_OFFSET);
    }

    private TaintData[] taintOf(CharSequence s) {
        if (s instanceof String) {
            return taintingService.getTaintData((String) s);
        } else if (s instanceof StringBuilder) {
            return taintingService.getTaintData((StringBuilder) s);
        } else if (s instanceof StringBuffer) {
            return taintingService.getTaintData((StringBuffer) s);
        }
        return null;
    }
}
