package valvirel.core.events;

/**
 * Where security events are logged: a local file, a remote syslog host, or both.
 */
public enum LogMode {

    LOCAL(true, false),
    REMOTE(false, true),
    BOTH(true, true);

    private final boolean local;
    private final boolean remote;

    LogMode(boolean local, boolean remote) {
        this.local = local;
        this.remote = remote;
    }

    /** The mode named by the user (any case); LOCAL when none is set. */
    public static LogMode from(String value) {
        if (value == null)
            return LOCAL;
        for (LogMode mode : values()) {
            if (mode.name().equalsIgnoreCase(value.trim()))
                return mode;
        }
        throw new IllegalArgumentException(value);
    }

    public boolean shouldLogLocally() {
        return local;
    }

    public boolean shouldLogRemotely() {
        return remote;
    }

    @Override
    public String toString() {
        return name().toLowerCase();
    }
}
