package valvirel.core.utils;

import java.util.ArrayList;

/**
 * URI paths with a leading and/or trailing wildcard, each mapped to a value
 */
public final class UriPathWithWildcardLookupTable<T>
{
    public static final Object IS_EXCLUDED = new Object();

    private final ArrayList<Entry<T>> entries = new ArrayList<Entry<T>>();

    private static final class Entry<T>
    {
        final String path;
        final UriWildcardLocation location;
        final T value;

        Entry(String path, UriWildcardLocation location, T value)
        {
            this.path = path;
            this.location = location;
            this.value = value;
        }
    }

    public void add(String path, UriWildcardLocation location, T value)
    {
        entries.add(new Entry<T>(path, location, value));
    }

    // the value of the first pattern matching the URI, null if none
    public T match(String uri)
    {
        for (Entry<T> entry : entries)
        {
            boolean matches;
            switch (entry.location)
            {
                case START: matches = uri.endsWith(entry.path); break;
                case END: matches = uri.startsWith(entry.path); break;
                case START_AND_END: matches = uri.contains(entry.path); break;
                case WILDCARD_ONLY: matches = true; break;
                default: matches = uri.equals(entry.path);
            }
            if (matches)
            {
                return entry.value;
            }
        }
        return null;
    }

    public void clear()
    {
        entries.clear();
    }
}
