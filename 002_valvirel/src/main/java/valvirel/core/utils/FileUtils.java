package valvirel.core.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public final class FileUtils
{
    private FileUtils()
    {
    }

    // true if a line of the file can really be read (canRead() is not reliable on Windows)
    public static boolean testTextFileReadLine(File file)
    {
        try (BufferedReader reader = new BufferedReader(new FileReader(file)))
        {
            reader.readLine();
            return true;
        }
        catch (IOException unreadable)
        {
            return false;
        }
    }
}
