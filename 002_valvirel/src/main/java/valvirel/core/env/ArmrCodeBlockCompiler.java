package valvirel.core.env;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
    private volatile JavaCompiler compiler;
    private volatile String classPath;

    private ArmrCodeBlockCompiler(boolean useSystemCompiler) {
        this.useSystemCompiler = useSystemCompiler;
    }

    public static ArmrCodeBlockCompiler getArmrCodeBlockCompiler(boolean useSystemCompiler) {
        return new ArmrCodeBlockCompiler(useSystemCompiler);
    }

    boolean useSystemCompiler() {
        return useSystemCompiler;
    }

    void setCompiler(JavaCompiler compiler, String classPath) {
        this.compiler = compiler;
        this.classPath = classPath;
    }

    /** Class name -> source in, class name -> class file out; IllegalArgumentException with the diagnostics on errors. */
    public Map<String, byte[]> compile(Map<String, String> sources) {
        JavaCompiler javac = compiler != null ? compiler : ToolProvider.getSystemJavaCompiler();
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
