package valvirel.core.env;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.trampolines.JavaLangTrampoline;

/** Debug (TraceExceptions): the Throwable constructors end with JavaLangTrampoline.created(this). */
public final class TraceExceptionsTransformer implements ClassFileTransformer {
    private static final String THROWABLE = "java/lang/Throwable";

    private TraceExceptionsTransformer() {
    }

    public static void initialize(Instrumentation inst) {
        inst.addTransformer(new TraceExceptionsTransformer(), false);
        try (InputStream in = ClassLoader.getSystemResourceAsStream(THROWABLE + ".class")) {
            ByteArrayOutputStream original = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                original.write(buffer, 0, n);
            }
            inst.redefineClasses(new ClassDefinition(Throwable.class, original.toByteArray()));
        } catch (Throwable failed) {
            BuiltInSelfTest.ENVIRONMENT.failIfEnabled(failed);
        }
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
            ProtectionDomain protectionDomain, byte[] classfileBuffer) {
        if (!THROWABLE.equals(className)) {
            return null;
        }
        ClassNode clazz = new ClassNode();
        new ClassReader(classfileBuffer).accept(clazz, 0);
        for (MethodNode method : clazz.methods) {
            if ("<init>".equals(method.name)) {
                for (AbstractInsnNode insn : method.instructions.toArray()) {
                    if (insn.getOpcode() == Opcodes.RETURN) {
                        InsnList trace = new InsnList();
                        trace.add(new VarInsnNode(Opcodes.ALOAD, 0));
                        trace.add(new MethodInsnNode(Opcodes.INVOKESTATIC, Type.getInternalName(JavaLangTrampoline.class),
                                "created", "(Ljava/lang/Throwable;)V", false));
                        method.instructions.insertBefore(insn, trace);
                    }
                }
            }
        }
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        clazz.accept(writer);
        return writer.toByteArray();
    }
}
