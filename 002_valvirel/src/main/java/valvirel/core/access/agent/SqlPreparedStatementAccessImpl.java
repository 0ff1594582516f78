package valvirel.core.access.agent;

import valvirel.core.access.SqlPreparedStatementAccess;
import valvirel.core.utils.MegamorphicMethod;

public final class SqlPreparedStatementAccessImpl extends SqlPreparedStatementAccess
{
    private static final MegamorphicMethod<Boolean> EXECUTE = new MegamorphicMethod<>("java/sql/PreparedStatement.execute()Z");
    private static final MegamorphicMethod<Long> EXECUTE_LARGE_UPDATE = new MegamorphicMethod<>("java/sql/PreparedStatement.executeLargeUpdate()J");
    private static final MegamorphicMethod<Object> EXECUTE_QUERY = new MegamorphicMethod<>("java/sql/PreparedStatement.executeQuery()Ljava/sql/ResultSet;");
    private static final MegamorphicMethod<Integer> EXECUTE_UPDATE = new MegamorphicMethod<>("java/sql/PreparedStatement.executeUpdate()I");

    @Override
    public boolean execute(Object preparedStatement) throws Exception {
        return EXECUTE.invokeBoolean(preparedStatement);
    }

    @Override
    public long executeLargeUpdate(Object preparedStatement) throws Exception {
        return EXECUTE_LARGE_UPDATE.invokeLong(preparedStatement);
    }

    @Override
    public Object executeQuery(Object preparedStatement) throws Exception {
        return EXECUTE_QUERY.invoke(preparedStatement);
    }

    @Override
    public int executeUpdate(Object preparedStatement) throws Exception {
        return EXECUTE_UPDATE.invokeInt(preparedStatement);
    }
}
