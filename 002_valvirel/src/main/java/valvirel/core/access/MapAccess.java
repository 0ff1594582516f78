package valvirel.core.access;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({"rawtypes", "unchecked"})
public class MapAccess
{
    private static MapAccess instance;

    public static MapAccess get()
    {
        return instance;
    }

    public static void install(MapAccess impl)
    {
        instance = Access.install(instance, impl);
    }

    public boolean isEmpty(Object map)
    {
        return ((Map) map).isEmpty();
    }

    public int size(Object map)
    {
        return ((Map) map).size();
    }

    public Object newHashMap(int capacity)
    {
        return new HashMap(capacity);
    }

    public Object entrySetIterator(Object map)
    {
        return ((Map) map).entrySet().iterator();
    }

    public void put(Object map, Object key, Object value)
    {
        ((Map) map).put(key, value);
    }
}
