package valvirel.core.armr.library;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.MethodConsumerFactory;
import valvirel.core.recompiler.RecompilerClassVisitor;
import valvirel.core.trampolines.LibraryTrampoline;

/**
 * Starts Runtime.load0(Class, String) and Runtime.loadLibrary0(Class, String), which System/Runtime load and
 * loadLibrary call with the caller class they resolved, with LibraryTrampoline.load(path or name): the library rules
 * decide before the JDK looks the library up for that caller.
 */
public final class LibraryLoadingConsumerFactory implements MethodConsumerFactory {
    private static final String RUNTIME = "java/lang/Runtime";
    private static final String DESC = "(Ljava/lang/Class;Ljava/lang/String;)V";
    private static final String TRAMPOLINE = Type.getInternalName(LibraryTrampoline.class);

    @Override
    public boolean shouldProcess(ClassFileInfo classFile) {
        return RUNTIME.equals(classFile.getName());
    }

    @Override
    public boolean process(RecompilerClassVisitor clazz, MethodNode method) {
        if (!("load0".equals(method.name) || "loadLibrary0".equals(method.name)) || !DESC.equals(method.desc)) {
            return false;
        }
        InsnList check = new InsnList();
        check.add(new VarInsnNode(Opcodes.ALOAD, 2));
        check.add(new MethodInsnNode(Opcodes.INVOKESTATIC, TRAMPOLINE, "load", "(Ljava/lang/String;)V", false));
        method.instructions.insert(check);
        return true;
    }
}
