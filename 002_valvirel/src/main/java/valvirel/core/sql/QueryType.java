package valvirel.core.sql;

/** How a checked query reaches the database. */
public enum QueryType {
    STATEMENT, PREPARED_STATEMENT, CALLABLE_STATEMENT
}
