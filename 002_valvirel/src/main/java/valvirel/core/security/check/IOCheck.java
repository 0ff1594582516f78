/*
 * Declares the hooks a stream wrapper calls after each kind of read (byte, char, buffer or line),
 * plus the final security check. It also gives subclasses a shared end-of-stream test.
 */
package valvirel.core.security.check;

import java.io.IOException;
import java.nio.CharBuffer;

abstract class IOCheck {
	protected static final int END_OF_STREAM = -1;

	abstract void performSecurityCheck() throws IOException;
	abstract void check(int byteRead) throws IOException;
	abstract void check(int numBytesRead, char[] cbuf) throws IOException;
	abstract void check(int numBytesRead, CharBuffer target) throws IOException;
	abstract void check(int numBytesRead, char[] cbuf, int off, int len) throws IOException;
	abstract void checkLine(String line) throws IOException;
	abstract void checkLines(Object lines) throws IOException;
	abstract void check(int numBytesRead, byte[] b) throws IOException;
	abstract void check(int numBytesRead, byte[] b, int off, int len) throws IOException;
	abstract void checkLine(int numBytesRead, byte[] b, int off, int len) throws IOException;
	
	/**
	 * A value of -1 is the end-of-stream result of the read methods, and callers run their final
	 * analysis when they see it.
	 */
	protected static boolean hasStreamEnded(int numBytesRead) {
		return END_OF_STREAM == numBytesRead;
	}
	
	/**
	 * For line-based reads, a null line marks the end of the stream.
	 */
	protected static boolean hasStreamEnded(String line) {
		return null == line;
	}
}
