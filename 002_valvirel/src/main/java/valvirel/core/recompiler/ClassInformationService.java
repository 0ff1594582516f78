package valvirel.core.recompiler;

public interface ClassInformationService {
    Class<?>[] getAllLoadedClasses();

    ClassFileInfo getBytecodeForClass(Class<?> clazz);

    /** The class file of a class by name as a resource of the loader (null: the system loader), loading no class. */
    ClassFileInfo getBytecodeForClass(ClassLoader loader, String slashName);

    boolean isVMAnonymousClass(Class<?> clazz);

    boolean isMagicAccessorClass(Class<?> clazz);
}
