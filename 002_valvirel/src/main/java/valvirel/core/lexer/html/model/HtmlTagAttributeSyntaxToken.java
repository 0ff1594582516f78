package valvirel.core.lexer.html.model;

public enum HtmlTagAttributeSyntaxToken {
    TAG_NAME, ATTRIBUTE_NAME, EQUALS, EQUALS_WITHOUT_NAME, UNQUOTED_ATTRIBUTE_VALUE, QUOTED_ATTRIBUTE_VALUE, END_OF_TAG, INCOMPLETE
}
