package valvirel.core.access;

public class DNSNameServiceAccess
{
    private static DNSNameServiceAccess instance;

    public static DNSNameServiceAccess get()
    {
        return instance;
    }

    public static void install(DNSNameServiceAccess impl)
    {
        instance = Access.install(instance, impl);
    }
}
