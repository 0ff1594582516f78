package valvirel.core.servlet;

import java.lang.reflect.Array;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import valvirel.core.accessors.CookieAccessor;
import valvirel.core.armr.http.HttpRuleService;

/**
 * Input validation of the query string and cookies: rejected parameters or cookies are left out.
 */
final class InputValidationHandle {
    private final HttpRuleService httpRuleService;
    private final CookieAccessor cookieAccess;

    InputValidationHandle(HttpRuleService httpRuleService, CookieAccessor cookieAccess) {
        this.httpRuleService = httpRuleService;
        this.cookieAccess = cookieAccess;
    }

    String getValidatedQueryString(String query) {
        StringBuilder valid = new StringBuilder();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            if (httpRuleService.validateParameter(name, eq < 0 ? "" : decode(pair.substring(eq + 1))) != null) {
                valid.append(valid.length() == 0 ? "" : "&").append(pair);
            }
        }
        return valid.toString();
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, StandardCharsets.UTF_8.name());
        } catch (Exception malformed) {
            return text;
        }
    }

    // the valid cookies, in an array of the container's Cookie type
    Object[] getValidatedCookies(Object[] cookies) {
        List<Object> valid = new ArrayList<Object>();
        for (Object cookie : cookies) {
            if (cookie != null && httpRuleService.validateCookie(cookieAccess.getName(cookie), cookieAccess.getValue(cookie)) != null) {
                valid.add(cookie);
            }
        }
        return valid.toArray((Object[]) Array.newInstance(cookies.getClass().getComponentType(), valid.size()));
    }
}
