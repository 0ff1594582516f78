package valvirel.core.utils;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

/**
 * Direct access to the storage of String, StringBuilder and StringBuffer: char[] up to Java 8,
 * byte[] with a coder (0 = LATIN1, 1 = UTF16 in native byte order) from Java 9 on.
 */
public final class StringInternals
{
    private static final Unsafe UNSAFE = UnsafeUtils.UNSAFE;
    private static final long BYTE_ARRAY_BASE_OFFSET = UnsafeUtils.arrayBaseOffset(byte[].class);

    public static final boolean CHAR_CODED_STRING = field(String.class, "value").getType() == char[].class;
    public static final boolean CHAR_CODED_STRING_BUILDER = field(StringBuilder.class, "value").getType() == char[].class;
    public static final boolean CHAR_CODED_STRING_BUFFER = field(StringBuffer.class, "value").getType() == char[].class;

    public static final long STRING_HASH_OFFSET = offset(String.class, "hash");
    public static final long STRING_BUILDER_VALUE_OFFSET = offset(StringBuilder.class, "value");
    public static final long STRING_BUILDER_COUNT_OFFSET = offset(StringBuilder.class, "count");
    public static final long STRING_BUILDER_CODER_OFFSET = offset(StringBuilder.class, "coder");
    public static final long STRING_BUFFER_VALUE_OFFSET = offset(StringBuffer.class, "value");
    public static final long STRING_BUFFER_COUNT_OFFSET = offset(StringBuffer.class, "count");
    public static final long STRING_BUFFER_CODER_OFFSET = offset(StringBuffer.class, "coder");

    private StringInternals()
    {
    }

    // the instance field declared by the class or a superclass, null if none
    private static Field field(Class<?> clazz, String name)
    {
        for (Class<?> next = clazz; next != null; next = next.getSuperclass())
        {
            try
            {
                return next.getDeclaredField(name);
            }
            catch (NoSuchFieldException notHere)
            {
            }
        }
        return null;
    }

    private static long offset(Class<?> clazz, String name)
    {
        Field field = field(clazz, name);
        return field == null ? -1L : UnsafeUtils.objectFieldOffset(field);
    }

    public static boolean isLatin1Coded(StringBuilder sb)
    {
        return UNSAFE.getByte(sb, STRING_BUILDER_CODER_OFFSET) == 0;
    }

    public static boolean isLatin1Coded(StringBuffer sb)
    {
        return UNSAFE.getByte(sb, STRING_BUFFER_CODER_OFFSET) == 0;
    }

    public static int getCount(StringBuilder sb)
    {
        return UNSAFE.getInt(sb, STRING_BUILDER_COUNT_OFFSET);
    }

    public static int getCount(StringBuffer sb)
    {
        return UNSAFE.getInt(sb, STRING_BUFFER_COUNT_OFFSET);
    }

    public static byte[] getByteValue(StringBuilder sb)
    {
        return (byte[]) UNSAFE.getObject(sb, STRING_BUILDER_VALUE_OFFSET);
    }

    public static byte[] getByteValue(StringBuffer sb)
    {
        return (byte[]) UNSAFE.getObject(sb, STRING_BUFFER_VALUE_OFFSET);
    }

    public static char[] getCharValue(StringBuilder sb)
    {
        return (char[]) UNSAFE.getObject(sb, STRING_BUILDER_VALUE_OFFSET);
    }

    public static char[] getCharValue(StringBuffer sb)
    {
        return (char[]) UNSAFE.getObject(sb, STRING_BUFFER_VALUE_OFFSET);
    }

    public static char getUtf16Char(byte[] value, int index)
    {
        return UNSAFE.getChar(value, BYTE_ARRAY_BASE_OFFSET + 2L * index);
    }

    public static void putUtf16Char(byte[] value, int index, char c)
    {
        UNSAFE.putChar(value, BYTE_ARRAY_BASE_OFFSET + 2L * index, c);
    }

    public static char getLatin1Char(byte[] value, int index)
    {
        return (char) (value[index] & 0xff);
    }

    public static void putLatin1Char(byte[] value, int index, char c)
    {
        value[index] = (byte) c;
    }
}
