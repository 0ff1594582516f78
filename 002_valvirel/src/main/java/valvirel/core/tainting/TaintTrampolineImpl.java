package valvirel.core.tainting;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;

/**
 * Prepares the JDK string classes for the selected taint store. A store that keeps a taint index in String.hash
 * needs String.hashCode() to stop trusting that field: java.lang.String is retransformed so that hashCode() reads
 * the field as 0 and never writes it, i.e. always computes the hash from the characters.
 */
public final class TaintTrampolineImpl implements ClassFileTransformer {

    private static final String STRING = "java/lang/String";

    public static TaintTrampolineImpl initialize(Instrumentation instrumentation, TaintingService taintingService,
            TaintStore taintStore, Class<?>[] taintedCharSequenceClasses) throws Exception {
        TaintTrampolineImpl impl = new TaintTrampolineImpl();
        if (taintStore.isStringHashcodeTainted()) {
            if (instrumentation.isRetransformClassesSupported() && instrumentation.isModifiableClass(String.class)) {
                instrumentation.addTransformer(impl, true);
                instrumentation.retransformClasses(String.class);
                VMLog.info(LogCategory.TAINTING, "String.hashCode() patched for " + taintStore.getClass().getName());
            } else {
                BuiltInSelfTest.TAINTING.failIfEnabled("java.lang.String cannot be retransformed");
            }
        }
        return impl;
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
            ProtectionDomain protectionDomain, byte[] classfileBuffer) {
        if (loader != null || !STRING.equals(className)) {
            return null;
        }
        ClassReader reader = new ClassReader(classfileBuffer);
        ClassWriter writer = new ClassWriter(reader, 0);
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                MethodVisitor visitor = super.visitMethod(access, name, descriptor, signature, exceptions);
                if (!"hashCode".equals(name) || !"()I".equals(descriptor)) {
                    return visitor;
                }
                return new MethodVisitor(Opcodes.ASM9, visitor) {
                    @Override
                    public void visitFieldInsn(int opcode, String owner, String field, String fieldDescriptor) {
                        if (STRING.equals(owner) && "hash".equals(field) && opcode == Opcodes.GETFIELD) {
                            super.visitInsn(Opcodes.POP);
                            super.visitInsn(Opcodes.ICONST_0);
                        } else if (STRING.equals(owner) && "hash".equals(field) && opcode == Opcodes.PUTFIELD) {
                            super.visitInsn(Opcodes.POP2);
                        } else {
                            super.visitFieldInsn(opcode, owner, field, fieldDescriptor);
                        }
                    }
                };
            }
        }, 0);
        return writer.toByteArray();
    }
}
