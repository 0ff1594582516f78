/*
 * Consumes text up to and including the first '>', then pops itself off the shared lexer stack. If
 * a chunk holds no '>', the whole chunk is consumed, the result passes and the lexer stays loaded
 * for the next chunk.
 */
package valvirel.core.lexer.html;

import valvirel.core.lexer.DataWrapper;
import valvirel.core.lexer.LexerStack;
import valvirel.core.lexer.Result;
import valvirel.core.lexer.StreamingLexer;
import valvirel.core.lexer.StringDataWrapperFactory;

final class HtmlDocTypeLexer extends StreamingLexer {
    /** The beginnings of doctype tags. */
    static final String START_OF_DOCTYPE = "<!DOCTYPE";
    static final int START_OF_DOCTYPE_LENGTH = START_OF_DOCTYPE.length();

    /** The end of doctype tags. */
    private static final String END_OF_DOCTYPE = ">";
    private static final int END_OF_DOCTYPE_LENGTH = END_OF_DOCTYPE.length();
    private static final char END_OF_DOCTYPE_CHAR0 = END_OF_DOCTYPE.charAt(0);

    private final LexerStack lexerStack;

    HtmlDocTypeLexer(final StringDataWrapperFactory stringDataWrapperFactory, LexerStack lexerStack) {
        super(stringDataWrapperFactory);
        this.lexerStack = lexerStack;
    }

    public Result lex(DataWrapper data) {
        final int start = data.offset;
        final int length = data.end;

        if (start < length) {
            // For offset 2 over "x html>rest", '>' is found at 6 and the offset becomes 7, so
            // "rest" is not counted as part of the tag.
            int found = data.indexOf(END_OF_DOCTYPE_CHAR0, start);
            // Single '>' found. Unload.
            if (found >= 0) {
                data.offset = found + END_OF_DOCTYPE_LENGTH;
                return lexerStack.unloadLexer(this, data);
            }
        }

        // Also reached when offset already equals end, so an empty range consumes nothing and
        // passes.
        data.offset = length;
        // No '>' found.
        return Result.PASS;
    }

    @Override
    public final Result loaded(LexerStack stack, DataWrapper data) {
        return Result.PASS;
    }

    @Override
    public final Result unloaded(LexerStack stack, DataWrapper data) {
        return Result.PASS;
    }
}
