package valvirel.core.file.app;

import java.io.File;
import java.io.FileInputStream;

public final class FileApp {
    public static String read(String dir, String name) throws Exception {
        try (FileInputStream in = new FileInputStream(new File(dir, name))) {
            return new String(in.readAllBytes());
        }
    }

    public static int run(String... command) throws Exception {
        return new ProcessBuilder(command).start().waitFor();
    }
}
