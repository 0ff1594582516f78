package valvirel.core.utils;

public final class ClassMatcherBySlashName extends ClassMatcher
{
    private final ClassNameMatcher names;

    public ClassMatcherBySlashName(Class<?>[] classes)
    {
        super(classes);
        this.names = ClassNameMatcher.forClasses(classes);
    }

    public boolean contains(String slashName)
    {
        return names.containsSlashName(slashName);
    }
}
