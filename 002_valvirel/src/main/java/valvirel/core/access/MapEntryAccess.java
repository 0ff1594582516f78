package valvirel.core.access;

import java.util.Map;

public class MapEntryAccess
{
    private static MapEntryAccess instance;

    public static MapEntryAccess get()
    {
        return instance;
    }

    public static void install(MapEntryAccess impl)
    {
        instance = Access.install(instance, impl);
    }

    public Object getKey(Object entry)
    {
        return ((Map.Entry<?, ?>) entry).getKey();
    }

    public Object getValue(Object entry)
    {
        return ((Map.Entry<?, ?>) entry).getValue();
    }
}
