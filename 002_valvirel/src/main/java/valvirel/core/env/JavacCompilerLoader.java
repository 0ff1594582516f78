package valvirel.core.env;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.util.Iterator;
import java.util.ServiceLoader;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/**
 * Chooses the compiler of ARMR code blocks: one bundled in core.jar (javax.tools service), else the JDK's
 * (UseSystemCompiler=true forces it). Code blocks compile against core.jar (renlera.java.*).
 */
public final class JavacCompilerLoader {
    private static final String CORE_JAR = "core.jar";

    private JavacCompilerLoader() {
    }

    public static void loadJavaCompiler(String obnonexHome, Instrumentation inst, ArmrCodeBlockCompiler compiler) {
        JavaCompiler javac = null;
        if (!compiler.useSystemCompiler()) {
            Iterator<JavaCompiler> bundled =
                    ServiceLoader.load(JavaCompiler.class, JavacCompilerLoader.class.getClassLoader()).iterator();
            javac = bundled.hasNext() ? bundled.next() : null;
        }
        if (javac == null) {
            javac = ToolProvider.getSystemJavaCompiler();
        }
        compiler.setCompiler(javac, new File(obnonexHome, CORE_JAR).getPath());
    }
}
