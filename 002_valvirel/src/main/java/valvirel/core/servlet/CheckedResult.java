package valvirel.core.servlet;

/**
 * What a writer proxy does with an output after its verification: write it, skip it (already written or buffered), or refuse it.
 */
final class CheckedResult {
    static final CheckedResult ALLOWED = new CheckedResult(true, false);
    static final CheckedResult SKIPPED = new CheckedResult(false, false);
    static final CheckedResult DENIED = new CheckedResult(false, true);

    private final boolean allowed;
    private final boolean denied;

    private CheckedResult(boolean allowed, boolean denied) {
        this.allowed = allowed;
        this.denied = denied;
    }

    boolean isAllowed() {
        return allowed;
    }

    boolean isDenied() {
        return denied;
    }
}
