package valvirel.core.tainting;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.MethodConsumerFactory;
import valvirel.core.recompiler.RecompilerClassVisitor;
import valvirel.core.trampolines.StringConstructorTrampoline;

/**
 * After each `new String/StringBuilder/StringBuffer(args)` that StringConstructorTrampoline has an init(newObject,
 * args) for, calls that init so the new object gets the taint of its source. The arguments are kept in new locals
 * across the constructor call (javac's NEW, DUP, args, INVOKESPECIAL leaves the new object on the stack).
 */
public final class StringConstructorConsumerFactory implements MethodConsumerFactory {

    private static final String TRAMPOLINE = Type.getInternalName(StringConstructorTrampoline.class);
    private static final String[] OWNERS = { "java/lang/String", "java/lang/StringBuilder", "java/lang/StringBuffer" };

    // owner + constructor descriptor -> descriptor of the matching init
    private final Map<String, String> inits = new HashMap<String, String>();

    public StringConstructorConsumerFactory() {
        for (Method method : StringConstructorTrampoline.class.getMethods()) {
            if (method.getName().equals("init") && Modifier.isStatic(method.getModifiers())) {
                Type[] params = Type.getArgumentTypes(method);
                Type[] args = Arrays.copyOfRange(params, 1, params.length);
                inits.put(params[0].getInternalName() + Type.getMethodDescriptor(Type.VOID_TYPE, args), Type.getMethodDescriptor(method));
            }
        }
    }

    @Override
    public boolean shouldProcess(ClassFileInfo classFile) {
        for (String owner : OWNERS) {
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
            String initDesc = inits.get(init.owner + init.desc);
            Type[] args = Type.getArgumentTypes(init.desc);
            if (initDesc == null || isHooked(init, args.length)) {
                continue;
            }
            int[] locals = new int[args.length];
            for (int i = 0; i < args.length; i++) {
                locals[i] = method.maxLocals;
                method.maxLocals += args[i].getSize();
            }
            InsnList before = new InsnList();
            for (int i = args.length - 1; i >= 0; i--) {
                before.add(new VarInsnNode(args[i].getOpcode(Opcodes.ISTORE), locals[i]));
            }
            InsnList after = new InsnList();
            after.add(new InsnNode(Opcodes.DUP));
            for (int i = 0; i < args.length; i++) {
                before.add(new VarInsnNode(args[i].getOpcode(Opcodes.ILOAD), locals[i]));
                after.add(new VarInsnNode(args[i].getOpcode(Opcodes.ILOAD), locals[i]));
            }
            after.add(new MethodInsnNode(Opcodes.INVOKESTATIC, TRAMPOLINE, "init", initDesc, false));
            method.instructions.insertBefore(init, before);
            method.instructions.insert(init, after);
            modified = true;
        }
        return modified;
    }

    private static boolean isHooked(AbstractInsnNode init, int argCount) {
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
