package renlera.java;

/**
 * A syntax error in an ARMR source; the message names the line, getFilePath() the source.
 */
public class InvalidArmrSyntaxError extends Error {
    private final String filePath;
    private final int line;

    public InvalidArmrSyntaxError(String filePath, int line, String message) {
        super("line " + line + ": " + message);
        this.filePath = filePath;
        this.line = line;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getLine() {
        return line;
    }
}
