package valvirel.core.proxies;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Generates "&lt;proxy class&gt;$ProxyN extends superType implements ObjectProxyImpl, interfaces": a field holds the
 * ObjectProxy, and each super type method an @ObjectProxyMethod stands for is overridden to call it.
 */
final class ObjectProxyGenerator {
    private static final String PROXY_FIELD = "proxy";
    private static final AtomicInteger COUNT = new AtomicInteger();

    private final String proxyName;
    private final byte[] proxyCode;

    ObjectProxyGenerator(ClassLoader loader, Class superType, Class[] interfaces, ObjectProxy proxy) {
        Class<?> proxyClass = proxy.getClass();
        proxyName = proxyClass.getName() + "$Proxy" + COUNT.incrementAndGet();
        String proxyType = Type.getInternalName(proxyClass);
        List<String> faces = new ArrayList<String>();
        faces.add(Type.getInternalName(ObjectProxyImpl.class));
        List<Method> overridable = new ArrayList<Method>();
        addOverridable(superType, overridable);
        for (Class face : interfaces == null ? new Class[0] : interfaces) {
            faces.add(Type.getInternalName(face));
            addOverridable(face, overridable);
        }
        String superName = Type.getInternalName(superType);
        if (superType.isInterface()) {
            faces.add(superName);
            superName = "java/lang/Object";
        }
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        writer.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC | Opcodes.ACC_SUPER | Opcodes.ACC_SYNTHETIC,
                proxyName.replace('.', '/'), null, superName, faces.toArray(new String[0]));
        writer.visitField(Opcodes.ACC_PRIVATE, PROXY_FIELD, Type.getDescriptor(proxyClass), null, null).visitEnd();
        List<Method> targets = new ArrayList<Method>();
        for (Class<?> c = proxyClass; c != ObjectProxy.class; c = c.getSuperclass()) {
            for (Method target : c.getDeclaredMethods()) {
                if (target.isAnnotationPresent(ObjectProxyMethod.class)) {
                    targets.add(target);
                }
            }
        }
        Set<String> done = new HashSet<String>();
        for (boolean exact : new boolean[] { true, false }) { // same parameter types first, e.g. read(char[]) before read(Object)
            for (Method target : targets) {
                List<String> symbols = Arrays.asList(target.getAnnotation(ObjectProxyMethod.class).value());
                for (Method overridden : overridable) {
                    String symbol = overridden.getName() + Type.getMethodDescriptor(overridden);
                    if ((symbols.isEmpty() ? overridden.getName().equals(target.getName()) : symbols.contains(symbol))
                            && accepts(target, overridden, exact) && done.add(symbol)
                            && !Modifier.isFinal(overridden.getModifiers())) {
                        writeForwarder(writer, proxyType, target, overridden);
                    }
                }
            }
        }
        writer.visitEnd();
        proxyCode = writer.toByteArray();
    }

    private static void addOverridable(Class<?> type, List<Method> overridable) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                int access = m.getModifiers();
                if ((Modifier.isPublic(access) || Modifier.isProtected(access)) && !Modifier.isStatic(access)
                        && !m.isSynthetic()) {
                    overridable.add(m); // a final one too: it hides its ancestors' declarations
                }
            }
            for (Class<?> face : c.getInterfaces()) {
                addOverridable(face, overridable);
            }
        }
    }

    /** The proxy method takes the overridden method's arguments and its result fits (after a cast) the return type. */
    private static boolean accepts(Method target, Method overridden, boolean exact) {
        Class<?>[] params = target.getParameterTypes();
        Class<?>[] superParams = overridden.getParameterTypes();
        if (params.length != superParams.length
                || (target.getReturnType() == void.class) != (overridden.getReturnType() == void.class)
                || target.getReturnType().isPrimitive() != overridden.getReturnType().isPrimitive()
                || target.getReturnType().isPrimitive() && target.getReturnType() != overridden.getReturnType()) {
            return false;
        }
        for (int i = 0; i < params.length; i++) {
            if (exact ? params[i] != superParams[i] : !params[i].isAssignableFrom(superParams[i])) {
                return false;
            }
        }
        return true;
    }

    private void writeForwarder(ClassWriter writer, String proxyType, Method target, Method overridden) {
        Type type = Type.getType(overridden);
        Class<?>[] exceptions = overridden.getExceptionTypes();
        String[] exceptionNames = new String[exceptions.length];
        for (int i = 0; i < exceptions.length; i++) {
            exceptionNames[i] = Type.getInternalName(exceptions[i]);
        }
        MethodVisitor code = writer.visitMethod(Opcodes.ACC_PUBLIC, overridden.getName(), type.getDescriptor(), null,
                exceptionNames);
        code.visitCode();
        code.visitVarInsn(Opcodes.ALOAD, 0);
        code.visitFieldInsn(Opcodes.GETFIELD, proxyName.replace('.', '/'), PROXY_FIELD, "L" + proxyType + ";");
        int local = 1;
        for (Type arg : type.getArgumentTypes()) {
            code.visitVarInsn(arg.getOpcode(Opcodes.ILOAD), local);
            local += arg.getSize();
        }
        code.visitMethodInsn(Opcodes.INVOKEVIRTUAL, proxyType, target.getName(), Type.getMethodDescriptor(target), false);
        Type result = type.getReturnType();
        if (result.getSort() >= Type.ARRAY && target.getReturnType() != overridden.getReturnType()) {
            code.visitTypeInsn(Opcodes.CHECKCAST, result.getInternalName());
        }
        code.visitInsn(result.getOpcode(Opcodes.IRETURN));
        code.visitMaxs(0, 0);
        code.visitEnd();
    }

    String getProxyName() {
        return proxyName;
    }

    byte[] getProxyCode() {
        return proxyCode;
    }

    String getProxyField() {
        return PROXY_FIELD;
    }
}
