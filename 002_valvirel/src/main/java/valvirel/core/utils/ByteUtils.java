package valvirel.core.utils;

public final class ByteUtils
{
    private ByteUtils()
    {
    }

    // big-endian int at off
    public static int intValue(byte[] bytes, int off)
    {
        return ((bytes[off] & 0xff) << 24) | ((bytes[off + 1] & 0xff) << 16) | ((bytes[off + 2] & 0xff) << 8) | (bytes[off + 3] & 0xff);
    }

    private static boolean isWhitespace(byte b)
    {
        return b == ' ' || b == '\t' || b == '\r' || b == '\n';
    }

    public static boolean isWhitespace(byte[] bytes)
    {
        return nextNonWhitespaceIndex(bytes, 0) < 0;
    }

    // index of the first non-whitespace byte at or after from, -1 if none
    public static int nextNonWhitespaceIndex(byte[] bytes, int from)
    {
        for (int i = from; i < bytes.length; i++)
        {
            if (!isWhitespace(bytes[i]))
            {
                return i;
            }
        }
        return -1;
    }

    // true if the bytes begin with the token after any leading whitespace
    public static boolean startsWith(byte[] bytes, byte[] token)
    {
        int start = nextNonWhitespaceIndex(bytes, 0);
        return start >= 0 && matchesAt(bytes, token, start);
    }

    public static int indexOf(byte[] bytes, byte[] token)
    {
        return indexOf(bytes, token, 0);
    }

    private static int indexOf(byte[] bytes, byte[] token, int from)
    {
        for (int i = Math.max(from, 0); i <= bytes.length - token.length; i++)
        {
            if (matchesAt(bytes, token, i))
            {
                return i;
            }
        }
        return -1;
    }

    public static int lastIndexOf(byte[] bytes, byte[] token)
    {
        for (int i = bytes.length - token.length; i >= 0; i--)
        {
            if (matchesAt(bytes, token, i))
            {
                return i;
            }
        }
        return -1;
    }

    public static boolean contains(byte[] bytes, byte[] token)
    {
        return indexOf(bytes, token, 0) >= 0;
    }

    public static boolean contains(byte[] bytes, byte[] token, int from)
    {
        return indexOf(bytes, token, from) >= 0;
    }

    private static boolean matchesAt(byte[] bytes, byte[] token, int at)
    {
        if (at + token.length > bytes.length)
        {
            return false;
        }
        for (int i = 0; i < token.length; i++)
        {
            if (bytes[at + i] != token[i])
            {
                return false;
            }
        }
        return true;
    }
}
