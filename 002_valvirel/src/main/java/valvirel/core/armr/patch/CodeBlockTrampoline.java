package valvirel.core.armr.patch;

/** Runs patch code blocks; while one runs, renlera.java.JavaMethod/JavaField resolve names in the patched class's loader. */
public final class CodeBlockTrampoline {
    private static final ThreadLocal<ClassLoader> CURRENT_LOADER = new ThreadLocal<>();
    private static volatile CodeBlockLogger logger = CodeBlockLogger.instance();

    private CodeBlockTrampoline() {
    }

    public static void inject(CodeBlockLogger codeBlockLogger) {
        logger = codeBlockLogger;
    }

    public static ClassLoader currentCodeImplLoader() {
        return CURRENT_LOADER.get();
    }

    // exceptions of the code block reach the patched method: a code block may refuse a call by throwing
    static void run(PatchBackend.Patch patch, Class<?> patchedClass, Object self, Object[] args) {
        ClassLoader previous = CURRENT_LOADER.get();
        CURRENT_LOADER.set(patchedClass == null ? null : patchedClass.getClassLoader());
        try {
            logger.executing(patch.name, patchedClass);
            patch.codeBlock.accept(self, args);
        } catch (RuntimeException | Error failed) {
            logger.failed(patch.name, failed);
            throw failed;
        } finally {
            CURRENT_LOADER.set(previous);
        }
    }
}
