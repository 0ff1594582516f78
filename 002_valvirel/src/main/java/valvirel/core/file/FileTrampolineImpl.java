package valvirel.core.file;

import renlera.api.filesystem.ArmrFileSystemOperation;

import java.io.File;
import java.util.List;

import valvirel.core.armr.filesystem.FileProtectionBackend;
import valvirel.core.armr.process.ProcessRuleBackend;
import valvirel.core.deserial.DeserialBackend;
import valvirel.core.env.BootCheck;
import valvirel.core.trampolines.FileTrampoline;

/**
 * java.io paths, file opens and process starts, once the agent has booted
 */
public final class FileTrampolineImpl extends FileTrampoline {
    private final BootCheck bootCheck;
    private final PathTraversalProtectionService pathTraversalProtectionService;
    private final FileProtectionBackend fileProtectionBackend;
    private final ProcessRuleBackend processRuleBackend;
    private final DeserialBackend deserialBackend;

    public FileTrampolineImpl(BootCheck bootCheck, PathTraversalProtectionService pathTraversalProtectionService,
            FileProtectionBackend fileProtectionBackend, ProcessRuleBackend processRuleBackend,
            DeserialBackend deserialBackend) {
        this.bootCheck = bootCheck;
        this.pathTraversalProtectionService = pathTraversalProtectionService;
        this.fileProtectionBackend = fileProtectionBackend;
        this.processRuleBackend = processRuleBackend;
        this.deserialBackend = deserialBackend;
    }

    @Override
    protected void pathImpl(String path) {
        if (bootCheck.isBooted()) {
            pathTraversalProtectionService.checkPath(path);
        }
    }

    @Override
    protected void childImpl(String child) {
        if (bootCheck.isBooted()) {
            pathTraversalProtectionService.checkChild(child);
        }
    }

    @Override
    protected void openImpl(File file, boolean write) {
        if (file == null || bootCheck.isNotBooted()) {
            return;
        }
        if (write) {
            deserialBackend.checkPrivilege("file", file.getPath());
        }
        fileProtectionBackend.checkAccess(write ? ArmrFileSystemOperation.WRITE : ArmrFileSystemOperation.READ,
                file.getPath());
    }

    @Override
    protected void startImpl(List<String> command) {
        if (bootCheck.isBooted()) {
            deserialBackend.checkPrivilege("exec", String.join(" ", command));
            processRuleBackend.checkExecute(command);
        }
    }
}
