package valvirel.core.lexer.html;

import valvirel.core.lexer.DataWrapper;
import valvirel.core.lexer.LexerStack;
import valvirel.core.lexer.Result;
import valvirel.core.lexer.StreamingLexer;
import valvirel.core.lexer.StringDataWrapperFactory;

/**
 * <p>A lexer for comments in html. Comments are of the form: </p>
 *
 * <pre>{@code <!-- anything here is ignored -->}</pre>
 *
 * <p>This is a shallow parser: parsing of the comment ends at the
 * first comment end token. A nested start comment sequence is plain
 * text and doesn't start another comment.</p>
 *
 * <p>Additionally, the invalid comment end tag is also recognized:</p>
 *
 * <pre>--!&gt;</pre>
 */
public final class HtmlCommentLexer extends StreamingLexer {
    /** The start of HTML comments. */
    public static final String START_OF_COMMENT = "<!--";
    public static final int START_OF_COMMENT_LENGTH = START_OF_COMMENT.length();

    /** The end of HTML comments. */
    public static final String END_OF_COMMENT = "-->";
    public static final int END_OF_COMMENT_LENGTH = END_OF_COMMENT.length();
    private static final char END_OF_COMMENT_CHAR0 = END_OF_COMMENT.charAt(0);
    private static final String END_OF_BANG_COMMENT = "--!>";
    private static final int END_OF_BANG_COMMENT_LENGTH = END_OF_BANG_COMMENT.length();

    private final LexerStack lexerStack;

    HtmlCommentLexer(final StringDataWrapperFactory stringDataWrapperFactory, LexerStack lexerStack) {
        super(stringDataWrapperFactory);
        this.lexerStack = lexerStack;
    }

    /**
     * Scans for "-->" or the legacy "--!>". A '-' too close to the end to decide returns
     * INCOMPLETE at that dash, so the next chunk can complete the match.
     */
    public Result lex(DataWrapper data) {
        final int start = data.offset;
        final int length = data.end;

        for (int i = start; i < length; ) {
            // Find first character for end of comment.
            i = data.indexOf(END_OF_COMMENT_CHAR0, i);
            if (i < 0) {
                // Did not find end dash.
                data.offset = length;
                return Result.PASS;
            }

            // Needs three characters from the dash even when the next one isn't '-'. For example,
            // data ending in "-x" is still held back from the dash.
            if (i + END_OF_COMMENT_LENGTH > length) {
                // Not enough data for a full end of comment. Wait for more to come.
                return incompleteAtOffset(data, i);
            }

            // Try to match '-->'
            char c = data.charAt(i + 1);
            if (c == '-') {
                c = data.charAt(i + 2);
                if (c == '>') {
                    return fullMatchEndOfComment(data, i + END_OF_COMMENT_LENGTH);
                }
                else if (c == '!') {
                    // Invalid legacy comment end '--!>'
                    int offset = i + 3;
                    // "--!" needs a fourth character before it can be decided, so without one it
                    // waits for more.
                    if (offset < length) {
                        if (data.charAt(offset) == '>') {
                            return fullMatchEndOfComment(data, i + END_OF_BANG_COMMENT_LENGTH);
                        }
                        // Skips "--!" when no '>' follows. In "--!-->", this lands on the next
                        // dash, which then matches "-->".
                        i += 3;
                    }
                    else {
                        return incompleteAtOffset(data, i);
                    }
                }
                else {
                    // Not the end tag. Just keep checking for end tag.
                    i++;
                }

            } else {
                // Not the end tag. Just keep checking for end tag.
                i++;
            }
        }

        // Did not find end of tag.
        data.offset = length;
        return Result.PASS;
    }

    private Result incompleteAtOffset(DataWrapper data, int i) {
        data.offset = i;
        return Result.INCOMPLETE;
    }

    /**
     * The offset is moved past the end token before unloading, so lexing resumes after the
     * comment.
     */
    private Result fullMatchEndOfComment(DataWrapper data, int i) {
        data.offset = i;
        return lexerStack.unloadLexer(this, data);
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
