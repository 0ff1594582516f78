package valvirel.core.tainting;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

import valvirel.core.recompiler.ConstructorHookConsumerFactory;
import valvirel.core.trampolines.StringConstructorTrampoline;

/**
 * After each `new String/StringBuilder/StringBuffer(args)` that StringConstructorTrampoline has an init(newObject,
 * args) for, calls that init so the new object gets the taint of its source. The arguments are kept in new locals
 * across the constructor call (javac's NEW, DUP, args, INVOKESPECIAL leaves the new object on the stack).
 */
public final class StringConstructorConsumerFactory extends ConstructorHookConsumerFactory {

    private static final String TRAMPOLINE = Type.getInternalName(StringConstructorTrampoline.class);

    public StringConstructorConsumerFactory() {
        for (Method method : StringConstructorTrampoline.class.getMethods()) {
            if (method.getName().equals("init") && Modifier.isStatic(method.getModifiers())) {
                Type[] params = Type.getArgumentTypes(method);
                Type[] args = Arrays.copyOfRange(params, 1, params.length);
                addHook(params[0].getInternalName(), Type.getMethodDescriptor(Type.VOID_TYPE, args), Type.getMethodDescriptor(method));
            }
        }
    }

    @Override
    protected void hook(MethodNode method, MethodInsnNode init, String initDesc, Type[] args, int[] locals) {
        InsnList before = new InsnList();
        InsnList after = new InsnList();
        after.add(new InsnNode(Opcodes.DUP));
        for (int i = 0; i < args.length; i++) {
            before.add(new VarInsnNode(args[i].getOpcode(Opcodes.ILOAD), locals[i]));
            after.add(new VarInsnNode(args[i].getOpcode(Opcodes.ILOAD), locals[i]));
        }
        after.add(new MethodInsnNode(Opcodes.INVOKESTATIC, TRAMPOLINE, "init", initDesc, false));
        method.instructions.insertBefore(init, before);
        method.instructions.insert(init, after);
    }

    @Override
    protected boolean isHooked(AbstractInsnNode init, int argCount) {
        AbstractInsnNode next = init.getNext();
        if (next == null || next.getOpcode() != Opcodes.DUP) {
            return false;
        }
        for (int i = 0; i <= argCount && next != null; i++) {
            next = next.getNext();
        }
        return next instanceof MethodInsnNode && TRAMPOLINE.equals(((MethodInsnNode) next).owner);
    }
}
