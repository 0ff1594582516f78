package valvirel.core.policy.util;

public enum WatchedFileEvent {
    CREATED, MODIFIED, DELETED
}
