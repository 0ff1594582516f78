package valvirel.core.recompiler;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.MethodNode;

import valvirel.core.trampolines.StringConcatFactoryTrampoline;

/** Points the bootstrap of invokedynamic string concatenation (javac 9+) at StringConcatFactoryTrampoline. */
public final class StringConcatFactoryJdk9PlusConsumerFactory implements MethodConsumerFactory {
    private static final String FACTORY = "java/lang/invoke/StringConcatFactory";
    private static final String TRAMPOLINE = StringConcatFactoryTrampoline.class.getName().replace('.', '/');

    @Override
    public boolean shouldProcess(ClassFileInfo classFile) {
        return classFile.containsUtf8(FACTORY);
    }

    @Override
    public boolean process(RecompilerClassVisitor clazz, MethodNode method) {
        boolean modified = false;
        for (AbstractInsnNode insn = method.instructions.getFirst(); insn != null; insn = insn.getNext()) {
            if (insn.getType() == AbstractInsnNode.INVOKE_DYNAMIC_INSN) {
                InvokeDynamicInsnNode indy = (InvokeDynamicInsnNode) insn;
                Handle bsm = indy.bsm;
                if (bsm.getTag() == Opcodes.H_INVOKESTATIC && FACTORY.equals(bsm.getOwner())) {
                    indy.bsm = new Handle(Opcodes.H_INVOKESTATIC, TRAMPOLINE, bsm.getName(), bsm.getDesc(), false);
                    modified = true;
                }
            }
        }
        return modified;
    }
}
