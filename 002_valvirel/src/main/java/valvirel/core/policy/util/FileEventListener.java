package valvirel.core.policy.util;

import java.io.File;

public interface FileEventListener {

    void fileChanged(File file, WatchedFileEvent event);
}
