package valvirel.core.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import valvirel.core.agent.app.WideApp;
import valvirel.core.env.ObnonexClassLoaderChecker;
import valvirel.core.exception.UncatchableThrowablesTrampolineImpl;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.ClassInformationService;
import valvirel.core.recompiler.HookRegistry;
import valvirel.core.recompiler.InvokeHookConsumerFactory;
import valvirel.core.recompiler.MethodConsumerFactory;
import valvirel.core.recompiler.MethodHookConsumerFactory;
import valvirel.core.recompiler.Recording;
import valvirel.core.recompiler.Rewriting;
import valvirel.core.recompiler.StringConcatFactoryJdk9PlusConsumerFactory;
import valvirel.core.recompiler.UncatchableThrowableConsumerFactory;
import valvirel.core.recompiler.logging.ClassToDisk;
import valvirel.core.trampolines.LoadClassTrampoline;
import valvirel.core.trampolines.TrampolineInitializer;
import valvirel.core.trampolines.impl.LoadClassTrampolineImpl;
import valvirel.core.utils.ClassNameMatcher;

class AgentConsumerFactoriesTest {
    private static final Class<?> LOAD_CLASS_TRAMPOLINE =
            TrampolineInitializer.initLoadClassTrampoline(new LoadClassTrampolineImpl());

    private static Rewriting rewriting(MethodConsumerFactory... factories) {
        return new Rewriting("valvirel.core.agent.app.", ClassToDisk.configure(new String[0]), factories);
    }

    @Test
    void programUsingTheJdkWidelyRunsUnchangedWhenRewrittenByAllFactories() throws Exception {
        HookRegistry registry = Recording.registry();
        new ReflectTrampolineImpl(registry);
        new UncatchableThrowablesTrampolineImpl();
        Rewriting app = rewriting(new StringConcatFactoryJdk9PlusConsumerFactory(),
                new LoadClassConsumerFactory(LOAD_CLASS_TRAMPOLINE), new LatestUserDefinedLoaderConsumerFactory(),
                new UncatchableThrowableConsumerFactory(),
                new MethodHookConsumerFactory(registry, ClassNameMatcher.fromSlashOrDotNames("none/Zombie")),
                new InvokeHookConsumerFactory(registry), new ReflectConsumerFactory());
        Recording.take();

        assertEquals(WideApp.run(), app.call("valvirel.core.agent.app.WideApp", "run"));
        assertTrue(app.rewritten.contains("valvirel.core.agent.app.WideApp"));
        // reflective String.trim and concat reach the String impl like the direct split and toUpperCase
        assertTrue(Recording.take().containsAll(Arrays.asList("split", "toUpperCase", "trim", "concat", "append_String")));
    }

    @Test
    void latestUserDefinedLoaderNeverAnswersAnAgentLoader() throws Exception {
        ClassLoader agentLoader = AgentConsumerFactoriesTest.class.getClassLoader(); // as core.jar's loader in the agent
        ClassLoader other = new ClassLoader() {
        };
        new LatestUserDefinedLoaderTrampolineImpl(new ClassInformationService() {
            public Class<?>[] getAllLoadedClasses() {
                return new Class<?>[0];
            }

            public ClassFileInfo getBytecodeForClass(Class<?> clazz) {
                return null;
            }

            public ClassFileInfo getBytecodeForClass(ClassLoader loader, String slashName) {
                return null;
            }

            public boolean isVMAnonymousClass(Class<?> clazz) {
                return false;
            }

            public boolean isMagicAccessorClass(Class<?> clazz) {
                return false;
            }
        }, new ObnonexClassLoaderChecker(agentLoader), "system");
        Rewriting app = rewriting(new LatestUserDefinedLoaderConsumerFactory());

        assertSame(app, app.call("valvirel.core.agent.app.LoaderApp", "resolve", agentLoader));
        assertSame(other, app.call("valvirel.core.agent.app.LoaderApp", "resolve", other));
    }

    @Test
    void isolatedClassLoadersResolveTheTrampolines() throws Exception {
        Rewriting app = rewriting(new LoadClassConsumerFactory(LOAD_CLASS_TRAMPOLINE));
        ClassLoader isolated = (ClassLoader) app.loadClass("valvirel.core.agent.app.IsolatedLoader")
                .getConstructor().newInstance();

        assertEquals(LoadClassTrampoline.class, isolated.loadClass(LoadClassTrampoline.class.getName()));
        assertThrows(ClassNotFoundException.class, () -> isolated.loadClass("valvirel.core.agent.Other"));
    }
}
