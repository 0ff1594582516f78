package valvirel.core.recompiler;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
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
    /** name + desc -> a call hook that a subtype of its owner can inherit (static, or on a class that is not final) */
    private final Map<String, Entry> inheritedCalls = new ConcurrentHashMap<String, Entry>();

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
        Entry entry = new Entry(owner, name, desc, isStatic, method);
        callHooks.put(owner + '.' + name + desc, entry);
        if (isStatic || !Modifier.isFinal(method.getParameterTypes()[0].getModifiers())) {
            inheritedCalls.put(name + desc, entry);
        }
        if (!callOwners.contains(owner)) {
            callOwners.add(owner);
        }
    }

    Entry findCallHook(String owner, String name, String desc) {
        return callHooks.get(owner + '.' + name + desc);
    }

    /**
     * The hook a call of owner.name(desc) reaches as the JVM resolves it: the hook of owner, or of the superclass or
     * superinterface the method is inherited from when owner and the types between do not declare it. The types are
     * read from the class files of the calling class's loader, so no class is loaded.
     */
    Entry findCallHook(RecompilerClassVisitor caller, String owner, String name, String desc) {
        Entry hook = findCallHook(owner, name, desc);
        if (hook != null || !inheritedCalls.containsKey(name + desc)) {
            return hook;
        }
        List<String> types = new ArrayList<String>(Arrays.asList(owner));
        for (int i = 0; i < types.size(); i++) {
            hook = findCallHook(types.get(i), name, desc);
            ClassFileInfo classFile = hook != null ? null
                    : caller.getClassInformationService().getBytecodeForClass(caller.getLoader(), types.get(i));
            if (classFile == null || classFile.hasNoName() || declares(classFile, name, desc)) {
                return hook;
            }
            // the superclass before the interfaces: JVM resolution looks in the classes first
            if (classFile.getSuperclass() != null && !types.contains(classFile.getSuperclass())) {
                types.add(i + 1, classFile.getSuperclass());
            }
            for (String type : classFile.getReader().getInterfaces()) {
                if (!types.contains(type)) {
                    types.add(type);
                }
            }
        }
        return null;
    }

    private static boolean declares(ClassFileInfo classFile, final String name, final String desc) {
        final boolean[] declared = new boolean[1];
        classFile.getReader().accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, String method, String methodDesc, String signature,
                    String[] exceptions) {
                declared[0] |= method.equals(name) && methodDesc.equals(desc);
                return null;
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return declared[0];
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
        for (Entry hook : inheritedCalls.values()) {
            if (classFile.containsUtf8(hook.name) && classFile.containsUtf8(hook.desc)) {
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
