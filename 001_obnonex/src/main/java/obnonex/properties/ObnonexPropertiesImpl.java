/*
 * Answers lookups from a map supplied by the caller. The Obnonex getters prepend "com.obnonex." to
 * the name, and the non-raw ones pass wrapped encrypted values through Encryption.decrypt. The
 * boolean getters differ only in the result they give for a missing or unrecognised value.
 */
package obnonex.properties;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;

import obnonex.org.jasypt.properties.PropertyValueEncryptionUtils;

public class ObnonexPropertiesImpl implements ObnonexProperties {

    /**
     * Held as given, not copied, so later changes made by the map's owner are visible here.
     */
    private final Map<String, String> properties;
    private final Encryption encryption;

    public ObnonexPropertiesImpl(final Map<String, String> properties, Encryption encryption) {
        this.properties = properties;
        this.encryption = encryption;
    }

    @Override
    public String getObnonexProperty(final String obnonexProperty) {
        final String value = getProperty(COM_OBNONEX_DOT.concat(obnonexProperty));
        if (PropertyValueEncryptionUtils.isEncryptedValue(value)) {
            // Never throws on a bad ciphertext, because decrypt returns its input on failure; such
            // a value comes back undecrypted, possibly stripped of its wrapper.
            return this.encryption.decrypt(value);
        }
        return value;
    }

    @Override
    public String getObnonexProperty(
        final String obnonexProperty,
        final String defaultValue
    ) {
        final String value = getObnonexProperty(obnonexProperty);
        // Only a missing key falls back to the default; an empty string is returned as is.
        if (value == null) {
            return defaultValue;
        }
        return value;
    }

    @Override
    public boolean getObnonexBooleanOrFalse(final String obnonexProperty) {
        // Only a case-insensitive "true" gives true. Missing, empty or any other text gives false.
        return Boolean.parseBoolean(
            getObnonexProperty(obnonexProperty));
    }

    @Override
    public boolean getObnonexBooleanOrTrue(final String obnonexProperty) {
        // Defaults the other way: a missing value, or anything but a case-insensitive "false",
        // gives true. For example, "no" returns true.
        return !"false".equalsIgnoreCase(
            getObnonexProperty(obnonexProperty));
    }

    @Override
    public String getRawObnonexProperty(final String obnonexProperty) {
        return getProperty(COM_OBNONEX_DOT.concat(obnonexProperty));
    }

    @Override
    public boolean getRawObnonexBooleanOrFalse(final String obnonexProperty) {
        // Reads the stored text without decryption, so a wrapped encrypted value parses as false.
        return Boolean.parseBoolean(
            getRawObnonexProperty(obnonexProperty));
    }

    @Override
    public boolean getPropertyBooleanOrFalse(final String flag) {
        return Boolean.parseBoolean(
            getProperty(flag));
    }

    @Override
    public boolean isSpecifiedByUser(final String flag) {
        // Checks the full key as given. An empty value still counts as specified.
        return getProperty(flag) != null;
    }

    @Override
    public Enumeration<?> propertyNames() {
        return Collections.enumeration(this.properties.keySet());
    }

    @Override
    public String getProperty(final String key) {
        return this.properties.get(key);
    }

}
