package valvirel.core.env;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

/** Compiles the Java code blocks of ARMR patch rules in memory (javax.tools compiler, see JavacCompilerLoader). */
public final class ArmrCodeBlockCompiler {
    private final boolean useSystemCompiler;
    private volatile Method compileMethod;
    private volatile String classPath;

    private ArmrCodeBlockCompiler(boolean useSystemCompiler) {
        this.useSystemCompiler = useSystemCompiler;
    }

    public static ArmrCodeBlockCompiler getArmrCodeBlockCompiler(boolean useSystemCompiler) {
        return new ArmrCodeBlockCompiler(useSystemCompiler);
    }

    /** @param javacHost InMemoryJavac as loaded where javax.tools is visible (see JavacCompilerLoader) */
    void setCompiler(Class<?> javacHost, String classPath) throws NoSuchMethodException {
        this.compileMethod = javacHost.getMethod("compile", Map.class, String.class, boolean.class);
        this.classPath = classPath;
    }

    /** Class name -> source in, class name -> class file out; IllegalArgumentException with the diagnostics on errors. */
    @SuppressWarnings("unchecked")
    public Map<String, byte[]> compile(Map<String, String> sources) {
        if (compileMethod == null) {
            throw new IllegalStateException("No Java compiler available for ARMR code blocks");
        }
        try {
            return (Map<String, byte[]>) compileMethod.invoke(null, sources, classPath, useSystemCompiler);
        } catch (InvocationTargetException failed) {
            throw failed.getCause() instanceof RuntimeException ? (RuntimeException) failed.getCause()
                    : new IllegalStateException(failed.getCause());
        } catch (IllegalAccessException notPublic) {
            throw new IllegalStateException(notPublic);
        }
    }

    /** The javax.tools part; the core's own loader does not see java.compiler on Java 9+, so it may live in another. */
    public static final class InMemoryJavac {
        private InMemoryJavac() {
        }

        public static Map<String, byte[]> compile(Map<String, String> sources, String classPath, boolean useSystemCompiler) {
            JavaCompiler javac = null;
            if (!useSystemCompiler) { // one bundled with the core (javax.tools service), else the JDK's
                Iterator<JavaCompiler> bundled = ServiceLoader.load(JavaCompiler.class, InMemoryJavac.class.getClassLoader()).iterator();
                javac = bundled.hasNext() ? bundled.next() : null;
            }
            if (javac == null) {
                javac = ToolProvider.getSystemJavaCompiler();
            }
            if (javac == null) {
                throw new IllegalStateException("No Java compiler available for ARMR code blocks");
            }
            List<JavaFileObject> units = new ArrayList<JavaFileObject>();
            for (Map.Entry<String, String> source : sources.entrySet()) {
                final String code = source.getValue();
                units.add(new SimpleJavaFileObject(URI.create("string:///" + source.getKey().replace('.', '/') + ".java"),
                        JavaFileObject.Kind.SOURCE) {
                    @Override
                    public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                        return code;
                    }
                });
            }
            final Map<String, ByteArrayOutputStream> classes = new HashMap<String, ByteArrayOutputStream>();
            JavaFileManager files = new ForwardingJavaFileManager<JavaFileManager>(
                    javac.getStandardFileManager(null, null, null)) {
                @Override
                public JavaFileObject getJavaFileForOutput(Location location, final String className, JavaFileObject.Kind kind,
                        FileObject sibling) {
                    return new SimpleJavaFileObject(URI.create("bytes:///" + className.replace('.', '/') + ".class"), kind) {
                        @Override
                        public OutputStream openOutputStream() {
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            classes.put(className, out);
                            return out;
                        }
                    };
                }
            };
            StringWriter diagnostics = new StringWriter();
            List<String> options = classPath == null ? null : Arrays.asList("-classpath", classPath);
            if (!javac.getTask(diagnostics, files, null, options, null, units).call()) {
                throw new IllegalArgumentException(diagnostics.toString());
            }
            Map<String, byte[]> result = new HashMap<String, byte[]>();
            for (Map.Entry<String, ByteArrayOutputStream> compiled : classes.entrySet()) {
                result.put(compiled.getKey(), compiled.getValue().toByteArray());
            }
            return result;
        }
    }
}
