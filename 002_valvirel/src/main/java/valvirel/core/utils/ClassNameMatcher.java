package valvirel.core.utils;

import java.util.HashSet;
import java.util.Set;

public final class ClassNameMatcher
{
    private final Set<String> slashNames = new HashSet<String>();

    private ClassNameMatcher()
    {
    }

    public static ClassNameMatcher fromSlashOrDotNames(String... names)
    {
        ClassNameMatcher matcher = new ClassNameMatcher();
        for (String name : names)
        {
            matcher.slashNames.add(name.replace('.', '/'));
        }
        return matcher;
    }

    public static ClassNameMatcher forClasses(Class<?>[] classes)
    {
        ClassNameMatcher matcher = new ClassNameMatcher();
        for (Class<?> clazz : classes)
        {
            matcher.slashNames.add(ClassSlashName.convert(clazz));
        }
        return matcher;
    }

    public boolean containsSlashName(String slashName)
    {
        return slashNames.contains(slashName);
    }
}
