package valvirel.core.access.agent;

import valvirel.core.access.SqlDatabaseMetaDataAccess;
import valvirel.core.utils.MegamorphicMethod;

public final class SqlDatabaseMetaDataAccessImpl extends SqlDatabaseMetaDataAccess
{
    private static final MegamorphicMethod<String> GET_DATABASE_PRODUCT_NAME = new MegamorphicMethod<>("java/sql/DatabaseMetaData.getDatabaseProductName()Ljava/lang/String;");
    private static final MegamorphicMethod<String> GET_URL = new MegamorphicMethod<>("java/sql/DatabaseMetaData.getURL()Ljava/lang/String;");

    @Override
    public String getDatabaseProductName(Object metaData) throws Exception {
        return GET_DATABASE_PRODUCT_NAME.invokeString(metaData);
    }

    @Override
    public String getURL(Object metaData) throws Exception {
        return GET_URL.invokeString(metaData);
    }
}
