package valvirel.core.recompiler.logging;

import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.utils.ClassName;

/** Dumps class files for com.obnonex.LogCompilation=dir=<d>[,dirs][,before]. */
public abstract class ClassToDisk {
    private static final ClassToDisk NOOP = new ClassToDisk() {
        @Override
        public void saveToDisk(String slashName, boolean isAlreadyLoaded, ClassFileInfo classFileInfo) {
        }

        @Override
        public void saveBeforeToDisk(ClassName className, byte[] code, int off, int len) {
        }
    };

    public static ClassToDisk configure(String[] params) {
        RecompilerLoggingConfiguration configuration = RecompilerLoggingConfiguration.configure(params);
        return configuration.shouldLog() ? new ClassToDiskImpl(configuration) : NOOP;
    }

    public abstract void saveToDisk(String slashName, boolean isAlreadyLoaded, ClassFileInfo classFileInfo);

    public abstract void saveBeforeToDisk(ClassName className, byte[] code, int off, int len);
}
