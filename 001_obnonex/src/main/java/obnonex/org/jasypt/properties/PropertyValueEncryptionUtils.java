package obnonex.org.jasypt.properties;

/**
 * Encrypted property values are written as ENC(...).
 */
public final class PropertyValueEncryptionUtils {

    private static final String ENCRYPTED_VALUE_PREFIX = "ENC(";
    private static final String ENCRYPTED_VALUE_SUFFIX = ")";

    private PropertyValueEncryptionUtils() {
    }

    public static boolean isEncryptedValue(final String value) {
        if (value == null) {
            return false;
        }
        final String trimmedValue = value.trim();
        return trimmedValue.startsWith(ENCRYPTED_VALUE_PREFIX) && trimmedValue.endsWith(ENCRYPTED_VALUE_SUFFIX);
    }

    public static String getInnerEncryptedValue(final String value) {
        final String trimmedValue = value.trim();
        return trimmedValue.substring(ENCRYPTED_VALUE_PREFIX.length(), trimmedValue.length() - ENCRYPTED_VALUE_SUFFIX.length());
    }

    public static String wrap(final String value) {
        return ENCRYPTED_VALUE_PREFIX + value + ENCRYPTED_VALUE_SUFFIX;
    }
}
