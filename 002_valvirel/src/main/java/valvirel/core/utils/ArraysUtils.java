package valvirel.core.utils;

public final class ArraysUtils
{
    private ArraysUtils()
    {
    }

    public static boolean containsElements(Object[] array)
    {
        return array != null && array.length > 0;
    }
}
