package valvirel.core.deserial;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.MethodConsumerFactory;
import valvirel.core.recompiler.RecompilerClassVisitor;
import valvirel.core.trampolines.DeserialTrampoline;

/**
 * Passes the InputStream argument of each ObjectInputStream(InputStream) constructor call (new and super calls of
 * subclasses) through DeserialTrampoline.init, which counts what deserialization reads from it.
 */
public final class DeserialConsumerFactory implements MethodConsumerFactory {
    private static final String OWNER = "java/io/ObjectInputStream";
    private static final String DESC = "(Ljava/io/InputStream;)V";
    private static final String TRAMPOLINE = Type.getInternalName(DeserialTrampoline.class);
    private static final String INIT_DESC = "(Ljava/io/InputStream;)Ljava/io/InputStream;";

    @Override
    public boolean shouldProcess(ClassFileInfo classFile) {
        return classFile.containsUtf8(OWNER);
    }

    @Override
    public boolean process(RecompilerClassVisitor clazz, MethodNode method) {
        boolean modified = false;
        for (AbstractInsnNode insn = method.instructions.getFirst(); insn != null; insn = insn.getNext()) {
            if (insn.getOpcode() == Opcodes.INVOKESPECIAL && isStreamConstructor((MethodInsnNode) insn)
                    && !isInit(insn.getPrevious())) {
                method.instructions.insertBefore(insn, new MethodInsnNode(Opcodes.INVOKESTATIC, TRAMPOLINE, "init", INIT_DESC, false));
                modified = true;
            }
        }
        return modified;
    }

    private static boolean isStreamConstructor(MethodInsnNode call) {
        return OWNER.equals(call.owner) && "<init>".equals(call.name) && DESC.equals(call.desc);
    }

    private static boolean isInit(AbstractInsnNode insn) {
        return insn instanceof MethodInsnNode && TRAMPOLINE.equals(((MethodInsnNode) insn).owner);
    }
}
