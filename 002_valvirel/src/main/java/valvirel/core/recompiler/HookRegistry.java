package valvirel.core.recompiler;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.objectweb.asm.Type;

import valvirel.core.env.JREInfo;
import valvirel.core.env.OSInfo;
import valvirel.core.trampolines.Hook;

/** The JDK and library methods the registered trampolines stand in for, read from the @Hook entries of their bases. */
public final class HookRegistry {
    /** One @Hook entry point: hooked owner.name(desc) -> static trampoline entry. */
    static final class Entry {
        final String owner;
        final String name;
        final String desc;
        final boolean isStatic;
        final Method entry;
        final String entryOwner;
        final String entryDesc;

        Entry(String owner, String name, String desc, boolean isStatic, Method entry) {
            this.owner = owner;
            this.name = name;
            this.desc = desc;
            this.isStatic = isStatic;
            this.entry = entry;
            this.entryOwner = Type.getInternalName(entry.getDeclaringClass());
            this.entryDesc = Type.getMethodDescriptor(entry);
        }
    }

    private final Map<String, Entry> callHooks = new ConcurrentHashMap<String, Entry>();
    private final Map<String, List<Entry>> bodyHooks = new ConcurrentHashMap<String, List<Entry>>();
    private final List<String> callOwners = new CopyOnWriteArrayList<String>();

    public HookRegistry(OSInfo osInfo, JREInfo jreInfo) {
    }

    public void addLegacyTrampolineHooks(Object trampolineImpl) {
        for (Class<?> c = trampolineImpl.getClass(); c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                Hook hook = method.getAnnotation(Hook.class);
                if (hook != null && Modifier.isStatic(method.getModifiers()) && Modifier.isPublic(method.getModifiers())) {
                    add(hook, method);
                }
            }
        }
    }

    public void addTrampolineHooks(Object trampolineImpl) {
        addLegacyTrampolineHooks(trampolineImpl);
    }

    private void add(Hook hook, Method method) {
        String owner = hook.value();
        String name = method.getName();
        name = name.indexOf('_') > 0 ? name.substring(0, name.indexOf('_')) : name;
        Type[] params = Type.getArgumentTypes(method);
        Type result = Type.getReturnType(method);
        boolean isStatic = hook.desc().isEmpty() && (params.length == 0 || !params[0].getDescriptor().equals("L" + owner + ";"));
        if (hook.body()) {
            // body hooks: (this if instance, result) -> result; desc holds the hooked method's return type only
            List<Entry> hooks = bodyHooks.computeIfAbsent(owner, o -> new CopyOnWriteArrayList<Entry>());
            hooks.add(new Entry(owner, name, result.getDescriptor(), isStatic, method));
            return;
        }
        Type[] args = new Type[params.length - (isStatic ? 0 : 1)];
        System.arraycopy(params, isStatic ? 0 : 1, args, 0, args.length);
        String desc = hook.desc().isEmpty() ? Type.getMethodDescriptor(result, args) : hook.desc();
        callHooks.put(owner + '.' + name + desc, new Entry(owner, name, desc, isStatic, method));
        if (!callOwners.contains(owner)) {
            callOwners.add(owner);
        }
    }

    Entry findCallHook(String owner, String name, String desc) {
        return callHooks.get(owner + '.' + name + desc);
    }

    List<Entry> findBodyHooks(String owner) {
        List<Entry> hooks = bodyHooks.get(owner);
        return hooks == null ? new ArrayList<Entry>() : hooks;
    }

    boolean hasCallHooksFor(ClassFileInfo classFile) {
        for (String owner : callOwners) {
            if (classFile.containsUtf8(owner)) {
                return true;
            }
        }
        return false;
    }

    /** The trampoline entry standing in for a reflected method at its call sites, or null. */
    public Method findCallHookEntry(Method method) {
        Entry entry = findCallHook(Type.getInternalName(method.getDeclaringClass()), method.getName(),
                Type.getMethodDescriptor(method));
        return entry == null || entry.isStatic != Modifier.isStatic(method.getModifiers()) ? null : entry.entry;
    }
}
