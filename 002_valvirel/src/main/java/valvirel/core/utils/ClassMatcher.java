package valvirel.core.utils;

public class ClassMatcher
{
    private final Class<?>[] classes;

    public ClassMatcher(Class<?>[] classes)
    {
        this.classes = classes.clone();
    }

    public boolean contains(Class<?> clazz)
    {
        for (Class<?> next : classes)
        {
            if (next == clazz)
            {
                return true;
            }
        }
        return false;
    }
}
