package valvirel.core.patch.cg.bytes;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import valvirel.core.utils.StringUtils;

/**
 * An immediate class implementaion of {@link Bytes} that operates on a provided immediate array of bytes.
 * Note that the content of the byte array is assumed to remain unchanged during the lifetime of this
 * {@link ByteSequence} and the entire tree of sub-sequences based on it.
 * While it's not enforced, passing a mutable byte array to a {@link ByteSequence} constitutes a design bug.
 * 
 *
 */
public final class ByteSequence implements Bytes {
	
	/**
	 * A distinct String instance, so the identity check in hasUserProvidedName tells the default
	 * apart from a caller passing the same text.
	 */
	private static final String DEFAULT_NAME = new String("ByteSequence");
	private static final int ONE_LINER = 80;
	private static final String HEX_ALPHABET = "0123456789ABCDEF";
	
	/**
	 * All sub-sequences share this array; offset and length are absolute positions in it, not
	 * relative to the parent.
	 */
	final byte[] data;
	final int offset;
	final int length;
	private final String name;
	private final ByteSequence parent;
	private int cachedHashCode;
	
	public ByteSequence(byte[] data) {
		this(data, DEFAULT_NAME);
	}
	
	public ByteSequence(byte[] data, String name) {
		this(data, 0, data.length, name, null);
	}
	
	private ByteSequence(byte[] data, int offset, int length, String name, ByteSequence parent) {
		this.data = data;
		this.offset = offset;
		this.length = length;
		// Blank names fall back to the default, and the sequence then counts as unnamed.
		this.name = StringUtils.isBlank(name) ? DEFAULT_NAME : name;
		this.parent = parent;
	}
	
	/**
	 * Returns a sub-sequence of this {@link ByteSequence}.
	 * @throws IllegalArgumentException index or length argument out of range
	 */
	public ByteSequence subSequence(int localOffset, int length) {
		return subSequence(localOffset, length, null);
	}
	
	/**
	 * Returns a sub-sequence of this {@link ByteSequence}.
	 * @throws IllegalArgumentException index or length argument out of range
	 */
	public ByteSequence subSequence(int localOffset, int length, String name) {
		// localOffset may equal length, which yields an empty sequence at the end. With length 10,
		// (10, 0) is accepted and (4, 7) is rejected because only 6 bytes remain.
		if (localOffset < 0 || localOffset > this.length) {
			throw new IllegalArgumentException("Local subsequence offset " + localOffset + " is out of range (0, " + this.length + ")");
		}
		if (length < 0 || length > this.length - localOffset) {
			throw new IllegalArgumentException("Subsequence length " + length + " is out of range (0, " + (this.length - localOffset) + ")");
		}
		// The child's absolute offset is the parent offset plus localOffset: parent offset 8 with
		// local 4 gives 12.
		return new ByteSequence(this.data, this.offset + localOffset, length, name, this);
	}
	
	/**
	 * Returns a sub-sequence of this {@link ByteSequence}.
	 * @throws IllegalArgumentException endLocalOffset &lt; startLocalOffset, startLocalOffset out of range, endLocalOffset out of range
	 */
	public ByteSequence subRange(int startLocalOffset, int endLocalOffset) {
		return subRange(startLocalOffset, endLocalOffset, null);
	}
	
	/**
	 * Returns a sub-sequence of this {@link ByteSequence}.
	 * @throws IllegalArgumentException endLocalOffset &lt; startLocalOffset, startLocalOffset out of range, endLocalOffset out of range
	 */
	public ByteSequence subRange(int startLocalOffset, int endLocalOffset, String name) {
		if (startLocalOffset < 0 || startLocalOffset > length) {
			throw new IllegalArgumentException("Start local offset " + startLocalOffset + " is out of range (0, " + length + ")");
		}
		if (endLocalOffset < startLocalOffset || endLocalOffset > length) {
			throw new IllegalArgumentException("End local offset " + endLocalOffset + " is out of range (" + startLocalOffset + ", " + length + ")");
		}
		// The end is exclusive: subRange(2, 5) has length 3.
		return new ByteSequence(this.data, this.offset + startLocalOffset, endLocalOffset - startLocalOffset, name, this);
	}
	
	/**
	 * Returns a {@link ByteStream} instance that iterates over this sequence.
	 */
	public ByteStream openStream() {
		return new ByteStream(this);
	}
	
	/**
	 * Returns the byte at given position.
	 * @param offset offset, range (0, {@link #length}), exclusive
	 * @throws IllegalArgumentException offset out of range
	 */
	public int byteAt(int offset) {
		if (offset < 0 || offset >= length) {
			throw new IllegalArgumentException("Invalid byte offset " + offset + ", should be in range (0, " + (length - 1) + ")");
		}
		// The byte is sign-extended, so values run from -128 to 127, not 0 to 255.
		return data[this.offset + offset];
	}
	
