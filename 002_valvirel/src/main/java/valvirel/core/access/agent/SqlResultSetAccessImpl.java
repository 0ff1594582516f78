package valvirel.core.access.agent;

import valvirel.core.access.SqlResultSetAccess;
import valvirel.core.utils.MegamorphicMethod;

public final class SqlResultSetAccessImpl extends SqlResultSetAccess
{
    private static final MegamorphicMethod<String> GET_N_STRING_INT = new MegamorphicMethod<>("java/sql/ResultSet.getNString(I)Ljava/lang/String;");
    private static final MegamorphicMethod<String> GET_N_STRING_STRING = new MegamorphicMethod<>("java/sql/ResultSet.getNString(Ljava/lang/String;)Ljava/lang/String;");
    private static final MegamorphicMethod<String> GET_STRING_INT = new MegamorphicMethod<>("java/sql/ResultSet.getString(I)Ljava/lang/String;");
    private static final MegamorphicMethod<String> GET_STRING_STRING = new MegamorphicMethod<>("java/sql/ResultSet.getString(Ljava/lang/String;)Ljava/lang/String;");
    private static final MegamorphicMethod<Object> GET_ARRAY_INT = new MegamorphicMethod<>("java/sql/ResultSet.getArray(I)Ljava/sql/Array;");
    private static final MegamorphicMethod<Object> GET_ARRAY_STRING = new MegamorphicMethod<>("java/sql/ResultSet.getArray(Ljava/lang/String;)Ljava/sql/Array;");
    private static final MegamorphicMethod<Object> GET_OBJECT_INT = new MegamorphicMethod<>("java/sql/ResultSet.getObject(I)Ljava/lang/Object;");
    private static final MegamorphicMethod<Object> GET_OBJECT_STRING = new MegamorphicMethod<>("java/sql/ResultSet.getObject(Ljava/lang/String;)Ljava/lang/Object;");

    @Override
    public String getNString(Object resultSet, int columnIndex) throws Exception {
        return GET_N_STRING_INT.invokeString(resultSet, columnIndex);
    }

    @Override
    public String getNString(Object resultSet, String columnLabel) throws Exception {
        return GET_N_STRING_STRING.invokeString(resultSet, columnLabel);
    }

    @Override
    public String getString(Object resultSet, int columnIndex) throws Exception {
        return GET_STRING_INT.invokeString(resultSet, columnIndex);
    }

    @Override
    public String getString(Object resultSet, String columnLabel) throws Exception {
        return GET_STRING_STRING.invokeString(resultSet, columnLabel);
    }

    @Override
    public Object getArray(Object resultSet, int columnIndex) throws Exception {
        return GET_ARRAY_INT.invoke(resultSet, columnIndex);
    }

    @Override
    public Object getArray(Object resultSet, String columnLabel) throws Exception {
        return GET_ARRAY_STRING.invoke(resultSet, columnLabel);
    }

    @Override
    public Object getObject(Object resultSet, int columnIndex) throws Exception {
        return GET_OBJECT_INT.invoke(resultSet, columnIndex);
    }

    @Override
    public Object getObject(Object resultSet, String columnLabel) throws Exception {
        return GET_OBJECT_STRING.invoke(resultSet, columnLabel);
    }
}
