package valvirel.core.access;

import java.nio.ByteBuffer;

public class ByteBufferAccess
{
    private static ByteBufferAccess instance;

    public static ByteBufferAccess get()
    {
        return instance;
    }

    public static void install(ByteBufferAccess impl)
    {
        instance = Access.install(instance, impl);
    }

    public int position(Object buffer)
    {
        return ((ByteBuffer) buffer).position();
    }

    public void position(Object buffer, int position)
    {
        ((ByteBuffer) buffer).position(position);
    }

    public int arrayOffset(Object buffer)
    {
        return ((ByteBuffer) buffer).arrayOffset();
    }

    public int remaining(Object buffer)
    {
        return ((ByteBuffer) buffer).remaining();
    }

    public boolean hasArray(Object buffer)
    {
        return ((ByteBuffer) buffer).hasArray();
    }

    public Object array(Object buffer)
    {
        return ((ByteBuffer) buffer).array();
    }

    public void get(Object buffer, byte[] bytes)
    {
        ((ByteBuffer) buffer).get(bytes);
    }
}
