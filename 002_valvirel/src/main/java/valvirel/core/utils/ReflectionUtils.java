package valvirel.core.utils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public final class ReflectionUtils
{
    public static final Object[] EMPTY_ARGS = new Object[0];

    private static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    private ReflectionUtils()
    {
    }

    // the exception thrown by the invoked method; errors are rethrown as they are
    public static Exception deInvoke(InvocationTargetException wrapped)
    {
        Throwable cause = wrapped.getCause();
        if (cause instanceof Exception)
        {
            return (Exception) cause;
        }
        throw UnsafeUtils.throwException(cause == null ? wrapped : cause);
    }

    // value of each static String constant of the class carrying the annotation -> the annotation
    public static <A extends Annotation> Map<String, A> getAnnotatedConstantFields(Class<A> annotationClass, Class<?> clazz)
    {
        Map<String, A> result = new HashMap<String, A>();
        for (Field field : clazz.getDeclaredFields())
        {
            A annotation = field.getAnnotation(annotationClass);
            if (annotation != null && Modifier.isStatic(field.getModifiers()) && field.getType() == String.class)
            {
                try
                {
                    field.setAccessible(true);
                    result.put((String) field.get(null), annotation);
                }
                catch (IllegalAccessException failed)
                {
                    throw UnsafeUtils.throwException(failed);
                }
            }
        }
        return result;
    }

    // depth 0 is the class of the method calling getCallerClass, 1 its caller, and so on; null past the stack
    public static Class<?> getCallerClass(final int depth)
    {
        return WALKER.walk(frames -> frames.skip(depth + 1L).findFirst().map(StackWalker.StackFrame::getDeclaringClass).orElse(null));
    }
}
