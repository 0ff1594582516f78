package valvirel.core.recompiler;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import valvirel.core.recompiler.logging.ClassToDisk;

/**
 * Test support: loads the classes under a package prefix child-first, run through the recompiler with the given
 * factories (without factories: fresh copies, e.g. trampolines with no impl registered).
 */
public final class Rewriting extends ClassLoader {
    private static final Recompiler RECOMPILER = new Recompiler(new DefaultClassInformationService(null)) {
        @Override
        public void reloadAll(Set<Class> classes) {
        }

        @Override
        protected ClassWriterVisitor makeClassWriter(RecompilerClassVisitor clazz) {
            return new ClassWriterVisitor(clazz, 49150);
        }
    };

    private final String prefix;
    private final ClassToDisk classToDisk;
    private final MethodConsumerFactory[] factories;
    public final Set<String> rewritten = new HashSet<String>();

    public Rewriting(String prefix, ClassToDisk classToDisk, MethodConsumerFactory... factories) {
        super(Rewriting.class.getClassLoader());
        this.prefix = prefix;
        this.classToDisk = classToDisk;
        this.factories = factories;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!name.startsWith(prefix)) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                byte[] bytes = factories.length == 0 ? read(name) : rewrite(name, read(name));
                loaded = defineClass(name, bytes, 0, bytes.length);
            }
            return loaded;
        }
    }

    private byte[] rewrite(String name, byte[] bytes) {
        RecompiledClass recompiled = new RecompiledClass(false, RECOMPILER, this, null, name, new ClassFileInfo(bytes),
                ClassVersionVerifier.make(true), classToDisk, factories, ClassHeaderVerifier.make(new String[0]), false,
                false);
        recompiled.run();
        if (!recompiled.isCodeModified()) {
            return bytes;
        }
        rewritten.add(name);
        return recompiled.getRecompiledClassFile();
    }

    public static byte[] read(String name) throws ClassNotFoundException {
        try (InputStream in = Rewriting.class.getClassLoader().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in.readAllBytes();
        } catch (IOException | NullPointerException missing) {
            throw new ClassNotFoundException(name, missing);
        }
    }

    public Object call(String className, String method, Object... args) throws Exception {
        for (java.lang.reflect.Method m : loadClass(className).getMethods()) {
            if (m.getName().equals(method)) {
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(method);
    }
}
