package valvirel.core.utils;

import java.lang.reflect.Field;

import valvirel.core.logging.BuiltInSelfTest;

/**
 * Reflective access to the field named by "pkg/Cls.field"; a null ref reads or writes a static field
 */
public class FieldAccess<T> extends TypeAccess
{
    private boolean initialized;
    private Field field;

    public FieldAccess(BuiltInSelfTest bist, ClassLoader loader, String symbol)
    {
        super(bist, loader, symbol);
    }

    private Field field()
    {
        if (!initialized)
        {
            Class<?> clazz = getClass(classLoader, getClassNameFromSymbol(symbol));
            try
            {
                Field found = clazz == null ? null : clazz.getDeclaredField(getMethodNameFromSymbol(symbol));
                if (found != null)
                {
                    found.setAccessible(true);
                }
                field = found;
            }
            catch (Exception unsupported)
            {
                bistType.failIfEnabled(unsupported);
            }
            initialized = true;
        }
        return field;
    }

    @Override
    public boolean isSupported()
    {
        return field() != null;
    }

    public boolean getBoolean(Object ref) throws IllegalAccessException { return field().getBoolean(ref); }
    public byte getByte(Object ref) throws IllegalAccessException { return field().getByte(ref); }
    public char getChar(Object ref) throws IllegalAccessException { return field().getChar(ref); }
    public short getShort(Object ref) throws IllegalAccessException { return field().getShort(ref); }
    public int getInt(Object ref) throws IllegalAccessException { return field().getInt(ref); }
    public long getLong(Object ref) throws IllegalAccessException { return field().getLong(ref); }
    public float getFloat(Object ref) throws IllegalAccessException { return field().getFloat(ref); }
    public double getDouble(Object ref) throws IllegalAccessException { return field().getDouble(ref); }

    @SuppressWarnings("unchecked")
    public T getObject(Object ref) throws IllegalAccessException { return (T) field().get(ref); }
    public String getString(Object ref) throws IllegalAccessException { return (String) field().get(ref); }

    public void setBoolean(Object ref, boolean value) throws IllegalAccessException { field().setBoolean(ref, value); }
    public void setByte(Object ref, byte value) throws IllegalAccessException { field().setByte(ref, value); }
    public void setChar(Object ref, char value) throws IllegalAccessException { field().setChar(ref, value); }
    public void setShort(Object ref, short value) throws IllegalAccessException { field().setShort(ref, value); }
    public void setInt(Object ref, int value) throws IllegalAccessException { field().setInt(ref, value); }
    public void setLong(Object ref, long value) throws IllegalAccessException { field().setLong(ref, value); }
    public void setFloat(Object ref, float value) throws IllegalAccessException { field().setFloat(ref, value); }
    public void setDouble(Object ref, double value) throws IllegalAccessException { field().setDouble(ref, value); }
    public void setObject(Object ref, Object value) throws IllegalAccessException { field().set(ref, value); }
}
