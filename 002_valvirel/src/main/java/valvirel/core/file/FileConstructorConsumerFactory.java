package valvirel.core.file;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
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

import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.MethodConsumerFactory;
import valvirel.core.recompiler.RecompilerClassVisitor;
import valvirel.core.trampolines.FileTrampoline;

/**
 * Before each `new java.io.X(args)` that FileTrampoline has a newX(args) entry for (File, FileInputStream,
 * FileOutputStream, RandomAccessFile), calls that entry with the arguments, kept in new locals across the call.
 */
public final class FileConstructorConsumerFactory implements MethodConsumerFactory {
    private static final String TRAMPOLINE = Type.getInternalName(FileTrampoline.class);

    // owner + constructor descriptor -> entry name
    private final Map<String, String> entries = new HashMap<String, String>();
    private final Set<String> owners = new HashSet<String>();

    public FileConstructorConsumerFactory() {
        for (Method method : FileTrampoline.class.getMethods()) {
            if (method.getName().startsWith("new") && Modifier.isStatic(method.getModifiers())) {
                String owner = "java/io/" + method.getName().substring(3);
                entries.put(owner + Type.getMethodDescriptor(method), method.getName());
                owners.add(owner);
            }
        }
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
            String entry = entries.get(init.owner + init.desc);
            Type[] args = Type.getArgumentTypes(init.desc);
            if (entry == null || isHooked(init, args.length)) {
                continue;
            }
            int[] locals = new int[args.length];
            for (int i = 0; i < args.length; i++) {
                locals[i] = method.maxLocals;
                method.maxLocals += args[i].getSize();
            }
            InsnList check = new InsnList();
            for (int i = args.length - 1; i >= 0; i--) {
                check.add(new VarInsnNode(args[i].getOpcode(Opcodes.ISTORE), locals[i]));
            }
            for (int pass = 0; pass < 2; pass++) {
                for (int i = 0; i < args.length; i++) {
                    check.add(new VarInsnNode(args[i].getOpcode(Opcodes.ILOAD), locals[i]));
                }
                if (pass == 0) {
                    check.add(new MethodInsnNode(Opcodes.INVOKESTATIC, TRAMPOLINE, entry, init.desc, false));
                }
            }
            method.instructions.insertBefore(init, check);
            modified = true;
        }
        return modified;
    }

    // already rewritten: the entry call sits just before the reloaded arguments
    private static boolean isHooked(AbstractInsnNode init, int argCount) {
        AbstractInsnNode previous = init;
        for (int i = 0; i <= argCount && previous != null; i++) {
            previous = previous.getPrevious();
        }
        return previous instanceof MethodInsnNode && TRAMPOLINE.equals(((MethodInsnNode) previous).owner);
    }
}
