package valvirel.core.patch.cg.patchfile;

import valvirel.core.patch.cg.ClassBytesTransformer;

/** A class file patch: the class named by slashName is replaced by the given class file. */
public final class PatchDescription implements ClassBytesTransformer {
    private final String slashName;
    private final byte[] classfile;

    public PatchDescription(String slashName, byte[] classfile) {
        this.slashName = slashName;
        this.classfile = classfile;
    }

    @Override
    public byte[] transfrom(String slashName, byte[] original) {
        return isTransforming(slashName) ? classfile : null;
    }

    @Override
    public boolean isTransforming(String slashName) {
        return this.slashName.equals(slashName);
    }
}
