package valvirel.core.lexer.html.consumer;

import java.util.Set;

import valvirel.core.lexer.DataWrapper;
import valvirel.core.lexer.Result;
import valvirel.core.lexer.html.model.HtmlTagToken;
import valvirel.core.tainting.TaintSource;

/**
 * XSS with safe injection: tainted data may form the safe formatting tags (b, i, p, ...), attributes stay strict.
 */
public final class SafeTagXssConsumer extends StrictXssConsumer {
    private boolean taintedStart;

    public SafeTagXssConsumer(Set<TaintSource> taintSources) {
        super(taintSources);
    }

    @Override
    public Result consumeStartTag(DataWrapper data, int offset) {
        // decided once the tag name is known
        taintedStart = isTainted(data, offset, offset + 1);
        return Result.PASS;
    }

    @Override
    public Result consumeTagName(DataWrapper data, int start, int end, HtmlTagToken token) {
        if (token != null && token.safe) {
            return Result.PASS;
        }
        return taintedStart ? Result.syntaxMutation(data, start - 1) : super.consumeTagName(data, start, end, token);
    }

    @Override
    public Result consumeTagEnd(DataWrapper data, int start, int end, HtmlTagToken token) {
        return token != null && token.safe ? Result.PASS : super.consumeTagEnd(data, start, end, token);
    }

    @Override
    public Result consumeCloseTag(DataWrapper data, int start, int end) {
        int nameEnd = start + 2;
        while (nameEnd < end && Character.isLetterOrDigit(data.charAt(nameEnd))) {
            nameEnd++;
        }
        HtmlTagToken token = HtmlTagToken.getHtmlTagToken(data, start + 2, nameEnd);
        return token != null && token.safe ? Result.PASS : super.consumeCloseTag(data, start, end);
    }

    @Override
    public void reset() {
        super.reset();
        taintedStart = false;
    }
}
