package valvirel.core.recompiler;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;

/** Replaces each call of a hooked method with a call of its static trampoline entry (same stack effect). */
public final class InvokeHookConsumerFactory implements MethodConsumerFactory {
    private final HookRegistry hookRegistry;

    public InvokeHookConsumerFactory(HookRegistry hookRegistry) {
        this.hookRegistry = hookRegistry;
    }

    @Override
    public boolean shouldProcess(ClassFileInfo classFile) {
        return hookRegistry.hasCallHooksFor(classFile);
    }

    @Override
    public boolean process(RecompilerClassVisitor clazz, MethodNode method) {
        boolean modified = false;
        for (AbstractInsnNode insn = method.instructions.getFirst(); insn != null; insn = insn.getNext()) {
            if (insn.getType() != AbstractInsnNode.METHOD_INSN || insn.getOpcode() == Opcodes.INVOKESPECIAL) {
                continue;
            }
            MethodInsnNode call = (MethodInsnNode) insn;
            HookRegistry.Entry hook = hookRegistry.findCallHook(clazz, call.owner, call.name, call.desc);
            if (hook != null && hook.isStatic == (call.getOpcode() == Opcodes.INVOKESTATIC)) {
                MethodInsnNode replacement =
                        new MethodInsnNode(Opcodes.INVOKESTATIC, hook.entryOwner, hook.entry.getName(), hook.entryDesc, false);
                method.instructions.set(call, replacement);
                insn = replacement;
                Type result = Type.getReturnType(hook.desc);
                if (result.getSort() >= Type.ARRAY && !result.equals(Type.getReturnType(hook.entryDesc))) {
                    // the entry returns Object for a type (or array) the bootstrap loader cannot load
                    insn = new TypeInsnNode(Opcodes.CHECKCAST, result.getInternalName());
                    method.instructions.insert(replacement, insn);
                }
                modified = true;
            }
        }
        return modified;
    }
}
