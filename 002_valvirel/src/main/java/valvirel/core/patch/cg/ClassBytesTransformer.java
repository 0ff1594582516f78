package valvirel.core.patch.cg;

/** Rewrites the class files of patched classes. */
public interface ClassBytesTransformer {
    /** New class file for the class, or null to keep it. */
    byte[] transfrom(String slashName, byte[] classfile);

    /** True if transfrom changes this class (loaded classes it changes are redefined when patches change). */
    boolean isTransforming(String slashName);
}
