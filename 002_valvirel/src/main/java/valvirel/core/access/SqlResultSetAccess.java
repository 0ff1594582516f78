package valvirel.core.access;

/**
 * java.sql API on application objects (implementation: access.agent.SqlResultSetAccessImpl)
 */
public abstract class SqlResultSetAccess
{
    private static SqlResultSetAccess instance;

    public static SqlResultSetAccess get()
    {
        return instance;
    }

    public static void install(SqlResultSetAccess impl)
    {
        instance = Access.install(instance, impl);
    }

    public abstract String getNString(Object resultSet, int columnIndex) throws Exception;
    public abstract String getNString(Object resultSet, String columnLabel) throws Exception;
    public abstract String getString(Object resultSet, int columnIndex) throws Exception;
    public abstract String getString(Object resultSet, String columnLabel) throws Exception;
    public abstract Object getArray(Object resultSet, int columnIndex) throws Exception;
    public abstract Object getArray(Object resultSet, String columnLabel) throws Exception;
    public abstract Object getObject(Object resultSet, int columnIndex) throws Exception;
    public abstract Object getObject(Object resultSet, String columnLabel) throws Exception;
}
