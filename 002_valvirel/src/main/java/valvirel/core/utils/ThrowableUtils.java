package valvirel.core.utils;

public final class ThrowableUtils
{
    private ThrowableUtils()
    {
    }

    public static void rethrowAsUncheckedException(Throwable t)
    {
        throw UnsafeUtils.throwException(t);
    }
}
