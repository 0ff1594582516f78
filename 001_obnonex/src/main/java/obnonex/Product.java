package obnonex;

/**
 * Supported products of the Obnonex ArmR. Instances hold
 * information about what rule types the particular product supports.
 */
public final class Product {

    private static final String SECURE_PRODUCT_NAME = "secure";

    private static final String PATCH_PRODUCT_NAME = "patch";

    private final String productName;

    /** The ArmR rule types, such as "sql", which are supported by this product. */
    private final String[] supportedArmrModels;

    /**
     * Product constructor.
     * @param productName the product name
     * @param supportedArmrModels ArmR models supported by the product
     */
    public Product(final String productName, final String... supportedArmrModels) {
        this.productName = productName;
        this.supportedArmrModels = supportedArmrModels;
    }

    public String productName() {
        return productName;
    }

    public String[] getSupportedArmrModels() {
        return supportedArmrModels;
    }

    /**
     * @param productName the product name, null selects the secure product
     * @return product instance according to product name. Null if unknown
     */
    public static Product byName(final String productName) {
        // Names match without regard to case. Each call builds a new Product, and any name other
        // than secure or patch yields null.
        if (productName == null || SECURE_PRODUCT_NAME.equalsIgnoreCase(productName)) {
            // Passes the shared constant array itself rather than a copy, so writing to
            // getSupportedArmrModels() would change ALL_ARMR_RULE_TYPES.
            return new Product(SECURE_PRODUCT_NAME, ArmrInfo.ALL_ARMR_RULE_TYPES);
        }
        else if (PATCH_PRODUCT_NAME.equalsIgnoreCase(productName)) {
            // The patch product's name is also its only supported model.
            return new Product(PATCH_PRODUCT_NAME, PATCH_PRODUCT_NAME);
        }
        return null;
    }

}
