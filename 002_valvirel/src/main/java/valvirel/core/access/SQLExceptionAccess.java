package valvirel.core.access;

/**
 * java.sql API on application objects (implementation: access.agent.SQLExceptionAccessImpl)
 */
public abstract class SQLExceptionAccess
{
    private static SQLExceptionAccess instance;

    public static SQLExceptionAccess get()
    {
        return instance;
    }

    public static void install(SQLExceptionAccess impl)
    {
        instance = Access.install(instance, impl);
    }

    public abstract boolean isInstanceOf(Exception exception);
    public abstract int getErrorCode(Exception exception);
}
