package valvirel.core.recompiler;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.MethodNode;

import valvirel.core.recompiler.logging.ClassToDisk;

/** One class file run through the MethodConsumerFactory chain. */
public final class RecompiledClass {
    private static final int JAVA6_MAJOR_VERSION = 50;

    private final boolean isDebug;
    private final Recompiler recompiler;
    private final ClassLoader loader;
    private final Class<?> currentDefinition;
    private final String name;
    private final ClassFileInfo classFile;
    private final ClassVersionVerifier classVersionVerifier;
    private final ClassToDisk classToDisk;
    private final MethodConsumerFactory[] methodConsumerFactories;
    private final ClassHeaderVerifier classHeaderVerifier;
    private final boolean stripStackMapFramesFromJava6;
    private byte[] recompiledClassFile;

    public RecompiledClass(boolean isDebug, Recompiler recompiler, ClassLoader loader, Class<?> currentDefinition,
            String name, ClassFileInfo classFile, ClassVersionVerifier classVersionVerifier, ClassToDisk classToDisk,
            MethodConsumerFactory[] methodConsumerFactories, ClassHeaderVerifier classHeaderVerifier,
            boolean preferRetransform, boolean stripStackMapFramesFromJava6) {
        this.isDebug = isDebug;
        this.recompiler = recompiler;
        this.loader = loader;
        this.currentDefinition = currentDefinition;
        this.name = name;
        this.classFile = classFile;
        this.classVersionVerifier = classVersionVerifier;
        this.classToDisk = classToDisk;
        this.methodConsumerFactories = methodConsumerFactories;
        this.classHeaderVerifier = classHeaderVerifier;
        this.stripStackMapFramesFromJava6 = stripStackMapFramesFromJava6;
    }

    public void run() {
        classHeaderVerifier.verifyClassHeader(isDebug, name, classFile.getBytes(), classFile.getStartIndex(),
                classFile.getLength(), classToDisk);
        int majorVersion = classFile.getMajorVersion();
        if (!classVersionVerifier.canRecompile(majorVersion)) {
            return;
        }
        List<MethodConsumerFactory> factories = new ArrayList<MethodConsumerFactory>();
        for (MethodConsumerFactory factory : methodConsumerFactories) {
            if (factory != null && factory.shouldProcess(classFile)) {
                factories.add(factory);
            }
        }
        if (factories.isEmpty()) {
            return;
        }
        RecompilerClassVisitor clazz = new RecompilerClassVisitor(loader, classFile, recompiler.classInformationService);
        if (!clazz.recompile(factories.toArray(new MethodConsumerFactory[0]))) {
            return;
        }
        if (stripStackMapFramesFromJava6 && majorVersion == JAVA6_MAJOR_VERSION) {
            removeFrames(clazz);
        }
        recompiledClassFile = recompiler.makeClassWriter(clazz).write();
        classToDisk.saveToDisk(clazz.name, currentDefinition != null, new ClassFileInfo(recompiledClassFile));
    }

    // a Java 6 class without StackMapTable is verified by the type-inferencing verifier
    private static void removeFrames(RecompilerClassVisitor clazz) {
        for (MethodNode method : clazz.methods) {
            for (AbstractInsnNode insn : method.instructions.toArray()) {
                if (insn.getType() == AbstractInsnNode.FRAME) {
                    method.instructions.remove(insn);
                }
            }
        }
    }

    public String getName() {
        return name;
    }

    public boolean isCodeModified() {
        return recompiledClassFile != null;
    }

    public byte[] getRecompiledClassFile() {
        return recompiledClassFile;
    }
}
