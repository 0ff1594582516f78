package obnonex.localfs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileOperations {

    private FileOperations() {
    }

    /**
     * Copies the stream into the file and returns the number of bytes copied; more than maxBytes is an error
     * and leaves no file behind.
     */
    public static int transferContent(InputStream in, File destination, int maxBytes) throws IOException {
        int total = 0;
        boolean complete = false;
        OutputStream out = new FileOutputStream(destination);
        try {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) != -1) {
                total += length;
                if (total > maxBytes) {
                    throw new IOException("Download to " + destination.getPath() + " exceeds " + maxBytes + " bytes");
                }
                out.write(buffer, 0, length);
            }
            complete = true;
        } finally {
            out.close();
            if (!complete) {
                destination.delete();
            }
        }
        return total;
    }
}
