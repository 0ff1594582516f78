package valvirel.core.recompiler;

import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

import valvirel.core.utils.ClassNameMatcher;

/**
 * Hooks the bodies of hooked methods, for callers whose call sites cannot be rewritten (reflection, JDK internals,
 * subclasses): before each return the result is passed (after "this" for instance methods) to the trampoline entry
 * and its answer is returned. Zombied classes are left to their own trampolines.
 */
public final class MethodHookConsumerFactory implements MethodConsumerFactory {
    private final HookRegistry hookRegistry;
    private final ClassNameMatcher zombiedClasses;

    public MethodHookConsumerFactory(HookRegistry hookRegistry, ClassNameMatcher zombiedClasses) {
        this.hookRegistry = hookRegistry;
        this.zombiedClasses = zombiedClasses;
    }

    @Override
    public boolean shouldProcess(ClassFileInfo classFile) {
        return !hookRegistry.findBodyHooks(classFile.getName()).isEmpty()
                && !zombiedClasses.containsSlashName(classFile.getName());
    }

    @Override
    public boolean process(RecompilerClassVisitor clazz, MethodNode method) {
        List<HookRegistry.Entry> hooks = hookRegistry.findBodyHooks(clazz.name);
        Type result = Type.getReturnType(method.desc);
        boolean isStatic = (method.access & Opcodes.ACC_STATIC) != 0;
        for (HookRegistry.Entry hook : hooks) {
            if (hook.name.equals(method.name) && hook.desc.equals(result.getDescriptor()) && hook.isStatic == isStatic) {
                for (AbstractInsnNode insn : method.instructions.toArray()) {
                    if (insn.getOpcode() >= Opcodes.IRETURN && insn.getOpcode() <= Opcodes.ARETURN) {
                        method.instructions.insertBefore(insn, filterResult(hook, isStatic, result.getSize()));
                    }
                }
                return true;
            }
        }
        return false;
    }

    private static InsnList filterResult(HookRegistry.Entry hook, boolean isStatic, int resultSize) {
        InsnList code = new InsnList();
        if (!isStatic) {
            // stack: result -> this, result
            code.add(new VarInsnNode(Opcodes.ALOAD, 0));
            if (resultSize == 1) {
                code.add(new InsnNode(Opcodes.SWAP));
            } else {
                code.add(new InsnNode(Opcodes.DUP_X2));
                code.add(new InsnNode(Opcodes.POP));
            }
        }
        code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, hook.entryOwner, hook.entry.getName(), hook.entryDesc, false));
        return code;
    }
}
