package valvirel.core.access;

import valvirel.core.utils.MegamorphicMethod;

public class SqlDataSourceAccess
{
    private static final MegamorphicMethod<Object> GET_CONNECTION = new MegamorphicMethod<>("javax/sql/DataSource.getConnection()Ljava/sql/Connection;");
    private static final MegamorphicMethod<Object> GET_CONNECTION_USER = new MegamorphicMethod<>("javax/sql/DataSource.getConnection(Ljava/lang/String;Ljava/lang/String;)Ljava/sql/Connection;");

    private static SqlDataSourceAccess instance;

    public static SqlDataSourceAccess get()
    {
        return instance;
    }

    public static void install(SqlDataSourceAccess impl)
    {
        instance = Access.install(instance, impl);
    }

    public Object getConnection(Object dataSource) throws Exception
    {
        return GET_CONNECTION.invoke(dataSource);
    }

    public Object getConnection(Object dataSource, String user, String password) throws Exception
    {
        return GET_CONNECTION_USER.invoke(dataSource, user, password);
    }
}
