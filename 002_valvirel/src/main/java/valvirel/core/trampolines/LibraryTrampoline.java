package valvirel.core.trampolines;

/**
 * Called at the entry of Runtime.load0 and Runtime.loadLibrary0 (LibraryLoadingConsumerFactory) with the library
 * path or name, after System/Runtime load and loadLibrary resolved their caller and before the library is looked up.
 */
public abstract class LibraryTrampoline {
    private static LibraryTrampoline impl;

    protected LibraryTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    public static void load(String library) {
        LibraryTrampoline i = impl;
        if (i != null) {
            i.loadImpl(library);
        }
    }

    protected abstract void loadImpl(String library);
}
