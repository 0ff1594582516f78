package valvirel.core.access;

/**
 * java.sql API on application objects (implementation: access.agent.SqlPreparedStatementAccessImpl)
 */
public abstract class SqlPreparedStatementAccess
{
    private static SqlPreparedStatementAccess instance;

    public static SqlPreparedStatementAccess get()
    {
        return instance;
    }

    public static void install(SqlPreparedStatementAccess impl)
    {
        instance = Access.install(instance, impl);
    }

    public abstract boolean execute(Object preparedStatement) throws Exception;
    public abstract long executeLargeUpdate(Object preparedStatement) throws Exception;
    public abstract Object executeQuery(Object preparedStatement) throws Exception;
    public abstract int executeUpdate(Object preparedStatement) throws Exception;
}
