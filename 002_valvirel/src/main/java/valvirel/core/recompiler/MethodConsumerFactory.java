package valvirel.core.recompiler;

import org.objectweb.asm.tree.MethodNode;

/** One kind of rewriting applied by the recompiler to the methods of a class. */
public interface MethodConsumerFactory {
    /** Cheap test on the class file (name, constant pool) before the class is parsed. */
    boolean shouldProcess(ClassFileInfo classFile);

    /**
     * Rewrites the method in place and returns true if its code changed. The method's stack map frames are kept:
     * a rewrite that adds branch targets must update them or call clazz.invalidateFrames().
     */
    boolean process(RecompilerClassVisitor clazz, MethodNode method);
}
