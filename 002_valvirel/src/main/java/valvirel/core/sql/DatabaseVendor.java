package valvirel.core.sql;

import java.util.Locale;

/**
 * Database vendors, known by the product name their JDBC driver reports.
 */
public enum DatabaseVendor {
    MYSQL("mysql"), MARIADB("mariadb"), POSTGRESQL("postgresql"), ORACLE("oracle"), SQLSERVER("microsoft sql server"),
    DB2("db2"), SQLITE("sqlite"), H2("h2"), HSQLDB("hsql"), DERBY("derby");

    private final String productNamePrefix;

    DatabaseVendor(final String productNamePrefix) {
        this.productNamePrefix = productNamePrefix;
    }

    /**
     * @return the vendor whose driver reports this product name, or null if unknown
     */
    public static DatabaseVendor fromProductName(final String productName) {
        final String name = productName.toLowerCase(Locale.ROOT);
        for (DatabaseVendor vendor : values()) {
            if (name.startsWith(vendor.productNamePrefix)) {
                return vendor;
            }
        }
        return null;
    }
}
