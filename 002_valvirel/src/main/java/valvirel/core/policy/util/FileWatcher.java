package valvirel.core.policy.util;

import java.io.File;
import java.util.Set;

/**
 * Polls one file for creation, deletion and changes of time stamp or size.
 */
public final class FileWatcher extends Watcher {
    private final File file;
    private long state;

    public FileWatcher(File file, long sleepTime, Set<FileEventListener> listeners) {
        super(sleepTime, listeners);
        this.file = file;
        this.state = stateOf(file);
    }

    static long stateOf(File file) {
        return file.exists() ? 31 * file.lastModified() + file.length() + 1 : 0;
    }

    @Override
    protected void checkForFileEvents() {
        long previous = state;
        state = stateOf(file);
        if (state != previous) {
            fireEvent(file, previous == 0 ? WatchedFileEvent.CREATED : state == 0 ? WatchedFileEvent.DELETED : WatchedFileEvent.MODIFIED);
        }
    }
}
