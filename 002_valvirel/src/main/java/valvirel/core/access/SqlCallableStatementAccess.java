package valvirel.core.access;

/**
 * java.sql API on application objects (implementation: access.agent.SqlCallableStatementAccessImpl)
 */
public abstract class SqlCallableStatementAccess
{
    private static SqlCallableStatementAccess instance;

    public static SqlCallableStatementAccess get()
    {
        return instance;
    }

    public static void install(SqlCallableStatementAccess impl)
    {
        instance = Access.install(instance, impl);
    }

    public abstract String getNString(Object callableStatement, int parameterIndex) throws Exception;
    public abstract String getNString(Object callableStatement, String parameterName) throws Exception;
    public abstract Object getObject(Object callableStatement, int parameterIndex) throws Exception;
    public abstract Object getObject(Object callableStatement, String parameterName) throws Exception;
    public abstract Object getObject(Object callableStatement, int parameterIndex, Object map) throws Exception;
    public abstract Object getObject(Object callableStatement, String parameterName, Object map) throws Exception;
    public abstract String getString(Object callableStatement, int parameterIndex) throws Exception;
    public abstract String getString(Object callableStatement, String parameterName) throws Exception;
}
