package valvirel.core.armr.patch;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.MethodConsumerFactory;
import valvirel.core.recompiler.RecompilerClassVisitor;

/**
 * Makes the methods named by patch rules call PatchTrampoline.execute(patchId, class, this or null, args) at their
 * entry, before each return (exit) or at the start of the given source line.
 */
public final class PatchRuleConsumerFactory implements MethodConsumerFactory {
    private static final String TRAMPOLINE = "valvirel/core/trampolines/PatchTrampoline";
    private static final String EXECUTE_DESC = "(ILjava/lang/Class;Ljava/lang/Object;[Ljava/lang/Object;)V";
    private static final String[] BOXES = { null, "java/lang/Boolean", "java/lang/Character", "java/lang/Byte",
            "java/lang/Short", "java/lang/Integer", "java/lang/Float", "java/lang/Long", "java/lang/Double" };

    private final boolean isDebug;

    public PatchRuleConsumerFactory(boolean isDebug) {
        this.isDebug = isDebug;
    }

    @Override
    public boolean shouldProcess(ClassFileInfo classFile) {
        return !PatchBackend.patchesOf(classFile.getName()).isEmpty();
    }

    @Override
    public boolean process(RecompilerClassVisitor clazz, MethodNode method) {
        boolean modified = false;
        for (PatchBackend.Patch patch : PatchBackend.patchesOf(clazz.name)) {
            if (patch.method.equals(method.name) && patch.desc.equals(method.desc)) {
                modified |= inject(clazz, method, patch);
            }
        }
        return modified;
    }

    private boolean inject(RecompilerClassVisitor clazz, MethodNode method, PatchBackend.Patch patch) {
        boolean injected = false;
        if ("entry".equals(patch.location)) {
            method.instructions.insert(call(clazz, method, patch));
            injected = true;
        }
        for (AbstractInsnNode insn : method.instructions.toArray()) {
            if ("exit".equals(patch.location) && insn.getOpcode() >= Opcodes.IRETURN && insn.getOpcode() <= Opcodes.RETURN) {
                method.instructions.insertBefore(insn, call(clazz, method, patch));
                injected = true;
            } else if ("line".equals(patch.location) && insn instanceof LineNumberNode
                    && ((LineNumberNode) insn).line == patch.line) {
                AbstractInsnNode at = insn;
                while (at.getNext() != null && at.getNext().getOpcode() < 0) {
                    at = at.getNext(); // after the line's label, line number and frame
                }
                method.instructions.insert(at, call(clazz, method, patch));
                injected = true;
            }
        }
        if (isDebug) {
            VMLog.debug(LogCategory.ARMR, "Patch " + patch.name + (injected ? " applied to " : " found no location in ")
                    + clazz.name + '.' + method.name + method.desc);
        }
        return injected;
    }

    private static InsnList call(RecompilerClassVisitor clazz, MethodNode method, PatchBackend.Patch patch) {
        InsnList code = new InsnList();
        boolean isStatic = (method.access & Opcodes.ACC_STATIC) != 0;
        code.add(new LdcInsnNode(patch.id));
        // class constants need class files of Java 5 or later
        code.add((clazz.version & 0xFFFF) >= Opcodes.V1_5 ? new LdcInsnNode(Type.getObjectType(clazz.name)) : new InsnNode(Opcodes.ACONST_NULL));
        // "this" cannot be passed before the super constructor call
        boolean hasThis = !isStatic && (!"<init>".equals(method.name) || "exit".equals(patch.location));
        code.add(hasThis ? new VarInsnNode(Opcodes.ALOAD, 0) : new InsnNode(Opcodes.ACONST_NULL));
        Type[] args = Type.getArgumentTypes(method.desc);
        code.add(new LdcInsnNode(args.length));
        code.add(new TypeInsnNode(Opcodes.ANEWARRAY, "java/lang/Object"));
        int local = isStatic ? 0 : 1;
        for (int i = 0; i < args.length; i++) {
            code.add(new InsnNode(Opcodes.DUP));
            code.add(new LdcInsnNode(i));
            code.add(new VarInsnNode(args[i].getOpcode(Opcodes.ILOAD), local));
            if (args[i].getSort() < Type.ARRAY) {
                String box = BOXES[args[i].getSort()];
                code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, box, "valueOf",
                        "(" + args[i].getDescriptor() + ")L" + box + ";", false));
            }
            code.add(new InsnNode(Opcodes.AASTORE));
            local += args[i].getSize();
        }
        code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, TRAMPOLINE, "execute", EXECUTE_DESC, false));
        return code;
    }
}
