package valvirel.core.recompiler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/** Hooks each `new Owner(args)` added with addHook: the arguments are first moved into new locals, then hook() is called. */
public abstract class ConstructorHookConsumerFactory implements MethodConsumerFactory {

    // owner + constructor descriptor -> hook (entry name or descriptor)
    private final Map<String, String> hooks = new HashMap<String, String>();
    private final Set<String> owners = new HashSet<String>();

    protected final void addHook(String owner, String constructorDesc, String hook) {
        hooks.put(owner + constructorDesc, hook);
        owners.add(owner);
    }

    @Override
    public boolean shouldProcess(ClassFileInfo classFile) {
        for (String owner : owners) {
            if (classFile.containsUtf8(owner)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean process(RecompilerClassVisitor clazz, MethodNode method) {
        boolean modified = false;
        for (AbstractInsnNode insn = method.instructions.getFirst(); insn != null; insn = insn.getNext()) {
            if (insn.getOpcode() != Opcodes.INVOKESPECIAL || !"<init>".equals(((MethodInsnNode) insn).name)) {
                continue;
            }
            MethodInsnNode init = (MethodInsnNode) insn;
            String hook = hooks.get(init.owner + init.desc);
            Type[] args = Type.getArgumentTypes(init.desc);
            if (hook == null || isHooked(init, args.length)) {
                continue;
            }
            int[] locals = new int[args.length];
            for (int i = 0; i < args.length; i++) {
                locals[i] = method.maxLocals;
                method.maxLocals += args[i].getSize();
            }
            InsnList stores = new InsnList();
            for (int i = args.length - 1; i >= 0; i--) {
                stores.add(new VarInsnNode(args[i].getOpcode(Opcodes.ISTORE), locals[i]));
            }
            method.instructions.insertBefore(init, stores);
            hook(method, init, hook, args, locals);
            modified = true;
        }
        return modified;
    }

    protected abstract boolean isHooked(AbstractInsnNode init, int argCount);

    // inserts the hook around init; the arguments are in locals, no longer on the stack
    protected abstract void hook(MethodNode method, MethodInsnNode init, String hook, Type[] args, int[] locals);
}
