package valvirel.core.patch.cg.bytes;

/** Malformed patch data at an offset of a byte sequence. */
public class FormatException extends Exception {
    private static final long serialVersionUID = 1L;

    public FormatException(int offset, ByteSequence sequence, String message, Throwable cause) {
        super(message + " at offset " + offset + " of " + sequence, cause);
    }
}
