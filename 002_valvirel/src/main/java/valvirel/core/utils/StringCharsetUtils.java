package valvirel.core.utils;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

public final class StringCharsetUtils
{
    private StringCharsetUtils()
    {
    }

    // same bytes as String.getBytes(Charset) (malformed and unmappable input replaced), without calling it
    public static byte[] getBytes(String string, Charset charset)
    {
        ByteBuffer encoded = charset.encode(CharBuffer.wrap(string));
        byte[] bytes = new byte[encoded.remaining()];
        encoded.get(bytes);
        return bytes;
    }
}
