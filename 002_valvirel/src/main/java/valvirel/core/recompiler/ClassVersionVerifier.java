package valvirel.core.recompiler;

import org.objectweb.asm.Opcodes;

/** With verification on, class files newer than the bundled ASM can read are left unchanged. */
public final class ClassVersionVerifier {
    private static final int MAX_SUPPORTED_MAJOR = Opcodes.V23 & 0xFFFF;

    private final boolean verify;

    private ClassVersionVerifier(boolean verify) {
        this.verify = verify;
    }

    public static ClassVersionVerifier make(boolean verify) {
        return new ClassVersionVerifier(verify);
    }

    boolean canRecompile(int majorVersion) {
        return !verify || majorVersion <= MAX_SUPPORTED_MAJOR;
    }
}
