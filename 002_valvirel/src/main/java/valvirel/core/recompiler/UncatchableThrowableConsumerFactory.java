package valvirel.core.recompiler;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TryCatchBlockNode;

import valvirel.core.trampolines.UncatchableThrowablesTrampoline;

/**
 * Starts every catch (Throwable) and catch (Error) handler of application classes with
 * UncatchableThrowablesTrampoline.caught(exception), which rethrows the agent's uncatchable throwable.
 * finally handlers are left alone so that cleanup still runs.
 */
public final class UncatchableThrowableConsumerFactory implements MethodConsumerFactory {
    private static final String TRAMPOLINE = UncatchableThrowablesTrampoline.class.getName().replace('.', '/');
    private static final String[] JDK_PACKAGES = { "java/", "javax/", "jdk/", "sun/", "com/sun/" };

    @Override
    public boolean shouldProcess(ClassFileInfo classFile) {
        for (String jdkPackage : JDK_PACKAGES) {
            if (classFile.getName().startsWith(jdkPackage)) {
                return false;
            }
        }
        return classFile.containsUtf8("java/lang/Throwable") || classFile.containsUtf8("java/lang/Error");
    }

    @Override
    public boolean process(RecompilerClassVisitor clazz, MethodNode method) {
        boolean modified = false;
        for (TryCatchBlockNode block : method.tryCatchBlocks) {
            if (("java/lang/Throwable".equals(block.type) || "java/lang/Error".equals(block.type))
                    && !isHooked(block.handler)) {
                AbstractInsnNode at = block.handler;
                while (at.getNext() != null && at.getNext().getOpcode() < 0) {
                    at = at.getNext(); // after the handler's label, line number and frame
                }
                InsnList check = new InsnList();
                check.add(new InsnNode(Opcodes.DUP));
                check.add(new MethodInsnNode(Opcodes.INVOKESTATIC, TRAMPOLINE, "caught", "(Ljava/lang/Throwable;)V", false));
                method.instructions.insert(at, check);
                modified = true;
            }
        }
        return modified;
    }

    private static boolean isHooked(AbstractInsnNode handler) {
        AbstractInsnNode next = handler;
        while (next != null && next.getOpcode() < 0) {
            next = next.getNext();
        }
        return next != null && next.getOpcode() == Opcodes.DUP && next.getNext() instanceof MethodInsnNode
                && TRAMPOLINE.equals(((MethodInsnNode) next.getNext()).owner);
    }
}
