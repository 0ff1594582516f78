package valvirel.core.recompiler;

public interface ClassInformationService {
    Class<?>[] getAllLoadedClasses();

    ClassFileInfo getBytecodeForClass(Class<?> clazz);

    boolean isVMAnonymousClass(Class<?> clazz);

    boolean isMagicAccessorClass(Class<?> clazz);
}
