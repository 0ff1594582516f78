/*
 * Shared JSON key names and the fixed runtime language value used by the registration messages.
 */
package obnonex.controller.messages;

public final class ProductFields {
    public static final String PRODUCT_JSON_KEY = "product";
    public static final String VERSION_JSON_KEY = "version";
    public static final String RUNTIME_LANGUAGE = "JAVA";
}
