package valvirel.core.utils;

import java.util.Objects;

public final class ObjectsUtils
{
    private ObjectsUtils()
    {
    }

    public static boolean equals(Object a, Object b)
    {
        return Objects.equals(a, b);
    }
}
