package valvirel.core.utils;

public final class ClassSlashName
{
    private ClassSlashName()
    {
    }

    public static String convert(Class<?> clazz)
    {
        return clazz.getName().replace('.', '/');
    }
}
