package valvirel.core.trampolines;

/**
 * Spring application start: Spring Boot (SpringApplicationShutdownHook) or the application context
 * (SpringContextShutdownHook) registers its shutdown hook while the application starts.
 */
public abstract class SpringBootApplicationStartTrampoline {
    private static SpringBootApplicationStartTrampoline impl;

    protected SpringBootApplicationStartTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    @Hook("java/lang/Runtime")
    public static void addShutdownHook(Runtime runtime, Thread hook) {
        runtime.addShutdownHook(hook);
        SpringBootApplicationStartTrampoline i = impl;
        if (i != null) {
            i.addShutdownHookImpl(hook);
        }
    }

    protected abstract void addShutdownHookImpl(Thread hook);
}
