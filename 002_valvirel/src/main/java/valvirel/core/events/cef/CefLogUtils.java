package valvirel.core.events.cef;

/**
 * CEF escaping.
 */
public final class CefLogUtils {

    private CefLogUtils() {
    }

    /** Escapes an extension value: backslash, equals sign, new line and carriage return. */
    public static String encodeSpecialCharacters(String value) {
        StringBuilder encoded = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': encoded.append("\\\\"); break;
                case '=': encoded.append("\\="); break;
                case '\n': encoded.append("\\n"); break;
                case '\r': encoded.append("\\r"); break;
                default: encoded.append(c);
            }
        }
        return encoded.toString();
    }

    /** Escapes a header field: backslash and pipe. */
    static String encodeHeader(String value) {
        return value.replace("\\", "\\\\").replace("|", "\\|");
    }
}
