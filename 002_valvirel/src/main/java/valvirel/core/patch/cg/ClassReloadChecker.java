package valvirel.core.patch.cg;

/** Selects the loaded classes to redefine when the patch transformer is installed or replaced. */
final class ClassReloadChecker {
    private final ClassBytesTransformer newTransformer;
    private final ClassBytesTransformer oldTransformer;

    private ClassReloadChecker(ClassBytesTransformer newTransformer, ClassBytesTransformer oldTransformer) {
        this.newTransformer = newTransformer;
        this.oldTransformer = oldTransformer;
    }

    static ClassReloadChecker forNewTransformer(ClassBytesTransformer transformer) {
        return new ClassReloadChecker(transformer, null);
    }

    // classes patched before or after the change, so removed patches are undone too
    static ClassReloadChecker forChangedTransformer(ClassBytesTransformer newTransformer, ClassBytesTransformer oldTransformer) {
        return new ClassReloadChecker(newTransformer, oldTransformer);
    }

    boolean shouldRetransform(String slashName) {
        return newTransformer.isTransforming(slashName)
                || (oldTransformer != null && oldTransformer.isTransforming(slashName));
    }
}
