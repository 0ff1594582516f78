package valvirel.core.trampolines;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * java.io files and processes. The new* entries are called just before the constructors of File, FileInputStream,
 * FileOutputStream and RandomAccessFile, with their arguments (FileConstructorConsumerFactory); the impl may refuse.
 */
public abstract class FileTrampoline {
    private static FileTrampoline impl;

    protected FileTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    public static void newFile(String path) {
        FileTrampoline i = impl;
        if (i != null) {
            i.pathImpl(path);
        }
    }

    public static void newFile(String parent, String child) {
        FileTrampoline i = impl;
        if (i != null) {
            i.pathImpl(parent);
            checkChild(i, parent, child);
        }
    }

    public static void newFile(File parent, String child) {
        FileTrampoline i = impl;
        if (i != null) {
            checkChild(i, parent, child);
        }
    }

    // without a parent the child is the whole path
    private static void checkChild(FileTrampoline i, Object parent, String child) {
        if (parent == null) {
            i.pathImpl(child);
        } else {
            i.childImpl(child);
        }
    }

    public static void newFileInputStream(File file) {
        FileTrampoline i = impl;
        if (i != null) {
            i.openImpl(file, false);
        }
    }

    public static void newFileOutputStream(File file, boolean append) {
        FileTrampoline i = impl;
        if (i != null) {
            i.openImpl(file, true);
        }
    }

    public static void newRandomAccessFile(File file, String mode) {
        FileTrampoline i = impl;
        if (i != null) {
            i.openImpl(file, mode != null && mode.indexOf('w') >= 0);
        }
    }

    @Hook("java/lang/ProcessBuilder")
    public static Process start(ProcessBuilder builder) throws IOException {
        FileTrampoline i = impl;
        if (i != null) {
            i.startImpl(builder.command());
        }
        return builder.start();
    }

    protected abstract void pathImpl(String path);

    // the child of a parent path: it stays under the parent unless it climbs
    protected abstract void childImpl(String child);

    protected abstract void openImpl(File file, boolean write);

    protected abstract void startImpl(List<String> command);
}
