package valvirel.core.agent;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;

import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.MethodConsumerFactory;
import valvirel.core.recompiler.RecompilerClassVisitor;
import valvirel.core.trampolines.ReflectTrampoline;

/**
 * Before each Method.invoke(receiver, args): {method, receiver, args} = ReflectTrampoline.redirect(method, receiver,
 * args), unpacked onto the stack again, so that reflective calls of hooked methods reach their trampolines.
 */
final class ReflectConsumerFactory implements MethodConsumerFactory {
	private static final String METHOD = "java/lang/reflect/Method";
	private static final String INVOKE_DESC = "(Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;";
	private static final String TRAMPOLINE = Type.getInternalName(ReflectTrampoline.class);

	@Override
	public boolean shouldProcess(final ClassFileInfo classFile) {
		return classFile.containsUtf8(METHOD) && classFile.containsUtf8(INVOKE_DESC);
	}

	@Override
	public boolean process(final RecompilerClassVisitor clazz, final MethodNode method) {
		boolean modified = false;
		for(AbstractInsnNode insn = method.instructions.getFirst(); insn != null; insn = insn.getNext()) {
			if(insn.getOpcode() == Opcodes.INVOKEVIRTUAL && METHOD.equals(((MethodInsnNode) insn).owner) &&
					"invoke".equals(((MethodInsnNode) insn).name) && INVOKE_DESC.equals(((MethodInsnNode) insn).desc)) {
				method.instructions.insertBefore(insn, redirect());
				modified = true;
			}
		}
		return modified;
	}

	private static InsnList redirect() {
		final InsnList code = new InsnList();
		code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, TRAMPOLINE, "redirect",
				"(L" + METHOD + ";Ljava/lang/Object;[Ljava/lang/Object;)[Ljava/lang/Object;", false));
		// packed -> packed[0], packed[1], packed[2]
		code.add(new InsnNode(Opcodes.DUP));
		code.add(new InsnNode(Opcodes.ICONST_0));
		code.add(new InsnNode(Opcodes.AALOAD));
		code.add(new TypeInsnNode(Opcodes.CHECKCAST, METHOD));
		code.add(new InsnNode(Opcodes.SWAP));
		code.add(new InsnNode(Opcodes.DUP));
		code.add(new InsnNode(Opcodes.ICONST_1));
		code.add(new InsnNode(Opcodes.AALOAD));
		code.add(new InsnNode(Opcodes.SWAP));
		code.add(new InsnNode(Opcodes.ICONST_2));
		code.add(new InsnNode(Opcodes.AALOAD));
		code.add(new TypeInsnNode(Opcodes.CHECKCAST, "[Ljava/lang/Object;"));
		return code;
	}
}
