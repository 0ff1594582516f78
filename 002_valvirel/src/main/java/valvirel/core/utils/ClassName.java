package valvirel.core.utils;

public final class ClassName
{
    private final String slashName;

    private ClassName(String slashName)
    {
        this.slashName = slashName;
    }

    // name may be null (a redefined class has none): it is then kept as "null"
    public static ClassName fromDotName(String dotName)
    {
        return new ClassName(String.valueOf(dotName).replace('.', '/'));
    }

    public String getSlashName()
    {
        return slashName;
    }
}
