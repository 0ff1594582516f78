package valvirel.core.armr.patch;

import valvirel.core.trampolines.PatchTrampoline;

public final class PatchTrampolineImpl extends PatchTrampoline {
    @Override
    protected void executeImpl(int patchId, Class<?> patchedClass, Object self, Object[] args) {
        PatchBackend.Patch patch = PatchBackend.findPatch(patchId);
        if (patch != null) {
            CodeBlockTrampoline.run(patch, patchedClass, self, args);
        }
    }
}
