package valvirel.core.file;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

import valvirel.core.recompiler.ConstructorHookConsumerFactory;
import valvirel.core.trampolines.FileTrampoline;

/**
 * Before each `new java.io.X(args)` that FileTrampoline has a newX(args) entry for (File, FileInputStream,
 * FileOutputStream, RandomAccessFile), calls that entry with the arguments, kept in new locals across the call.
 */
public final class FileConstructorConsumerFactory extends ConstructorHookConsumerFactory {
    private static final String TRAMPOLINE = Type.getInternalName(FileTrampoline.class);

    public FileConstructorConsumerFactory() {
        for (Method method : FileTrampoline.class.getMethods()) {
            if (method.getName().startsWith("new") && Modifier.isStatic(method.getModifiers())) {
                addHook("java/io/" + method.getName().substring(3), Type.getMethodDescriptor(method), method.getName());
            }
        }
    }

    @Override
    protected void hook(MethodNode method, MethodInsnNode init, String entry, Type[] args, int[] locals) {
        InsnList check = new InsnList();
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < args.length; i++) {
                check.add(new VarInsnNode(args[i].getOpcode(Opcodes.ILOAD), locals[i]));
            }
            if (pass == 0) {
                check.add(new MethodInsnNode(Opcodes.INVOKESTATIC, TRAMPOLINE, entry, init.desc, false));
            }
        }
        method.instructions.insertBefore(init, check);
    }

    // already rewritten: the entry call sits just before the reloaded arguments
    @Override
    protected boolean isHooked(AbstractInsnNode init, int argCount) {
        AbstractInsnNode previous = init;
        for (int i = 0; i <= argCount && previous != null; i++) {
            previous = previous.getPrevious();
        }
        return previous instanceof MethodInsnNode && TRAMPOLINE.equals(((MethodInsnNode) previous).owner);
    }
}
