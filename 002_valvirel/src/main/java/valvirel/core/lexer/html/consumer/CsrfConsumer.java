package valvirel.core.lexer.html.consumer;

import valvirel.core.lexer.DataWrapper;
import valvirel.core.lexer.Result;
import valvirel.core.lexer.html.model.HtmlTagToken;
import valvirel.core.servlet.CSRFInjector;

/**
 * CSRF synchronizer token: puts the hidden token field right after each <form ...> start tag.
 */
public final class CsrfConsumer implements HtmlTagConsumer {
    private final CSRFInjector csrfInjector;
    private boolean inFormStartTag;

    public CsrfConsumer(CSRFInjector csrfInjector) {
        this.csrfInjector = csrfInjector;
    }

    @Override
    public Result consumeStartTag(DataWrapper data, int offset) {
        return Result.PASS;
    }

    @Override
    public Result consumeTagName(DataWrapper data, int start, int end, HtmlTagToken token) {
        inFormStartTag = token == HtmlTagToken.FORM;
        return Result.PASS;
    }

    @Override
    public Result consumeAttributeName(DataWrapper data, int start, int end, HtmlTagToken token) {
        return Result.PASS;
    }

    @Override
    public Result consumeUnquotedAttributeValue(DataWrapper data, int start, int end) {
        return Result.PASS;
    }

    @Override
    public Result consumeQuotedAttributeValue(DataWrapper data, int quoteIndex, int end) {
        return Result.PASS;
    }

    @Override
    public Result consumeTagEnd(DataWrapper data, int start, int end, HtmlTagToken token) {
        if (inFormStartTag && end > start && data.charAt(end - 1) == '>') {
            data.insert(end, csrfInjector.getHiddenField());
        }
        inFormStartTag = false;
        return Result.PASS;
    }

    @Override
    public Result consumeCloseTag(DataWrapper data, int start, int end) {
        inFormStartTag = false;
        return Result.PASS;
    }

    @Override
    public void reset() {
        inFormStartTag = false;
    }
}
