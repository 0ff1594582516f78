package valvirel.core.patch.cg;

import java.io.PrintWriter;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.UnmodifiableClassException;
import java.util.List;

/** Writes the rapid patch events to com.obnonex.rapidpatch.logFile. */
public final class DebugCombinedPatchSensor implements CombinedPatchSensor {
    private final PrintWriter out;
    private final Object lock;

    public DebugCombinedPatchSensor(PrintWriter out, Object lock) {
        this.out = out;
        this.lock = lock;
    }

    private void log(String message, Throwable failure) {
        synchronized (lock) {
            out.println(message);
            if (failure != null) {
                failure.printStackTrace(out);
            }
            out.flush();
        }
    }

    @Override
    public void untransformableClass(String slashName) {
        log("Class cannot be patched (not modifiable): " + slashName, null);
    }

    @Override
    public void redefineRequested(List<ClassDefinition> definitions) {
        for (ClassDefinition definition : definitions) {
            log("Redefining " + definition.getDefinitionClass().getName(), null);
        }
    }

    @Override
    public void unmodifiableClassFound(UnmodifiableClassException e) {
        log("Redefinition refused", e);
    }

    @Override
    public void bytecodeNotFound(Class<?> clazz) {
        log("Class file not found for " + clazz.getName(), null);
    }

    @Override
    public void bytecodeLoadingFailure(Class<?> clazz, Throwable failure) {
        log("Class file of " + clazz.getName() + " could not be read", failure);
    }
}
