package valvirel.core.sql;

import java.util.Locale;

/**
 * Database vendors, known by the product name their JDBC driver reports.
 */
public enum DatabaseVendor {
    MYSQL("mysql", 1064, 1054, 1222), MARIADB("mariadb", 1064, 1054, 1222), POSTGRESQL("postgresql"),
    ORACLE("oracle", 904, 907, 933, 936, 1756, 1789), SQLSERVER("microsoft sql server", 102, 105, 156, 205, 207),
    DB2("db2", -104, -10), SQLITE("sqlite"), H2("h2", 42000, 42001, 42122, 21002), HSQLDB("hsql"), DERBY("derby");

    private final String productNamePrefix;
    // the error codes of syntax errors, unknown columns and UNION column counts; none when they cannot be told apart
    private final int[] syntaxErrorCodes;

    DatabaseVendor(final String productNamePrefix, final int... syntaxErrorCodes) {
        this.productNamePrefix = productNamePrefix;
        this.syntaxErrorCodes = syntaxErrorCodes;
    }

    public boolean hasSyntaxErrorCodes() {
        return syntaxErrorCodes.length > 0;
    }

    public boolean isSyntaxError(final int errorCode) {
        for (final int code : syntaxErrorCodes) {
            if (code == errorCode) {
                return true;
            }
        }
        return false;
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
