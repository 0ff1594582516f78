/*
 * Defines named agent properties, each pairing a short internal name with an external name made by
 * prefixing "com.obnonex.", as debug.mc pairs with com.obnonex.debug.mc. The prefix test lets the
 * loader pick agent settings out of the system properties.
 */
package obnonex.properties;

/**
 * Types of properties.
 */
public final class Property {

    private static final String OBNONEX_PROPERTY_PREFIX = "com.obnonex.";

    /**
     * The properties file containing a set of properties.
     */
    public static final Property OBNONEX_PROPERTIES = property("ObnonexProperties");

    public static final Property DEBUG_MC = property("debug.mc");

    public static final Property SHOW_START = property("ShowStart");

    public static final Property HIDE_START = property("HideStart");
    
    public static final Property DEBUG_TRANSPORT_FILE = property("debug.transport.file");

    private final String internalName;
    private final String externalName;

    private Property(final String internalName, final String externalName) {
        this.internalName = internalName;
        this.externalName = externalName;
    }

    public String getInternalName() {
        return this.internalName;
    }

    public String getExternalName() {
        return this.externalName;
    }

    /**
     * Any caller can create further properties. Equals is not overridden, so two calls with the
     * same name give distinct instances.
     */
    public static Property property(String obnonexName) {
        return new Property(obnonexName, OBNONEX_PROPERTY_PREFIX + obnonexName);
    }

    public static boolean isExternalNameOfObnonexProperty(String externalName) {
        // The test is case-sensitive and throws NullPointerException for a null name.
        return externalName.startsWith(OBNONEX_PROPERTY_PREFIX);
    }
}
