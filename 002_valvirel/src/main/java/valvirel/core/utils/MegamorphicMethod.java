package valvirel.core.utils;

import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A method called on receivers of many classes: when its owner is not visible from the bootstrap loader
 * (servlet, JDBC, vendor APIs) it is resolved through each receiver's class loader; Method.invoke then
 * dispatches virtually. Exceptions of the called method are rethrown unchanged.
 */
public class MegamorphicMethod<V> extends MethodAccess<V>
{
    private final ConcurrentHashMap<Class<?>, Method> byReceiverClass = new ConcurrentHashMap<>();

    public MegamorphicMethod(String symbol)
    {
        super(symbol);
    }

    @Override
    V invokeExact(Method exactMethod, Object target, Object[] params)
    {
        if (target != null && (exactMethod == null || !exactMethod.getDeclaringClass().isInstance(target)))
        {
            exactMethod = byReceiverClass.get(target.getClass());
            if (exactMethod == null && (exactMethod = getMethod(target.getClass().getClassLoader(), symbol)) != null)
            {
                byReceiverClass.put(target.getClass(), exactMethod);
            }
        }
        return super.invokeExact(exactMethod, target, params);
    }
}
