package valvirel.core.recompiler;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

/** The parsed class (frames expanded); recompile() hands each method with code to the factories. */
public final class RecompilerClassVisitor extends ClassNode {
    private final ClassLoader loader;
    private final ClassFileInfo classFile;
    private final ClassInformationService classInformationService;
    private boolean framesInvalid;

    RecompilerClassVisitor(ClassLoader loader, ClassFileInfo classFile, ClassInformationService classInformationService) {
        super(Opcodes.ASM9);
        this.loader = loader;
        this.classFile = classFile;
        this.classInformationService = classInformationService;
        classFile.getReader().accept(this, ClassReader.EXPAND_FRAMES);
    }

    boolean recompile(MethodConsumerFactory[] factories) {
        boolean modified = false;
        for (MethodNode method : methods) {
            if (method.instructions.size() == 0) {
                continue;
            }
            for (MethodConsumerFactory factory : factories) {
                modified |= factory.process(this, method);
            }
        }
        return modified;
    }

    /** Asks the writer to compute all stack map frames again. */
    public void invalidateFrames() {
        framesInvalid = true;
    }

    boolean areFramesInvalid() {
        return framesInvalid;
    }

    ClassLoader getLoader() {
        return loader;
    }

    ClassFileInfo getClassFile() {
        return classFile;
    }

    ClassInformationService getClassInformationService() {
        return classInformationService;
    }
}
