package valvirel.core.lexer;

public final class LexerUtils {
    private LexerUtils() {}

    public static boolean isWhitespace(DataWrapper data, int offset) {
        char c = data.charAt(offset);
        return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f';
    }

    // the first non-whitespace offset, or data.end
    public static int skipWhitespace(DataWrapper data, int offset) {
        while (offset < data.end && isWhitespace(data, offset)) {
            offset++;
        }
        return offset;
    }
}
