package valvirel.core.agent;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.MethodConsumerFactory;
import valvirel.core.recompiler.RecompilerClassVisitor;
import valvirel.core.trampolines.LatestUserDefinedLoaderTrampoline;

/**
 * Passes the result of every latestUserDefinedLoader() call (sun.misc.VM, jdk.internal.misc.VM, ObjectInputStream)
 * through LatestUserDefinedLoaderTrampoline, so deserialization never resolves classes in an agent loader.
 */
final class LatestUserDefinedLoaderConsumerFactory implements MethodConsumerFactory {
	private static final String NAME = "latestUserDefinedLoader";
	private static final String DESC = "()Ljava/lang/ClassLoader;";
	private static final String TRAMPOLINE = Type.getInternalName(LatestUserDefinedLoaderTrampoline.class);

	@Override
	public boolean shouldProcess(final ClassFileInfo classFile) {
		return classFile.containsUtf8(NAME);
	}

	@Override
	public boolean process(final RecompilerClassVisitor clazz, final MethodNode method) {
		boolean modified = false;
		for(AbstractInsnNode insn = method.instructions.getFirst(); insn != null; insn = insn.getNext()) {
			if(insn.getOpcode() == Opcodes.INVOKESTATIC && NAME.equals(((MethodInsnNode) insn).name) &&
					DESC.equals(((MethodInsnNode) insn).desc)) {
				final MethodInsnNode filter = new MethodInsnNode(Opcodes.INVOKESTATIC, TRAMPOLINE, NAME,
						"(Ljava/lang/ClassLoader;)Ljava/lang/ClassLoader;", false);
				method.instructions.insert(insn, filter);
				insn = filter;
				modified = true;
			}
		}
		return modified;
	}
}
