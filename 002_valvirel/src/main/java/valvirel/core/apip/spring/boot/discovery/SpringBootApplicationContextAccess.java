package valvirel.core.apip.spring.boot.discovery;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import valvirel.core.apip.integration.DiscoveryController;

/**
 * The Spring MVC endpoints (handler method mappings) of the running Spring application contexts, found by reflection:
 * contexts are reached from the shutdown hooks registered at start (Spring Boot: SpringApplication.shutdownHook;
 * plain context: the hook's enclosing context) or from SpringApplication on the system class path.
 */
public final class SpringBootApplicationContextAccess {
    private static final List<Thread> SHUTDOWN_HOOKS = new CopyOnWriteArrayList<>();

    public static final DiscoveryController.EndpointProvider PROVIDER = SpringBootApplicationContextAccess::discoverEndpoints;

    private SpringBootApplicationContextAccess() {
    }

    static void applicationStarted(Thread shutdownHook) {
        SHUTDOWN_HOOKS.add(shutdownHook);
    }

    // null while no context is running
    static Collection<Map<String, String>> discoverEndpoints() throws Exception {
        List<Map<String, String>> endpoints = null;
        for (Object context : findContexts()) {
            if (Boolean.TRUE.equals(call(context, "isRunning"))) {
                endpoints = endpoints == null ? new ArrayList<>() : endpoints;
                addEndpoints(context, endpoints);
            }
        }
        return endpoints;
    }

    private static Set<Object> findContexts() throws Exception {
        Set<Object> contexts = new LinkedHashSet<>();
        Set<ClassLoader> loaders = new LinkedHashSet<>();
        loaders.add(ClassLoader.getSystemClassLoader());
        for (Thread hook : SHUTDOWN_HOOKS) {
            Object enclosing = field(hook.getClass(), "this$0", hook);
            if (enclosing != null) {
                contexts.add(enclosing);
            }
            if (hook.getContextClassLoader() != null) {
                loaders.add(hook.getContextClassLoader());
            }
        }
        for (ClassLoader loader : loaders) {
            try {
                Class<?> application = Class.forName("org.springframework.boot.SpringApplication", false, loader);
                Object shutdownHook = field(application, "shutdownHook", null);
                Object registered = shutdownHook == null ? null : field(shutdownHook.getClass(), "contexts", shutdownHook);
                if (registered != null) {
                    contexts.addAll((Collection<?>) registered);
                }
            } catch (ClassNotFoundException e) {
                // no Spring Boot in this loader
            }
        }
        return contexts;
    }

    @SuppressWarnings("unchecked")
    private static void addEndpoints(Object context, List<Map<String, String>> endpoints) throws Exception {
        Class<?> mappingType = Class.forName("org.springframework.web.servlet.handler.AbstractHandlerMethodMapping",
                false, context.getClass().getClassLoader());
        Method getBeansOfType = context.getClass().getMethod("getBeansOfType", Class.class);
        for (Object mapping : ((Map<String, Object>) getBeansOfType.invoke(context, mappingType)).values()) {
            for (Map.Entry<Object, Object> handler : ((Map<Object, Object>) call(mapping, "getHandlerMethods")).entrySet()) {
                Object info = handler.getKey();
                Collection<Object> methods = (Collection<Object>) call(call(info, "getMethodsCondition"), "getMethods");
                for (Object path : patterns(info)) {
                    for (Object method : methods.isEmpty() ? List.of((Object) "*") : methods) {
                        Map<String, String> endpoint = new LinkedHashMap<>();
                        endpoint.put("method", method.toString());
                        endpoint.put("path", path.toString());
                        endpoint.put("handler", handler.getValue().toString());
                        endpoints.add(endpoint);
                    }
                }
            }
        }
    }

    // Spring 5.3+: getPatternValues(); before: getPatternsCondition().getPatterns()
    @SuppressWarnings("unchecked")
    private static Collection<Object> patterns(Object info) throws Exception {
        try {
            return (Collection<Object>) call(info, "getPatternValues");
        } catch (NoSuchMethodException e) {
            return (Collection<Object>) call(call(info, "getPatternsCondition"), "getPatterns");
        }
    }

    private static Object call(Object target, String name) throws Exception {
        Method method = target.getClass().getMethod(name);
        method.setAccessible(true);
        return method.invoke(target);
    }

    private static Object field(Class<?> type, String name, Object target) throws Exception {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        return null;
    }
}
