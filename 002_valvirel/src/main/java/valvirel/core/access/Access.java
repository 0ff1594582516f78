package valvirel.core.access;

import java.util.Arrays;

import valvirel.core.SingletonGuard;
import valvirel.core.logging.BuiltInSelfTest;

/**
 * The access singletons let the core call JDK, JDBC, servlet-container and XML APIs on application objects directly,
 * not through its own hooks. APIs that the core's class loader cannot see (java.sql on Java 9+, vendor classes) are
 * called reflectively, resolved through the receiver's class loader (MegamorphicMethod).
 */
public final class Access
{
    private Access()
    {
    }

    static <T> T install(T current, T impl)
    {
        if (current != null)
        {
            SingletonGuard.onAttemptToSetAgain(BuiltInSelfTest.ENVIRONMENT, impl.getClass().getName());
        }
        return impl;
    }

    public static void checkAllInstalled()
    {
        Object[] all = {InetAddressAccess.get(), SQLExceptionAccess.get(), SqlCallableStatementAccess.get(),
                SqlClobAccess.get(), SqlConnectionAccess.get(), SqlDatabaseMetaDataAccess.get(),
                SqlPreparedStatementAccess.get(), SqlResultSetAccess.get(), SqlStatementAccess.get(),
                SqlDataSourceAccess.get(), SqlNClobAccess.get(), SqlXmlAccess.get(), DNSNameServiceAccess.get(),
                MapAccess.get(), CollectionsAccess.get(), IteratorAccess.get(), MapEntryAccess.get(),
                ByteBufferAccess.get(), ByteWriterAccess.get(), JspCommonExtraWriterAccess.get(),
                PrintWriterAccess.get(), XMLParserAccess.get()};
        int missing = Arrays.asList(all).indexOf(null);
        if (missing >= 0)
        {
            SingletonGuard.onNeverInitialized(BuiltInSelfTest.ENVIRONMENT, "access singleton #" + missing);
        }
    }
}
