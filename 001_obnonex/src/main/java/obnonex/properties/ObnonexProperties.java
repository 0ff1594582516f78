/*
 * Declares the read-only view of agent settings, along with the naming constants and path keys
 * shared with the loader and the implementation.
 */
package obnonex.properties;

import java.util.Enumeration;

public interface ObnonexProperties {

    String COM_OBNONEX_DOT = "com.obnonex.";
    String DEFAULT_FILENAME_OBNONEX_PROPERTIES = "obnonex.properties";
    String INSTANCE_PROPERTIES_PREFIX = "instance";

    /**
     * Keys whose values are file paths. The loader rewrites each of these keys that is present
     * into an absolute path. Both short and "com.obnonex."-prefixed forms are listed, plus the
     * internal and external names of the transport debug file property.
     */
    String[] PROPERTIES_WITH_PATHS = { "trustStore", "rules.local", "rules.dir", "log.properties",
            "debug.log", Property.DEBUG_TRANSPORT_FILE.getInternalName(),
            Property.DEBUG_TRANSPORT_FILE.getExternalName(), "com.obnonex.log.file", "com.obnonex.trustStore",
            "com.obnonex.rules.local", "com.obnonex.rules.dir", "com.obnonex.log.properties",
            "com.obnonex.debug.log",
    };

    /**
     * Takes the short name. The implementation prefixes it and decrypts wrapped encrypted values,
     * while the raw variant below skips decryption.
     */
    String getObnonexProperty(String obnonexProperty);

    String getRawObnonexProperty(String obnonexProperty);

    String getObnonexProperty(String obnonexProperty, String defaultValue);

    boolean getObnonexBooleanOrTrue(String obnonexProperty);

    boolean getObnonexBooleanOrFalse(String obnonexProperty);

    boolean getPropertyBooleanOrFalse(String flag);

    boolean getRawObnonexBooleanOrFalse(String obnonexProperty);

    Enumeration<?> propertyNames();

    String getProperty(String key);

    boolean isSpecifiedByUser(String flag);
}
