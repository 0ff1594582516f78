package valvirel.core.patch.cg;

import java.lang.instrument.ClassDefinition;
import java.lang.instrument.UnmodifiableClassException;
import java.util.List;

/** Observer of the rapid patch transformer (debug log). */
public interface CombinedPatchSensor {
    CombinedPatchSensor NOOP = new CombinedPatchSensor() {
        @Override
        public void untransformableClass(String slashName) {
        }

        @Override
        public void redefineRequested(List<ClassDefinition> definitions) {
        }

        @Override
        public void unmodifiableClassFound(UnmodifiableClassException e) {
        }

        @Override
        public void bytecodeNotFound(Class<?> clazz) {
        }

        @Override
        public void bytecodeLoadingFailure(Class<?> clazz, Throwable failure) {
        }
    };

    void untransformableClass(String slashName);

    void redefineRequested(List<ClassDefinition> definitions);

    void unmodifiableClassFound(UnmodifiableClassException e);

    void bytecodeNotFound(Class<?> clazz);

    void bytecodeLoadingFailure(Class<?> clazz, Throwable failure);
}
