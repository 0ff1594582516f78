package valvirel.core.lexer.html;

import valvirel.core.lexer.DataWrapper;
import valvirel.core.lexer.html.model.HtmlDocumentSyntaxToken;

/**
 * Classifies the text at data.offset; INCOMPLETE when more input is needed to tell.
 */
final class HtmlDocumentSyntaxTokenSelector {
    private HtmlDocumentSyntaxTokenSelector() {}

    static HtmlDocumentSyntaxToken identify(DataWrapper data) {
        int at = data.offset;
        if (data.charAt(at) != '<') {
            return HtmlDocumentSyntaxToken.CONTENT;
        }
        if (at + 1 >= data.end) {
            return HtmlDocumentSyntaxToken.INCOMPLETE;
        }
        char c = data.charAt(at + 1);
        if (isLetter(c)) {
            return HtmlDocumentSyntaxToken.START_TAG;
        }
        if (c == '/') {
            if (at + 2 >= data.end) {
                return HtmlDocumentSyntaxToken.INCOMPLETE;
            }
            return isLetter(data.charAt(at + 2)) ? HtmlDocumentSyntaxToken.END_TAG : HtmlDocumentSyntaxToken.BOGUS_COMMENT;
        }
        if (c == '?') {
            return HtmlDocumentSyntaxToken.BOGUS_COMMENT;
        }
        if (c != '!') {
            return HtmlDocumentSyntaxToken.CONTENT;
        }
        if (isPrefix(data, at, HtmlCommentLexer.START_OF_COMMENT, false)) {
            return data.end - at < HtmlCommentLexer.START_OF_COMMENT_LENGTH ? HtmlDocumentSyntaxToken.INCOMPLETE : HtmlDocumentSyntaxToken.COMMENT;
        }
        if (isPrefix(data, at, HtmlDocTypeLexer.START_OF_DOCTYPE, true)) {
            return data.end - at < HtmlDocTypeLexer.START_OF_DOCTYPE_LENGTH ? HtmlDocumentSyntaxToken.INCOMPLETE : HtmlDocumentSyntaxToken.DOCTYPE;
        }
        return HtmlDocumentSyntaxToken.BOGUS_COMMENT;
    }

    // whether the available text at 'at' matches the start of 'token' (all of it when enough text is there)
    private static boolean isPrefix(DataWrapper data, int at, String token, boolean ignoreCase) {
        int n = Math.min(token.length(), data.end - at);
        for (int i = 0; i < n; i++) {
            char c = data.charAt(at + i);
            if (ignoreCase ? Character.toUpperCase(c) != token.charAt(i) : c != token.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isLetter(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }
}
