package valvirel.core.access.agent;

import valvirel.core.access.SqlCallableStatementAccess;
import valvirel.core.utils.MegamorphicMethod;

public final class SqlCallableStatementAccessImpl extends SqlCallableStatementAccess
{
    private static final MegamorphicMethod<String> GET_N_STRING_INT = new MegamorphicMethod<>("java/sql/CallableStatement.getNString(I)Ljava/lang/String;");
    private static final MegamorphicMethod<String> GET_N_STRING_STRING = new MegamorphicMethod<>("java/sql/CallableStatement.getNString(Ljava/lang/String;)Ljava/lang/String;");
    private static final MegamorphicMethod<Object> GET_OBJECT_INT = new MegamorphicMethod<>("java/sql/CallableStatement.getObject(I)Ljava/lang/Object;");
    private static final MegamorphicMethod<Object> GET_OBJECT_STRING = new MegamorphicMethod<>("java/sql/CallableStatement.getObject(Ljava/lang/String;)Ljava/lang/Object;");
    private static final MegamorphicMethod<Object> GET_OBJECT_INT_OBJECT = new MegamorphicMethod<>("java/sql/CallableStatement.getObject(ILjava/util/Map;)Ljava/lang/Object;");
    private static final MegamorphicMethod<Object> GET_OBJECT_STRING_OBJECT = new MegamorphicMethod<>("java/sql/CallableStatement.getObject(Ljava/lang/String;Ljava/util/Map;)Ljava/lang/Object;");
    private static final MegamorphicMethod<String> GET_STRING_INT = new MegamorphicMethod<>("java/sql/CallableStatement.getString(I)Ljava/lang/String;");
    private static final MegamorphicMethod<String> GET_STRING_STRING = new MegamorphicMethod<>("java/sql/CallableStatement.getString(Ljava/lang/String;)Ljava/lang/String;");

    @Override
    public String getNString(Object callableStatement, int parameterIndex) throws Exception {
        return GET_N_STRING_INT.invokeString(callableStatement, parameterIndex);
    }

    @Override
    public String getNString(Object callableStatement, String parameterName) throws Exception {
        return GET_N_STRING_STRING.invokeString(callableStatement, parameterName);
    }

    @Override
    public Object getObject(Object callableStatement, int parameterIndex) throws Exception {
        return GET_OBJECT_INT.invoke(callableStatement, parameterIndex);
    }

    @Override
    public Object getObject(Object callableStatement, String parameterName) throws Exception {
        return GET_OBJECT_STRING.invoke(callableStatement, parameterName);
    }

    @Override
    public Object getObject(Object callableStatement, int parameterIndex, Object map) throws Exception {
        return GET_OBJECT_INT_OBJECT.invoke(callableStatement, parameterIndex, map);
    }

    @Override
    public Object getObject(Object callableStatement, String parameterName, Object map) throws Exception {
        return GET_OBJECT_STRING_OBJECT.invoke(callableStatement, parameterName, map);
    }

    @Override
    public String getString(Object callableStatement, int parameterIndex) throws Exception {
        return GET_STRING_INT.invokeString(callableStatement, parameterIndex);
    }

    @Override
    public String getString(Object callableStatement, String parameterName) throws Exception {
        return GET_STRING_STRING.invokeString(callableStatement, parameterName);
    }
}
