package valvirel.core.access;

/**
 * java.sql API on application objects (implementation: access.agent.SqlClobAccessImpl)
 */
public abstract class SqlClobAccess
{
    private static SqlClobAccess instance;

    public static SqlClobAccess get()
    {
        return instance;
    }

    public static void install(SqlClobAccess impl)
    {
        instance = Access.install(instance, impl);
    }

    public abstract String getSubString(Object clob, long position, int length) throws Exception;
}
