package valvirel.core.file;

/**
 * Checks the strings paths are made of for tainted traversal.
 */
public interface PathTraversalProtectionService {
    PathTraversalProtectionService NO_PROTECTION = path -> {
    };

    void checkPath(String path);

    default void checkChild(String child) {
        checkPath(child);
    }
}
