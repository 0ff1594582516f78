package valvirel.core.utils;

import valvirel.core.logging.BuiltInSelfTest;

/**
 * Reflective access to a member named by a symbol "pkg/Cls.name(desc)" or "pkg/Cls.field"
 */
public abstract class TypeAccess
{
    protected final BuiltInSelfTest bistType;
    protected final ClassLoader classLoader;
    protected final String symbol;

    protected TypeAccess(BuiltInSelfTest bistType, String symbol)
    {
        this(bistType, null, symbol);
    }

    protected TypeAccess(BuiltInSelfTest bistType, ClassLoader classLoader, String symbol)
    {
        this.bistType = bistType;
        this.classLoader = classLoader;
        this.symbol = symbol;
    }

    public abstract boolean isSupported();

    // null when the class is not visible from the loader (null = bootstrap)
    final Class<?> getClass(ClassLoader loader, String className)
    {
        try
        {
            return Class.forName(className.replace('/', '.'), false, loader);
        }
        catch (ClassNotFoundException | LinkageError missing)
        {
            return null;
        }
    }

    static String getClassNameFromSymbol(String symbol)
    {
        return symbol.substring(0, symbol.indexOf('.'));
    }

    static String getMethodNameFromSymbol(String symbol)
    {
        int paren = symbol.indexOf('(');
        return symbol.substring(symbol.indexOf('.') + 1, paren < 0 ? symbol.length() : paren);
    }

    static String getMethodDescriptorFromSymbol(String symbol)
    {
        int paren = symbol.indexOf('(');
        return paren < 0 ? "" : symbol.substring(paren);
    }
}
