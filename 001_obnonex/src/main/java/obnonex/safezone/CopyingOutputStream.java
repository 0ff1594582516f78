package obnonex.safezone;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Adapter to allow writing to two OutputStreams at once.
 *
 */
final class CopyingOutputStream extends OutputStream {
    /** The real OutputStream to which writing must succeed. */
    private final OutputStream primaryStream;

    /**
     * The OutputStream to which writing is preferred but whose exceptions can
     * be absorbed.
     */
    private OutputStream secondaryStream;

    /**
     * Creates a new instance. The {@code primaryStream} must succeed for
     * all writes (or re-throw an exception). Exceptions from
     * {@code secondaryStream} are ignored and it will be disabled after the
     * first exception.
     *
     * @param primaryStream the stream for which all I/O must succeed.
     * @param secondaryStream the stream for which best-effort operation is
     *            sufficient.
     */
    CopyingOutputStream(OutputStream primaryStream, OutputStream secondaryStream) {
        this.primaryStream = primaryStream;
        this.secondaryStream = secondaryStream;
    }

    /**
     * Synchronized so that one write reaches both streams before another thread's write starts.
     */
    @Override
    public synchronized void write(int b) throws IOException {
        if (secondaryStream != null) {
            try {
                secondaryStream.write(b);
                // Flushing after each write keeps the copy current.
                secondaryStream.flush();
            } catch (Throwable t) {
                // The first failure disables the secondary stream for the rest of this object's
                // life. The primary write below still happens.
                secondaryStream = null;
            }
        }
        // Written after the secondary. Exceptions from the primary stream propagate to the caller.
        primaryStream.write(b);
    }

    @Override
    public synchronized void write(byte[] b) throws IOException {
        if (secondaryStream != null) {
            try {
                secondaryStream.write(b);
                secondaryStream.flush();
            } catch (Throwable t) {
                secondaryStream = null;
            }
        }
        primaryStream.write(b);
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) throws IOException {
        if (secondaryStream != null) {
            try {
                secondaryStream.write(b, off, len);
                secondaryStream.flush();
            } catch (Throwable t) {
                secondaryStream = null;
            }
        }
        primaryStream.write(b, off, len);
    }

    @Override
    public synchronized void flush() throws IOException {
        if (secondaryStream != null) {
            try {
                secondaryStream.flush();
            } catch (Throwable t) {
                secondaryStream = null;
            }
        }
        primaryStream.flush();
    }

    @Override
    public synchronized void close() throws IOException {
        // In Configuration, stdout and stderr wrap one shared file stream. Closing either one
        // closes the file under the other. The other then drops its secondary on its next write.
        if (secondaryStream != null) {
            try {
                secondaryStream.close();
            } catch (Throwable t) {
                secondaryStream = null;
            }
        }
        // The primary is closed even when closing the secondary failed.
        primaryStream.close();
    }
}
