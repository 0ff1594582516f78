package valvirel.core.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.objectweb.asm.Type;

import valvirel.core.logging.BuiltInSelfTest;

/**
 * Reflective access to the constructor named by "pkg/Cls.<init>(desc)"
 */
public class ConstructorAccess<T> extends TypeAccess
{
    private boolean initialized;
    private Constructor<?> constructor;

    public ConstructorAccess(BuiltInSelfTest bist, ClassLoader loader, String symbol)
    {
        super(bist, loader, symbol);
        DescriptorVerifier.testMethodDescriptor(bist, symbol);
    }

    private Constructor<?> constructor()
    {
        if (!initialized)
        {
            Class<?> clazz = getClass(classLoader, getClassNameFromSymbol(symbol));
            String desc = getMethodDescriptorFromSymbol(symbol);
            try
            {
                for (Constructor<?> next : clazz == null ? new Constructor<?>[0] : clazz.getDeclaredConstructors())
                {
                    if (Type.getConstructorDescriptor(next).equals(desc))
                    {
                        next.setAccessible(true);
                        constructor = next;
                    }
                }
            }
            catch (Exception unsupported)
            {
                bistType.failIfEnabled(unsupported);
            }
            initialized = true;
        }
        return constructor;
    }

    @Override
    public boolean isSupported()
    {
        return constructor() != null;
    }

    @SuppressWarnings("unchecked")
    public T newInstance(Object... params)
    {
        try
        {
            return (T) constructor().newInstance(params);
        }
        catch (InvocationTargetException wrapped)
        {
            throw UnsafeUtils.throwException(wrapped.getCause());
        }
        catch (ReflectiveOperationException failed)
        {
            throw UnsafeUtils.throwException(failed);
        }
    }
}
