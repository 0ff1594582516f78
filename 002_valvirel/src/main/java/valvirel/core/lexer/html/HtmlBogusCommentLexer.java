/*
 * Consumes the body of an HTML bogus comment up to and including the first '>', then pops itself
 * from the shared lexer stack. Until that '>' arrives, each chunk is consumed whole and passes,
 * and the lexer stays loaded for the next chunk.
 */
package valvirel.core.lexer.html;

import valvirel.core.lexer.DataWrapper;
import valvirel.core.lexer.LexerStack;
import valvirel.core.lexer.Result;
import valvirel.core.lexer.StreamingLexer;
import valvirel.core.lexer.StringDataWrapperFactory;

/**
 * <p>A lexer for bogus comments in html.</p>
 *
 * <p>Bogus comments finish at the first right angle bracket (&gt;).</p>
 */
final class HtmlBogusCommentLexer extends StreamingLexer {
    /** The end of a bogus comment. */
    private static final String END_OF_BOGUS_COMMENT = ">";
    private static final int END_OF_BOGUS_COMMENT_LENGTH = END_OF_BOGUS_COMMENT.length();
    private static final char END_OF_BOGUS_COMMENT_CHAR0 = END_OF_BOGUS_COMMENT.charAt(0);

    private final LexerStack lexerStack;

    HtmlBogusCommentLexer(final StringDataWrapperFactory stringDataWrapperFactory, LexerStack lexerStack) {
        super(stringDataWrapperFactory);
        this.lexerStack = lexerStack;
    }

    public Result lex(DataWrapper data) {
        final int start = data.offset;
        final int length = data.end;

        if (start < length) {
            // For offset 0 over "abc>def", '>' is found at 3 and the offset moves to 4, just after
            // it.
            int found = data.indexOf(END_OF_BOGUS_COMMENT_CHAR0, start);
            // Single '>' found. Unload.
            if (found >= 0) {
                data.offset = found + END_OF_BOGUS_COMMENT_LENGTH;
                return lexerStack.unloadLexer(this, data);
            }
        }

        // Also reached when offset is already at end, so an empty range consumes nothing and
        // passes.
        data.offset = length;
        // No '>' found.
        return Result.PASS;
    }

    @Override
    protected final Result loaded(LexerStack stack, DataWrapper data) {
        return Result.PASS;
    }

    @Override
    protected final Result unloaded(LexerStack stack, DataWrapper data) {
        return Result.PASS;
    }
}
