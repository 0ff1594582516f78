package valvirel.core.lexer.html.model;

import valvirel.core.lexer.DataWrapper;

/**
 * The tags the consumers act on; other tags have no token (null), so untainted ones are skipped quickly.
 */
public enum HtmlTagToken {
    FORM(false), SCRIPT(false), STYLE(false),
    B(true), I(true), U(true), EM(true), STRONG(true), P(true), BR(true);

    // formatting tags that safe-injection mode lets tainted data form
    public final boolean safe;

    HtmlTagToken(boolean safe) {
        this.safe = safe;
    }

    public static HtmlTagToken getHtmlTagToken(DataWrapper data, int startOfName, int endOfName) {
        for (HtmlTagToken token : values()) {
            String name = token.name();
            if (name.length() == endOfName - startOfName && name.equalsIgnoreCase(data.toString(startOfName, endOfName))) {
                return token;
            }
        }
        return null;
    }
}
