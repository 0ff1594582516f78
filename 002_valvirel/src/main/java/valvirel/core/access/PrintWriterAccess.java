package valvirel.core.access;

public class PrintWriterAccess
{
    private static PrintWriterAccess instance;

    public static PrintWriterAccess get()
    {
        return instance;
    }

    public static void install(PrintWriterAccess impl)
    {
        instance = Access.install(instance, impl);
    }
}
