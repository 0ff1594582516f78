package valvirel.core.deserial;

/**
 * DeserialMaxRead: bytes one object stream may read before a dos() rule applies
 */
public final class DeserialConfiguration {
    private final int maxRead;

    public DeserialConfiguration(int maxRead) {
        this.maxRead = maxRead;
    }

    public int getMaxRead() {
        return maxRead;
    }
}
