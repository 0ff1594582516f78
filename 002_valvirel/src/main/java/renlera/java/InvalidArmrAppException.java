package renlera.java;

import java.io.File;

/**
 * A mod that parsed but cannot be loaded (unreadable source, duplicate mod).
 */
public class InvalidArmrAppException extends Exception {
    private final File filePath;

    public InvalidArmrAppException(String message, String filePath) {
        super(message);
        this.filePath = new File(filePath);
    }

    public File getFilePath() {
        return filePath;
    }
}
