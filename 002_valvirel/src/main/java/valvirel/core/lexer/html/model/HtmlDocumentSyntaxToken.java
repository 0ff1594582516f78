package valvirel.core.lexer.html.model;

public enum HtmlDocumentSyntaxToken {
    START_TAG, CONTENT, END_TAG, COMMENT, BOGUS_COMMENT, DOCTYPE, INCOMPLETE
}
