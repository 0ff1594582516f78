package valvirel.core.patch.cg;

import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import valvirel.core.patch.cg.patchfile.PatchDescription;

/** Rapid (class file) patches: installs the patch transformer and swaps its patch set, redefining affected classes. */
public final class CoarseGrainedPatchService {
    private final ClassPatchTransformer transformer;

    private CoarseGrainedPatchService(ClassPatchTransformer transformer) {
        this.transformer = transformer;
    }

    public static CoarseGrainedPatchService createAndInstall(Instrumentation inst, CombinedPatchSensor sensor,
            Collection<PatchDescription> patches) {
        return new CoarseGrainedPatchService(ClassPatchTransformer.createAndInstall(combine(patches), inst, sensor));
    }

    public void setPatches(Collection<PatchDescription> patches) {
        transformer.setNewTransformer(combine(patches));
    }

    // the patches in order, each applied to the result of the previous ones
    private static ClassBytesTransformer combine(Collection<PatchDescription> patches) {
        final List<PatchDescription> all = new ArrayList<PatchDescription>(patches);
        return new ClassBytesTransformer() {
            @Override
            public byte[] transfrom(String slashName, byte[] classfile) {
                byte[] result = null;
                for (PatchDescription patch : all) {
                    if (patch.isTransforming(slashName)) {
                        byte[] patched = patch.transfrom(slashName, result == null ? classfile : result);
                        result = patched == null ? result : patched;
                    }
                }
                return result;
            }

            @Override
            public boolean isTransforming(String slashName) {
                for (PatchDescription patch : all) {
                    if (patch.isTransforming(slashName)) {
                        return true;
                    }
                }
                return false;
            }
        };
    }
}
