/*
 * Wraps a token taken from a response header and stores it with a "Bearer " prefix, ready to use
 * as a header value. Blank input yields the shared NONE instance, whose value is empty. isPresent
 * tells a real token from NONE by identity, since equals is not overridden.
 */
package obnonex.connectivity.aws;

import obnonex.utils.StringUtils;

public class JsonWebToken {
    public static final String HTTP_HEADER_NAME = "X-WTK-Token";

    public static final JsonWebToken NONE = new JsonWebToken();

    private final String value;

    public static JsonWebToken makeFromValue(final String jsonWebToken) {
        if (StringUtils.isBlank(jsonWebToken)) {
            return JsonWebToken.NONE;
        }
        return new JsonWebToken(jsonWebToken);
    }

    private JsonWebToken() {
        this.value = "";
    }

    private JsonWebToken(final String jsonWebToken) {
        this.value = fullWebTokenValue(jsonWebToken);
    }

    public boolean isPresent() {
        return !NONE.equals(this);
    }

    public String getValue() {
        return value;
    }

    private static String fullWebTokenValue(final String jsonWebToken) {
        return "Bearer " + jsonWebToken;
    }
}
