package valvirel.core.access;

/**
 * java.sql API on application objects (implementation: access.agent.SqlDatabaseMetaDataAccessImpl)
 */
public abstract class SqlDatabaseMetaDataAccess
{
    private static SqlDatabaseMetaDataAccess instance;

    public static SqlDatabaseMetaDataAccess get()
    {
        return instance;
    }

    public static void install(SqlDatabaseMetaDataAccess impl)
    {
        instance = Access.install(instance, impl);
    }

    public abstract String getDatabaseProductName(Object metaData) throws Exception;
    public abstract String getURL(Object metaData) throws Exception;
}
