package valvirel.core.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;

import sun.misc.Unsafe;

public final class UnsafeUtils
{
    public static final Unsafe UNSAFE = getUnsafe();

    private UnsafeUtils()
    {
    }

    private static Unsafe getUnsafe()
    {
        try
        {
            Field field = Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            return (Unsafe) field.get(null);
        }
        catch (Exception failed)
        {
            throw new ExceptionInInitializerError(failed);
        }
    }

    public static int addressSize()
    {
        return UNSAFE.addressSize();
    }

    public static int arrayBaseOffset(Class<?> arrayClass)
    {
        return UNSAFE.arrayBaseOffset(arrayClass);
    }

    public static int arrayIndexScale(Class<?> arrayClass)
    {
        return UNSAFE.arrayIndexScale(arrayClass);
    }

    public static long objectFieldOffset(Field field)
    {
        return UNSAFE.objectFieldOffset(field);
    }

    public static int getInt(Object target, long offset)
    {
        return UNSAFE.getInt(target, offset);
    }

    public static void putObject(Object target, long offset, Object value)
    {
        UNSAFE.putObject(target, offset, value);
    }

    // a new instance without running any constructor
    public static Object allocateInstance(Class<?> clazz)
    {
        try
        {
            return UNSAFE.allocateInstance(clazz);
        }
        catch (InstantiationException failed)
        {
            throw throwException(failed);
        }
    }

    public static void ensureClassesInitialized(Class<?>... classes)
    {
        for (Class<?> clazz : classes)
        {
            try
            {
                Class.forName(clazz.getName(), true, clazz.getClassLoader());
            }
            catch (ClassNotFoundException failed)
            {
                throw throwException(failed);
            }
        }
    }

    // Unsafe.defineClass exists up to Java 10 only, so it is looked up reflectively
    public static Class<?> defineClass(String name, byte[] code, int off, int len, ClassLoader loader, ProtectionDomain domain) throws Exception
    {
        Method define = Unsafe.class.getMethod("defineClass", String.class, byte[].class, int.class, int.class, ClassLoader.class, ProtectionDomain.class);
        try
        {
            return (Class<?>) define.invoke(UNSAFE, name, code, off, len, loader, domain);
        }
        catch (java.lang.reflect.InvocationTargetException wrapped)
        {
            throw ReflectionUtils.deInvoke(wrapped);
        }
    }

    // throws any throwable, checked or not, without declaring it; the return type lets callers write "throw"
    public static RuntimeException throwException(Throwable t)
    {
        UNSAFE.throwException(t);
        return null;
    }
}
