package valvirel.core.agent.app;

/** A class loader that delegates java.* only (as OSGi bundle loaders do). */
public class IsolatedLoader extends ClassLoader {
    public IsolatedLoader() {
        super(null);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (name.startsWith("java.")) {
            return super.loadClass(name, resolve);
        }
        throw new ClassNotFoundException(name);
    }
}
