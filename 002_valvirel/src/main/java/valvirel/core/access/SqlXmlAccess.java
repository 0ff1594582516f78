package valvirel.core.access;

import valvirel.core.utils.MegamorphicMethod;

public class SqlXmlAccess
{
    private static final MegamorphicMethod<String> GET_STRING = new MegamorphicMethod<>("java/sql/SQLXML.getString()Ljava/lang/String;");

    private static SqlXmlAccess instance;

    public static SqlXmlAccess get()
    {
        return instance;
    }

    public static void install(SqlXmlAccess impl)
    {
        instance = Access.install(instance, impl);
    }

    public String getString(Object sqlXml) throws Exception
    {
        return GET_STRING.invokeString(sqlXml);
    }
}
