package valvirel.core.recompiler;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Rewrites classes through the MethodConsumerFactory chain; reloadAll applies it to loaded classes. */
public abstract class Recompiler {
    protected final ClassInformationService classInformationService;

    protected Recompiler(ClassInformationService classInformationService) {
        this.classInformationService = classInformationService;
    }

    public abstract void reloadAll(Set<Class> classes);

    protected abstract ClassWriterVisitor makeClassWriter(RecompilerClassVisitor clazz);

    protected Set<Class> makeContainerForClasses(List<Class> classes) {
        return new HashSet<Class>(classes);
    }

    protected HashSet<Class> makeContainerForClasses(int size) {
        return new HashSet<Class>(size * 2);
    }
}
