package valvirel.core.env;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;

import org.junit.jupiter.api.Test;

class IsObnonexClassCheckerTest {

    private static final class ProxyLoader extends ClassLoader implements ValvirelClassLoader {}

    @Test
    void agentClassesAreThoseOfAgentLoadersAndAgentPackages() {
        ClassLoader coreLoader = new URLClassLoader(new URL[0], null);
        IsObnonexClassChecker checker = new IsObnonexClassChecker(new ObnonexClassLoaderChecker(coreLoader));
        ClassLoader appLoader = ClassLoader.getSystemClassLoader();

        assertTrue(checker.isObnonexClass(coreLoader, "org/objectweb/asm/ClassReader")); // ASM inside core.jar
        assertTrue(checker.isObnonexClass(new ProxyLoader(), "java/io/InputStream$Proxy1"));
        assertTrue(checker.isObnonexClass(null, "valvirel/core/trampolines/GetURLsTrampoline")); // core-t.jar
        assertTrue(checker.isObnonexClass(null, "obnonex/ai/CapabilityContainer"));
        assertFalse(checker.isObnonexClass(String.class));
        assertFalse(checker.isObnonexClass(appLoader, "org/objectweb/asm/ClassReader")); // the application's ASM
        assertFalse(checker.isObnonexClass(appLoader, "com/example/valvirel/core/Main"));
    }
}
