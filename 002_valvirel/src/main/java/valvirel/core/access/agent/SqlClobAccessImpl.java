package valvirel.core.access.agent;

import valvirel.core.access.SqlClobAccess;
import valvirel.core.utils.MegamorphicMethod;

public final class SqlClobAccessImpl extends SqlClobAccess
{
    private static final MegamorphicMethod<String> GET_SUB_STRING = new MegamorphicMethod<>("java/sql/Clob.getSubString(JI)Ljava/lang/String;");

    @Override
    public String getSubString(Object clob, long position, int length) throws Exception {
        return GET_SUB_STRING.invokeString(clob, position, length);
    }
}
