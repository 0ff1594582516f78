/*
 * Classifies directory entries as rule files, readable regular files or ZIP archives; a ZIP needs
 * both the extension and a matching header, so a renamed non-ZIP file is not treated as an
 * archive.
 */
package valvirel.core.policy;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PolicyFileUtils {
	private static final String ARMR_FILE_EXTENSION = ".armr";
	static final         String ZIP_FILE_EXTENSION  = ".zip";

	private static final long   ZIP_FILE_SIGNATURE  = 0x50_4B_03_04L;

	public static boolean isValidArmrFile(File fileEntry) {
		// The name must be longer than the extension, so a file named just ".armr" is rejected;
		// case is ignored, so "Rules.ARMR" passes.
		return (fileEntry != null) &&
		       ((fileEntry.getName().length() > ARMR_FILE_EXTENSION.length()) &&
		        (fileEntry.getName().toLowerCase().endsWith(ARMR_FILE_EXTENSION)));
	}

	static boolean canAccessFile(File fileEntry) {
		return (fileEntry != null) &&
		       (fileEntry.isFile()) &&
		       (fileEntry.canRead());
	}

	static boolean isZipFile(File fileEntry) {
		final boolean zipExtension =
			fileEntry.getPath().toLowerCase().endsWith(ZIP_FILE_EXTENSION);
		boolean hasValidECSignature = false;
		// The header is read only for .zip paths, so other files are never opened.
		if (zipExtension) {
			hasValidECSignature = (getFileSignature(fileEntry) == ZIP_FILE_SIGNATURE);
		}
		return (hasValidECSignature);
	}

	private static int getFileSignature(File fileEntry) {
		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(fileEntry);
			return readInt(inputStream);
		}
		catch (Exception ignore) {
			// Any failure yields 0, which never equals ZIP_FILE_SIGNATURE, so the file counts as
			// non-ZIP.
			return 0;
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException ignore) {
			}
		}
	}

	private static int readInt(InputStream in) throws IOException {
		// Assembles the first four bytes big-endian, so the first byte read lands in the top eight
		// bits.
		return in.read() << 24 | in.read() << 16 | in.read() << 8 | in.read();
	}
}
