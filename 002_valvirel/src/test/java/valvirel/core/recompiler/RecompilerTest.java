package valvirel.core.recompiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodNode;

import valvirel.core.exception.UncatchableThrowable;
import valvirel.core.exception.UncatchableThrowablesTrampolineImpl;
import valvirel.core.recompiler.logging.ClassToDisk;
import valvirel.core.utils.ClassNameMatcher;

class RecompilerTest {
    private static final String APP = "valvirel.core.recompiler.app.HookedApp";

    private static Rewriting rewriting(ClassToDisk classToDisk, MethodConsumerFactory... factories) {
        return new Rewriting("valvirel.core.recompiler.app.", classToDisk, factories);
    }

    @Test
    void stringBuilderAndConcatenationCallsReachTheirImplsAndClassesAreDumped() throws Exception {
        File dir = Files.createTempDirectory("logcompilation").toFile();
        HookRegistry registry = Recording.registry();
        Rewriting app = rewriting(ClassToDisk.configure(new String[] { "dir=" + dir }),
                new StringConcatFactoryJdk9PlusConsumerFactory(), new InvokeHookConsumerFactory(registry));
        Recording.take();

        assertEquals("[bc0bc1]", app.call(APP, "strings", " Abc "));
        assertTrue(Recording.take().containsAll(java.util.Arrays.asList("trim", "substring", "toLowerCase",
                "append_String", "append_int", "toString", "makeConcatWithConstants")));
        assertTrue(new File(dir, "valvirel_core_recompiler_app_HookedApp.class").isFile());
    }

    @Test
    void withoutImplTheTrampolinesDoWhatTheJdkDoes() throws Exception {
        Class<?> buffers = new Rewriting("valvirel.core.trampolines.", null)
                .loadClass("valvirel.core.trampolines.FastStringBufferTrampoline");
        StringBuffer sb = new StringBuffer("ab");
        buffers.getMethod("append_CharSequence", StringBuffer.class, CharSequence.class, int.class, int.class)
                .invoke(null, sb, new StringBuilder("xyz"), 1, 3);
        buffers.getMethod("insert_Object", StringBuffer.class, int.class, Object.class).invoke(null, sb, 0, null);
        char[] chars = new char[3];
        buffers.getMethod("getChars", StringBuffer.class, int.class, int.class, char[].class, int.class)
                .invoke(null, sb, 5, 8, chars, 0);
        assertEquals("nullabyz", buffers.getMethod("toString", StringBuffer.class).invoke(null, sb));
        assertEquals("byz", new String(chars));
    }

    @Test
    void invalidatedFramesAreComputedFromTheClassFilesOfTheLoader() throws Exception {
        MethodConsumerFactory invalidating = new MethodConsumerFactory() {
            @Override
            public boolean shouldProcess(ClassFileInfo classFile) {
                return true;
            }

            @Override
            public boolean process(RecompilerClassVisitor clazz, MethodNode method) {
                method.instructions.insert(new InsnNode(Opcodes.NOP));
                clazz.invalidateFrames();
                return true;
            }
        };
        Rewriting app = rewriting(ClassToDisk.configure(new String[0]), invalidating);
        assertEquals("square", app.call("valvirel.core.recompiler.app.Shapes", "pick", true));
        assertEquals("circle", app.call("valvirel.core.recompiler.app.Shapes", "pick", false));
        assertTrue(app.rewritten.contains("valvirel.core.recompiler.app.Shapes"));
    }

    @Test
    void bodyHooksFilterEveryReturn() throws Exception {
        HookRegistry registry = new HookRegistry(null, null);
        registry.addLegacyTrampolineHooks(new TestBodyTrampoline());
        Rewriting app = rewriting(ClassToDisk.configure(new String[0]),
                new MethodHookConsumerFactory(registry, ClassNameMatcher.fromSlashOrDotNames("weblogic/Zombie")));
        assertEquals("one+hooked", app.call(APP, "bodyHooked", true));
        assertEquals("two+hooked", app.call(APP, "bodyHooked", false));
    }

    @Test
    void callHooksReachCallsThroughASubclassButNotThroughAnOverride() throws Exception {
        HookRegistry registry = new HookRegistry(null, null);
        registry.addLegacyTrampolineHooks(new TestCallTrampoline());
        Rewriting app = rewriting(ClassToDisk.configure(new String[0]), new InvokeHookConsumerFactory(registry));
        assertEquals("hooked own", app.call(APP, "greetings"));
    }

    @Test
    void uncatchableThrowablePassesThroughCatchBlocks() throws Exception {
        new UncatchableThrowablesTrampolineImpl();
        Rewriting app = rewriting(ClassToDisk.configure(new String[0]), new UncatchableThrowableConsumerFactory());
        Runnable blocked = () -> {
            throw new UncatchableThrowable(null, "blocked");
        };
        Runnable failing = () -> {
            throw new IllegalStateException("failed");
        };
        InvocationTargetException thrown =
                assertThrows(InvocationTargetException.class, () -> app.call(APP, "uncatchable", blocked));
        assertTrue(thrown.getCause() instanceof UncatchableThrowable);
        assertEquals("caught failed", app.call(APP, "uncatchable", failing));
    }
}