	/**
	 * Returns this sequence represented as UTF-8 string.
	 * @throws FormatException if input is not a valid UTF-8 sequence
	 */
	public String asUtf8String() throws FormatException {
		// readUTF expects a two-byte big-endian length prefix followed by modified UTF-8. The
		// sequence must therefore include that prefix, and any bytes beyond the declared length
		// are rejected below.
		final ByteArrayInputStream bis = new ByteArrayInputStream(data, offset, length);
		try {
			final DataInputStream dis = new DataInputStream(bis);
			try {
				String result = dis.readUTF();
				if (dis.read() >= 0) {
					throw new FormatException(offset, this, "Invalid UTF-8 string (trailing bytes)", null);
				}
				return result;
			} catch (IOException e) {
				throw new FormatException(offset, this, "Invalid UTF-8 strintg", e);
			} finally {
				try {
					dis.close();
				} catch (IOException ignored) {}
			}
		} finally {
			try {
				bis.close();
			} catch (IOException ignored) {}
		}
	}

	@Override
	public int getByteCount() {
		return length;
	}
	
	@Override
	public void copyTo(byte[] destination, int offset) {
		System.arraycopy(data, this.offset, destination, offset, length);
	}
	
	/**
	 * Same formula as Arrays.hashCode over the window. Zero marks "not computed", so content
	 * hashing to 0 is recomputed on every call. Caching relies on the array never changing.
	 */
	@Override
	public int hashCode() {
		int result = cachedHashCode;
		if (result != 0) {
			return result;
		}
		result = 1;
		for (
			int p = offset, end = offset + length;
			p < end;
			p ++
		) {
			result = 31 * result + data[p];
		}
		cachedHashCode = result;
		return result;
	}
	
	/**
	 * Compares content only; name, parent and position are ignored, consistent with hashCode.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (! (obj instanceof ByteSequence)) {
			return false;
		}
		ByteSequence other = (ByteSequence) obj;
		int len = this.length;
		if (len != other.length) {
			return false;
		}
		int tp = this.offset;
		int tpEnd = tp + len;
		int op = other.offset;
		while (tp < tpEnd) {
			if (this.data[tp] != other.data[op]) {
				return false;
			}
			tp ++;
			op ++;
		}
		return true;
	}
	
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder(ONE_LINER);
		appendName(sb);
		sb
			.append("(offset=").append(offset)
			.append(",len=").append(length);
		if (length > 0) {
			sb.append(",content=0x");
		}
		appendContentAsHex(sb, data, offset, length);
		sb.append(')');
		appendHierarchy(sb);
		return sb.toString();
	}
	
	/**
	 * globalOffset must lie inside this window. The output runs from there to the end of the
	 * sequence, capped at 16 bytes.
	 */
	void appendSubSequenceAt(final StringBuilder sb, int globalOffset) {
		int localOffset = globalOffset - this.offset;
		appendContentAsHex(sb, data, globalOffset, this.length - localOffset);
	}
	
	boolean isInterestingContext() {
		return parent != null
			|| hasUserProvidedName();
	}
	
	/**
	 * Append this {@link ByteSequence} name to a string builder.
	 * @param sb a string builder to append {@link ByteSequence} name to
	 */
	void appendName(StringBuilder sb) {
		sb.append(name);
	}
	
	void appendHierarchy(StringBuilder sb) {
		if (this.parent == null) {
			return;
		}
		
		ByteSequence current = this;
		while (current.parent != null) {
			ByteSequence parent = current.parent;
			// Each level prints its offset relative to its parent. For example, a child at 8 named
			// "hdr" holding a grandchild at absolute 12 prints "@4 in hdr@8".
			sb.append("@").append(current.offset - parent.offset);
			if (parent.parent != null || parent.hasUserProvidedName()) {
				sb.append(" in ");
				parent.appendName(sb);
			}
			current = parent;
		}
	}
	
	/**
	 * Shows at most the first 16 bytes, two uppercase hex digits each, then "..." if cut. The
	 * masks undo sign extension: byte 0xFF arrives as -1 and still prints "FF".
	 */
	private static void appendContentAsHex(final StringBuilder sb, byte[] data, int offset, int sequenceLength) {
		int sampleCount = Math.min(sequenceLength, 16);
		for (int p = offset, end = offset + sampleCount; p < end; p++) {
			int b = data[p];
			sb.append(HEX_ALPHABET.charAt((b >> 4) & 0x0F));
			sb.append(HEX_ALPHABET.charAt(b & 0x0F));
		}
		if (sampleCount < sequenceLength) {
			sb.append("...");
		}
	}
	
	private boolean hasUserProvidedName() {
		return this.name != DEFAULT_NAME;
	}

}
