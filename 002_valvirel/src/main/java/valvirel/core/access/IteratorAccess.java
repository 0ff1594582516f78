package valvirel.core.access;

import java.util.Iterator;

public class IteratorAccess
{
    private static IteratorAccess instance;

    public static IteratorAccess get()
    {
        return instance;
    }

    public static void install(IteratorAccess impl)
    {
        instance = Access.install(instance, impl);
    }

    public boolean hasNext(Object iterator)
    {
        return ((Iterator<?>) iterator).hasNext();
    }

    public Object next(Object iterator)
    {
        return ((Iterator<?>) iterator).next();
    }
}
