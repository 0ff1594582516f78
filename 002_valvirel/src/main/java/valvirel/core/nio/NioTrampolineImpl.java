package valvirel.core.nio;

import renlera.api.filesystem.ArmrFileSystemOperation;

import java.nio.file.FileSystems;
import java.nio.file.Path;

import valvirel.core.armr.filesystem.FileProtectionBackend;
import valvirel.core.file.PathTraversalProtectionService;
import valvirel.core.trampolines.NioTrampoline;

/**
 * java.nio.file paths and the files opened through the default file system
 */
public final class NioTrampolineImpl extends NioTrampoline {
    private final PathTraversalProtectionService pathTraversalProtectionService;
    private final FileProtectionBackend fileProtectionBackend;

    public NioTrampolineImpl(PathTraversalProtectionService pathTraversalProtectionService,
            FileProtectionBackend fileProtectionBackend) {
        this.pathTraversalProtectionService = pathTraversalProtectionService;
        this.fileProtectionBackend = fileProtectionBackend;
    }

    // the path keeps only bytes: the string it prints as takes the taint of the strings it is made of
    @Override
    protected void pathImpl(Path path, String first, String[] more) {
        pathTraversalProtectionService.checkPath(first);
        for (String next : more) {
            pathTraversalProtectionService.checkPath(next);
        }
        if (path.getFileSystem() == FileSystems.getDefault()) {
            fileProtectionBackend.carryTaint(path, first, more);
        }
    }

    // Path.resolve checks its string where it makes a path of it (FileSystem.getPath); the new path takes the taint
    @Override
    protected void resolvedImpl(Path resolved, Path path, String other) {
        if (resolved.getFileSystem() == FileSystems.getDefault()) {
            fileProtectionBackend.carryTaint(resolved, path.toString(), new String[] {other});
        }
    }

    @Override
    protected void openImpl(Path path, boolean write) {
        if (path.getFileSystem() == FileSystems.getDefault()) {
            fileProtectionBackend.checkAccess(write ? ArmrFileSystemOperation.WRITE : ArmrFileSystemOperation.READ,
                    path.toString());
        }
    }
}
