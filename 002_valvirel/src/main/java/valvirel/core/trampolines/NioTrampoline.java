package valvirel.core.trampolines;

import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.FileSystem;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.spi.FileSystemProvider;
import java.util.Set;

/**
 * java.nio.file: the strings paths are made of (Path.of, Paths.get and Path.resolve end in FileSystem.getPath) and
 * the channels files are read and written through (Files.newInputStream/newOutputStream/readAllBytes/write...).
 */
public abstract class NioTrampoline {
    private static NioTrampoline impl;

    protected NioTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    @Hook("java/nio/file/FileSystem")
    public static Path getPath(FileSystem fileSystem, String first, String... more) {
        NioTrampoline i = impl;
        Path path = fileSystem.getPath(first, more);
        if (i != null) {
            i.pathImpl(path, first, more);
        }
        return path;
    }

    @Hook("java/nio/file/Path")
    public static Path resolve(Path path, String other) {
        NioTrampoline i = impl;
        Path resolved = path.resolve(other);
        if (i != null) {
            i.resolvedImpl(resolved, path, other);
        }
        return resolved;
    }

    @Hook("java/nio/file/spi/FileSystemProvider")
    public static SeekableByteChannel newByteChannel(FileSystemProvider provider, Path path,
            Set<? extends OpenOption> options, FileAttribute<?>... attributes) throws IOException {
        NioTrampoline i = impl;
        if (i != null) {
            i.openImpl(path, options.contains(StandardOpenOption.WRITE) || options.contains(StandardOpenOption.APPEND));
        }
        return provider.newByteChannel(path, options, attributes);
    }

    protected abstract void pathImpl(Path path, String first, String[] more);

    protected abstract void resolvedImpl(Path resolved, Path path, String other);

    protected abstract void openImpl(Path path, boolean write);
}
