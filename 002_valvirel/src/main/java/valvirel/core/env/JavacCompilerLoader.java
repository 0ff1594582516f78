package valvirel.core.env;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Chooses the compiler of ARMR code blocks: one bundled in core.jar (javax.tools service), else the JDK's
 * (UseSystemCompiler=true forces it). Code blocks compile against core.jar (renlera.java.*).
 */
public final class JavacCompilerLoader {
    private static final String CORE_JAR = "core.jar";
    private static final String JAVAC_HOST = ArmrCodeBlockCompiler.InMemoryJavac.class.getName();

    private JavacCompilerLoader() {
    }

    public static void loadJavaCompiler(String obnonexHome, Instrumentation inst, ArmrCodeBlockCompiler compiler)
            throws ReflectiveOperationException {
        compiler.setCompiler(javacHost(), new File(obnonexHome, CORE_JAR).getPath());
    }

    private static Class<?> javacHost() throws ClassNotFoundException {
        ClassLoader own = JavacCompilerLoader.class.getClassLoader();
        try {
            Class.forName("javax.tools.JavaCompiler", false, own);
            return Class.forName(JAVAC_HOST, true, own);
        } catch (ClassNotFoundException notVisible) {
            // the core's loader delegates to the boot loader, which does not see java.compiler: load the host from
            // the core's own jar under the platform loader
            URL core = JavacCompilerLoader.class.getProtectionDomain().getCodeSource().getLocation();
            return Class.forName(JAVAC_HOST, true, new URLClassLoader(new URL[] {core}, ClassLoader.getPlatformClassLoader()));
        }
    }
}
