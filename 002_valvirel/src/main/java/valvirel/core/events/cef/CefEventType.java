package valvirel.core.events.cef;

/**
 * The CEF event name header.
 */
public enum CefEventType {

    RELOAD_RULES("Reload Rules"),
    SYNTAX_ERROR("Syntax Error"),
    LOAD_RULE("Load Rule"),
    LINK_RULE("Link Rule"),
    UNLINK_RULE("Unlink Rule"),
    UNLOAD_RULE("Unload Rule"),
    EXECUTE_RULE("Execute Rule");

    private final String cefName;

    CefEventType(String cefName) {
        this.cefName = cefName;
    }

    @Override
    public String toString() {
        return cefName;
    }
}
