package valvirel.core.armr.storage.holder;

/**
 * The rule storage currently in effect; replaced as a whole on each policy reload.
 */
public final class StorageHolder<T> {
    private volatile T storage;

    private StorageHolder() {}

    public static <T> StorageHolder<T> createSimpleHolder() {
        return new StorageHolder<>();
    }

    public T get() {
        return storage;
    }

    public void set(T storage) {
        this.storage = storage;
    }
}
