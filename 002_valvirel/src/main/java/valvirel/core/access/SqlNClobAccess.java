package valvirel.core.access;

import valvirel.core.utils.MegamorphicMethod;

public class SqlNClobAccess
{
    // NClob inherits getSubString from Clob
    private static final MegamorphicMethod<String> GET_SUB_STRING = new MegamorphicMethod<>("java/sql/Clob.getSubString(JI)Ljava/lang/String;");

    private static SqlNClobAccess instance;

    public static SqlNClobAccess get()
    {
        return instance;
    }

    public static void install(SqlNClobAccess impl)
    {
        instance = Access.install(instance, impl);
    }

    public String getSubstring(Object nclob, long position, int length) throws Exception
    {
        return GET_SUB_STRING.invokeString(nclob, position, length);
    }
}
