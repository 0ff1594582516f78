package valvirel.core.patch.cg.bytes;

/** Reads a ByteSequence front to back. */
public final class ByteStream {
    private final ByteSequence sequence;
    private int position;

    public ByteStream(ByteSequence sequence) {
        this.sequence = sequence;
    }

    public boolean hasMore() {
        return position < sequence.getByteCount();
    }

    public int readUnsignedByte() throws FormatException {
        require(1);
        return sequence.byteAt(position++) & 0xFF;
    }

    public ByteSequence readSequence(int length) throws FormatException {
        require(length);
        ByteSequence result = sequence.subSequence(position, length);
        position += length;
        return result;
    }

    private void require(int length) throws FormatException {
        if (length < 0 || sequence.getByteCount() - position < length) {
            throw new FormatException(position, sequence, "Unexpected end of data", null);
        }
    }
}
