package valvirel.core.agent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.MethodConsumerFactory;
import valvirel.core.recompiler.RecompilerClassVisitor;

/**
 * Starts the loadClass methods of application class loaders with the load class trampoline, so that loaders which
 * do not delegate to the boot loader (OSGi, modular servers) still resolve the trampolines rewritten code calls.
 */
final class LoadClassConsumerFactory implements MethodConsumerFactory {
	private static final String LOAD_CLASS = "loadClass";
	private static final String LOAD_CLASS_DESC = "(Ljava/lang/String;)Ljava/lang/Class;";
	private static final String LOAD_CLASS_RESOLVE_DESC = "(Ljava/lang/String;Z)Ljava/lang/Class;";
	private static final String[] JDK_PACKAGES = { "java/", "jdk/", "sun/" };

	private final String trampoline;

	LoadClassConsumerFactory(final Class<?> loadClassTrampolineClass) {
		this.trampoline = Type.getInternalName(loadClassTrampolineClass);
	}

	@Override
	public boolean shouldProcess(final ClassFileInfo classFile) {
		for(final String jdkPackage : JDK_PACKAGES) {
			if(classFile.getName().startsWith(jdkPackage)) {
				return false;
			}
		}
		return classFile.containsUtf8(LOAD_CLASS) &&
			(classFile.containsUtf8(LOAD_CLASS_DESC) || classFile.containsUtf8(LOAD_CLASS_RESOLVE_DESC));
	}

	@Override
	public boolean process(final RecompilerClassVisitor clazz, final MethodNode method) {
		if(!LOAD_CLASS.equals(method.name) || (method.access & Opcodes.ACC_STATIC) != 0 ||
				!(LOAD_CLASS_DESC.equals(method.desc) || LOAD_CLASS_RESOLVE_DESC.equals(method.desc))) {
			return false;
		}
		final List<Object> locals = new ArrayList<Object>(Arrays.asList(clazz.name, "java/lang/String"));
		if(LOAD_CLASS_RESOLVE_DESC.equals(method.desc)) {
			locals.add(Opcodes.INTEGER);
		}
		final LabelNode notTrampoline = new LabelNode();
		final InsnList code = new InsnList();
		code.add(new VarInsnNode(Opcodes.ALOAD, 1));
		code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, trampoline, LOAD_CLASS, LOAD_CLASS_DESC, false));
		code.add(new InsnNode(Opcodes.DUP));
		code.add(new JumpInsnNode(Opcodes.IFNULL, notTrampoline));
		code.add(new InsnNode(Opcodes.ARETURN));
		code.add(notTrampoline);
		if((clazz.version & 0xFFFF) >= Opcodes.V1_6) {
			code.add(new FrameNode(Opcodes.F_NEW, locals.size(), locals.toArray(), 1, new Object[] { "java/lang/Class" }));
		}
		code.add(new InsnNode(Opcodes.POP));
		method.instructions.insert(code);
		return true;
	}
}
