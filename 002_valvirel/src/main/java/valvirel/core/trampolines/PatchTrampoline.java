package valvirel.core.trampolines;

/** Called by methods patched by ARMR patch rules (PatchRuleConsumerFactory) with the patch and the call's state. */
public abstract class PatchTrampoline {
    private static PatchTrampoline impl;

    protected PatchTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    public static void execute(int patchId, Class<?> patchedClass, Object self, Object[] args) {
        PatchTrampoline i = impl;
        if (i != null) {
            i.executeImpl(patchId, patchedClass, self, args);
        }
    }

    protected abstract void executeImpl(int patchId, Class<?> patchedClass, Object self, Object[] args);
}
