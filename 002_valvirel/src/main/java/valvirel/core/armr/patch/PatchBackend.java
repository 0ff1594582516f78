package valvirel.core.armr.patch;

import renlera.api.patch.ArmrPatch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

import valvirel.core.env.ArmrCodeBlockCompiler;
import valvirel.core.env.BootCheck;
import valvirel.core.env.JREInfo;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.recompiler.ClassInformationService;
import valvirel.core.recompiler.Recompiler;
import valvirel.core.utils.FieldAccess;

/**
 * patch(...) rules: each code block is compiled into a class of its own; PatchRuleConsumerFactory makes the patched
 * method run it (PatchTrampoline -> PatchTrampolineImpl -> CodeBlockTrampoline). A code block is the body of
 * void accept(Object self, Object[] args): self is null in static methods, args holds the boxed arguments.
 */
public final class PatchBackend {
    private static final String CODE_BLOCK_PACKAGE = "renlera.patch.";
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private static final FieldAccess<ClassInformationService> LOADED_CLASSES = new FieldAccess<>(
            BuiltInSelfTest.ARMR_PATCH, Recompiler.class.getClassLoader(),
            "valvirel/core/recompiler/Recompiler.classInformationService");

    private static volatile List<Patch> activePatches = Collections.emptyList();

    private PatchBackend() {
    }

    public static boolean applyRules(Collection<ArmrPatch> rules, ArmrRuleEventService ruleEventService,
            Recompiler recompiler, JREInfo jreInfo, BootCheck bootCheck, ClassLoader obnonexSafezoneLoader,
            ArmrCodeBlockCompiler armrCodeBlockCompiler, CodeBlockLogger codeBlockLogger) {
        List<Patch> patches = new ArrayList<>();
        for (ArmrPatch rule : rules) {
            try {
                Patch patch = new Patch(rule, NEXT_ID.incrementAndGet());
                patch.codeBlock = compile(patch, obnonexSafezoneLoader, armrCodeBlockCompiler, codeBlockLogger);
                patches.add(patch);
                ruleEventService.processRuleLink(rule);
            } catch (Exception | LinkageError failed) {
                ruleEventService.processRuleLinkError(rule, "patch cannot be applied: " + failed.getMessage());
            }
        }
        Set<String> changedClasses = new HashSet<>();
        for (Patch patch : activePatches) {
            changedClasses.add(patch.owner);
        }
        for (Patch patch : patches) {
            changedClasses.add(patch.owner);
        }
        activePatches = patches;
        // before the boot ends the recompiler reloads every class anyway
        if (!changedClasses.isEmpty() && bootCheck.isBooted()) {
            reload(recompiler, changedClasses);
        }
        return !patches.isEmpty();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static BiConsumer<Object, Object[]> compile(Patch patch, ClassLoader parent, ArmrCodeBlockCompiler compiler,
            CodeBlockLogger logger) throws ReflectiveOperationException {
        String className = CODE_BLOCK_PACKAGE + "Patch" + patch.id;
        String source = "package renlera.patch;\nimport renlera.java.*;\n"
                + "public final class Patch" + patch.id + " implements java.util.function.BiConsumer<Object, Object[]> {\n"
                + "public void accept(Object self, Object[] args) {\n" + patch.rule.getCode() + "\n}\n}\n";
        final Map<String, byte[]> classes = compiler.compile(Collections.singletonMap(className, source));
        logger.compiled(patch.name, source);
        ClassLoader loader = new ClassLoader(parent) {
            @Override
            protected Class<?> findClass(String name) throws ClassNotFoundException {
                byte[] bytes = classes.get(name);
                if (bytes == null) {
                    throw new ClassNotFoundException(name);
                }
                return defineClass(name, bytes, 0, bytes.length);
            }
        };
        return (BiConsumer) loader.loadClass(className).getConstructor().newInstance();
    }

    private static void reload(Recompiler recompiler, Set<String> slashNames) {
        Set<Class> classes = new HashSet<>();
        try {
            for (Class<?> loaded : LOADED_CLASSES.getObject(recompiler).getAllLoadedClasses()) {
                if (slashNames.contains(loaded.getName().replace('.', '/'))) {
                    classes.add(loaded);
                }
            }
        } catch (IllegalAccessException unreachable) {
            BuiltInSelfTest.ARMR_PATCH.failIfEnabled(unreachable);
        }
        recompiler.reloadAll(classes);
    }

    static List<Patch> patchesOf(String slashName) {
        List<Patch> found = new ArrayList<>();
        for (Patch patch : activePatches) {
            if (patch.owner.equals(slashName)) {
                found.add(patch);
            }
        }
        return found;
    }

    static Patch findPatch(int id) {
        for (Patch patch : activePatches) {
            if (patch.id == id) {
                return patch;
            }
        }
        return null;
    }

    /** One patch rule: function("pkg.Class.method(descriptor)") split up, its location and its compiled code block. */
    static final class Patch {
        final ArmrPatch rule;
        final int id;
        final String name;
        final String owner;
        final String method;
        final String desc;
        final String location;
        final int line;
        BiConsumer<Object, Object[]> codeBlock;

        Patch(ArmrPatch rule, int id) {
            String function = rule.getFunction().toString();
            int paren = function.indexOf('(');
            int dot = function.lastIndexOf('.', paren);
            if (paren < 0 || dot < 0) {
                throw new IllegalArgumentException("function must be pkg.Class.method(descriptor): " + function);
            }
            this.rule = rule;
            this.id = id;
            this.name = rule.getRuleName().toString();
            this.owner = function.substring(0, dot).replace('.', '/');
            this.method = function.substring(dot + 1, paren);
            this.desc = function.substring(paren);
            this.location = rule.getLocation().toString();
            this.line = rule.getLine() == null ? 0 : Integer.parseInt(rule.getLine().toString());
        }
    }
}
