package valvirel.core.sql;

/** The SQL injection checks SQLTraps runs on tainted queries and on the errors of their execution. */
public interface SQLIBackend {

    boolean isDatabaseVendorAutodetectionOn();

    boolean isDatabaseVendorKnown(Object connection);

    // vendor is null when the product name is unknown
    void cacheDatabaseProductName(Object connection, DatabaseVendor vendor);

    void logUnknownDatabaseVendor(String url, String productName);

    // logs an injection and, in protect mode, throws before the query runs
    void verifySyntaxMutation(QueryType queryType, String sql, Object connection) throws Exception;

    // a tainted query the database rejected with this error code
    void verifyForInvalidSQLQuery(String sql, int errorCode);

    void verifyForInvalidSQLQuery(int errorCode, Object preparedStatement);

    void storeTaintedSQL(Object statement, String sql);
}
