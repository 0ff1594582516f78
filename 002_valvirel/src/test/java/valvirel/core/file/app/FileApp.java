package valvirel.core.file.app;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Set;

public final class FileApp {
    public static String read(String dir, String name) throws Exception {
        try (FileInputStream in = new FileInputStream(new File(dir, name))) {
            return new String(in.readAllBytes());
        }
    }

    // the calls Paths.get and Files.readAllBytes/write make, which the agent rewrites in the JDK
    public static String nioRead(String dir, String name) throws Exception {
        Path path = FileSystems.getDefault().getPath(dir, name);
        try (SeekableByteChannel in = path.getFileSystem().provider().newByteChannel(path,
                Set.of(StandardOpenOption.READ))) {
            ByteBuffer read = ByteBuffer.allocate(64);
            in.read(read);
            return new String(read.array(), 0, read.position());
        }
    }

    public static void nioWrite(String dir, String name) throws Exception {
        Path path = FileSystems.getDefault().getPath(dir).resolve(name);
        path.getFileSystem().provider().newByteChannel(path,
                Set.of(StandardOpenOption.CREATE, StandardOpenOption.WRITE)).close();
    }
}
