package valvirel.core.access;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"rawtypes", "unchecked"})
public class CollectionsAccess
{
    private static CollectionsAccess instance;

    public static CollectionsAccess get()
    {
        return instance;
    }

    public static void install(CollectionsAccess impl)
    {
        instance = Access.install(instance, impl);
    }

    public Object unmodifiableMap(Object map)
    {
        return Collections.unmodifiableMap((Map) map);
    }

    public Enumeration<String> emptyEnumeration()
    {
        return Collections.emptyEnumeration();
    }

    public Enumeration<String> enumerationFromArray(Object[] values)
    {
        return Collections.enumeration((List) Arrays.asList(values));
    }
}
