package valvirel.core.sql;

public interface SQLIBackendProvider {

    // null when no sql rule is in effect
    SQLIBackend getSQLIBackend();
}
