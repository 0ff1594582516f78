package valvirel.core.armr.http;

/**
 * The http(...) rules as the servlet traps use them; validate* return null for a rejected value.
 */
public interface HttpRuleService {
    boolean isInputValidationEnabled();

    String validateParameter(String name, String value);

    String[] validateParameter(String name, String[] values);

    String validateMethod(String method);

    String validateRequestHeader(String name, String value);

    String validateCookie(String name, String value);

    String getValidatedCookieHeader(String cookieHeader);

    HttpRuleStorage getHttpRuleStorage();
}
