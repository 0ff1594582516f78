package valvirel.core.lexer.html.consumer;

import java.util.Set;

import valvirel.core.lexer.DataWrapper;
import valvirel.core.lexer.Result;
import valvirel.core.lexer.html.model.HtmlTagToken;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintSource;

/**
 * XSS: tainted characters may be attribute values or text, never tag syntax (tag, name, attribute name, quotes, end),
 * nor script in an event handler or a javascript:/vbscript: URL.
 */
public class StrictXssConsumer implements HtmlTagConsumer {
    private final Set<TaintSource> taintSources;
    private String attributeName;

    public StrictXssConsumer(Set<TaintSource> taintSources) {
        this.taintSources = taintSources;
    }

    protected final boolean isTainted(DataWrapper data, int from, int to) {
        TaintData[] taint = data.getTaintData();
        if (taint == null) {
            return false;
        }
        for (int i = Math.max(from, 0); i < to && i < taint.length; i++) {
            if (taint[i] != null && taintSources.contains(taint[i].source)) {
                return true;
            }
        }
        return false;
    }

    protected final Result check(DataWrapper data, int from, int to) {
        return isTainted(data, from, to) ? Result.syntaxMutation(data, from) : Result.PASS;
    }

    @Override
    public Result consumeStartTag(DataWrapper data, int offset) {
        return check(data, offset, offset + 1);
    }

    @Override
    public Result consumeTagName(DataWrapper data, int start, int end, HtmlTagToken token) {
        return check(data, start, end);
    }

    @Override
    public Result consumeAttributeName(DataWrapper data, int start, int end, HtmlTagToken token) {
        attributeName = data.toString(start, end).toLowerCase();
        return check(data, start, end);
    }

    @Override
    public Result consumeUnquotedAttributeValue(DataWrapper data, int start, int end) {
        return checkValue(data, start, end);
    }

    @Override
    public Result consumeQuotedAttributeValue(DataWrapper data, int quoteIndex, int end) {
        if (isTainted(data, quoteIndex, quoteIndex + 1) || isTainted(data, end - 1, end)) {
            return Result.syntaxMutation(data, quoteIndex);
        }
        return checkValue(data, quoteIndex + 1, end - 1);
    }

    private Result checkValue(DataWrapper data, int start, int end) {
        if (!isTainted(data, start, end)) {
            return Result.PASS;
        }
        String value = data.toString(start, end).trim().toLowerCase();
        if ((attributeName != null && attributeName.startsWith("on")) || value.startsWith("javascript:") || value.startsWith("vbscript:")) {
            return Result.syntaxMutation(data, start);
        }
        return Result.PASS;
    }

    @Override
    public Result consumeTagEnd(DataWrapper data, int start, int end, HtmlTagToken token) {
        return check(data, start, end);
    }

    @Override
    public Result consumeCloseTag(DataWrapper data, int start, int end) {
        return check(data, start, end);
    }

    @Override
    public void reset() {
        attributeName = null;
    }
}
