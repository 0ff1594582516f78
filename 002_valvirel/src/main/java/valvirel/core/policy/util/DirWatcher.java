package valvirel.core.policy.util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Polls the top level of a directory for added, removed and changed files.
 */
public final class DirWatcher extends Watcher {
    private final File dir;
    private Map<File, Long> states;

    public DirWatcher(File dir, long sleepTime, Set<FileEventListener> listeners) {
        super(sleepTime, listeners);
        this.dir = dir;
        this.states = statesOf(dir);
    }

    private static Map<File, Long> statesOf(File dir) {
        Map<File, Long> states = new HashMap<>();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                states.put(file, FileWatcher.stateOf(file));
            }
        }
        return states;
    }

    @Override
    protected void checkForFileEvents() {
        Map<File, Long> previous = states;
        states = statesOf(dir);
        for (Map.Entry<File, Long> entry : states.entrySet()) {
            Long before = previous.get(entry.getKey());
            if (before == null) {
                fireEvent(entry.getKey(), WatchedFileEvent.CREATED);
            } else if (!before.equals(entry.getValue())) {
                fireEvent(entry.getKey(), WatchedFileEvent.MODIFIED);
            }
        }
        for (File file : previous.keySet()) {
            if (!states.containsKey(file)) {
                fireEvent(file, WatchedFileEvent.DELETED);
            }
        }
    }
}
