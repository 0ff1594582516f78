package valvirel.core.access;

public class InetAddressAccess
{
    private static InetAddressAccess instance;

    public static InetAddressAccess get()
    {
        return instance;
    }

    public static void install(InetAddressAccess impl)
    {
        instance = Access.install(instance, impl);
    }
}
