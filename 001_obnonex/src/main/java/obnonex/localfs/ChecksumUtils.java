package obnonex.localfs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import obnonex.safezone.Logger;

public final class ChecksumUtils {

    private ChecksumUtils() {
    }

    /** Lower-case hex MD5 of the file content. */
    public static String calculateMd5Checksum(Logger logger, File file) throws IOException {
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("MD5 is not available: " + e.getMessage(), e);
        }
        InputStream in = new DigestInputStream(new FileInputStream(file), md5);
        try {
            byte[] buffer = new byte[8192];
            while (in.read(buffer) != -1) {
                // digest is updated while reading
            }
        } finally {
            in.close();
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : md5.digest()) {
            hex.append(String.format("%02x", b));
        }
        logger.debug("MD5 of " + file.getPath() + " = " + hex);
        return hex.toString();
    }
}
