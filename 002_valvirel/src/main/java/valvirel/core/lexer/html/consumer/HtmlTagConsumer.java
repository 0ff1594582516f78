package valvirel.core.lexer.html.consumer;

import valvirel.core.lexer.DataWrapper;
import valvirel.core.lexer.Result;
import valvirel.core.lexer.html.model.HtmlTagToken;

/**
 * Sees the parts of each tag as the HTML lexer finds them; a result that does not pass stops the lexing.
 */
public interface HtmlTagConsumer {
    Result consumeStartTag(DataWrapper data, int offset);

    Result consumeTagName(DataWrapper data, int start, int end, HtmlTagToken token);

    Result consumeAttributeName(DataWrapper data, int start, int end, HtmlTagToken token);

    Result consumeUnquotedAttributeValue(DataWrapper data, int start, int end);

    Result consumeQuotedAttributeValue(DataWrapper data, int quoteIndex, int end);

    Result consumeTagEnd(DataWrapper data, int start, int end, HtmlTagToken token);

    Result consumeCloseTag(DataWrapper data, int start, int end);

    void reset();
}
