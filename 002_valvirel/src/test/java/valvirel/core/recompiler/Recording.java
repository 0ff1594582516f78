package valvirel.core.recompiler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.StringConcatFactory;
import java.util.ArrayList;
import java.util.List;

import valvirel.core.trampolines.StringConcatFactoryTrampoline;

/** The hooks the recording test impls reached; the impls are registered once (the first impl of a base stays). */
public final class Recording extends StringConcatFactoryTrampoline {
    private static final List<String> HITS = new ArrayList<String>();
    static final Recording CONCAT = new Recording();

    static synchronized <T> T hit(String hook, T result) {
        HITS.add(hook);
        return result;
    }

    static synchronized void hit(String hook) {
        HITS.add(hook);
    }

    public static synchronized List<String> take() {
        List<String> hits = new ArrayList<String>(HITS);
        HITS.clear();
        return hits;
    }

    /** A registry knowing the recording String, StringBuilder and concatenation impls. */
    public static HookRegistry registry() {
        HookRegistry registry = new HookRegistry(null, null);
        registry.addLegacyTrampolineHooks(RecordingStringTrampoline.INSTANCE);
        registry.addLegacyTrampolineHooks(RecordingStringBuilderTrampoline.INSTANCE);
        registry.addLegacyTrampolineHooks(CONCAT);
        return registry;
    }

    @Override
    protected CallSite makeConcatWithConstantsImpl(MethodHandles.Lookup lookup, String name, MethodType type,
            String recipe, Object[] constants) throws java.lang.invoke.StringConcatException {
        return hit("makeConcatWithConstants", StringConcatFactory.makeConcatWithConstants(lookup, name, type, recipe, constants));
    }

    @Override
    protected CallSite makeConcatImpl(MethodHandles.Lookup lookup, String name, MethodType type)
            throws java.lang.invoke.StringConcatException {
        return hit("makeConcat", StringConcatFactory.makeConcat(lookup, name, type));
    }

    @Override
    protected String concatWithConstantsImpl(MethodHandle real, String recipe, Object[] constants, MethodType type,
            Object[] args) throws Throwable {
        return (String) real.invokeExact(args);
    }

    @Override
    protected String concatImpl(MethodHandle real, MethodType type, Object[] args) throws Throwable {
        return (String) real.invokeExact(args);
    }
}
