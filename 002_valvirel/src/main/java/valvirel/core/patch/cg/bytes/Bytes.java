package valvirel.core.patch.cg.bytes;

/** A read-only run of bytes. */
public interface Bytes {
    int getByteCount();

    void copyTo(byte[] destination, int offset);
}
