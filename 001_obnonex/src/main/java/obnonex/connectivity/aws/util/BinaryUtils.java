package obnonex.connectivity.aws.util;

public final class BinaryUtils {
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private BinaryUtils() {
    }

    /** Lower-case hex text of the bytes, as SigV4 wants it. */
    public static String toHex(byte[] data) {
        char[] text = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            text[2 * i] = HEX_DIGITS[(data[i] >> 4) & 0xF];
            text[2 * i + 1] = HEX_DIGITS[data[i] & 0xF];
        }
        return new String(text);
    }
}
