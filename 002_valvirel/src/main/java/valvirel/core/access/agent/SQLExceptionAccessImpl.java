package valvirel.core.access.agent;

import valvirel.core.access.SQLExceptionAccess;
import valvirel.core.utils.MegamorphicMethod;

public final class SQLExceptionAccessImpl extends SQLExceptionAccess
{
    private static final MegamorphicMethod<Integer> GET_ERROR_CODE = new MegamorphicMethod<>("java/sql/SQLException.getErrorCode()I");

    // by name: java.sql is not visible from the core's class loader on Java 9+
    @Override
    public boolean isInstanceOf(Exception exception)
    {
        for (Class<?> c = exception.getClass(); c != null; c = c.getSuperclass())
        {
            if (c.getName().equals("java.sql.SQLException"))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getErrorCode(Exception exception) {
        return GET_ERROR_CODE.invokeInt(exception);
    }
}
