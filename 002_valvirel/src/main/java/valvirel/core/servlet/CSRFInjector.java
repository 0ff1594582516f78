package valvirel.core.servlet;

/**
 * The session's CSRF synchronizer token, as the hidden form field the HTML lexer puts into each form.
 */
public final class CSRFInjector {
    private final String hiddenField;

    public CSRFInjector(String tokenName, String tokenValue) {
        this.hiddenField = "<input type=\"hidden\" name=\"" + tokenName + "\" value=\"" + tokenValue + "\">";
    }

    public String getHiddenField() {
        return hiddenField;
    }
}
