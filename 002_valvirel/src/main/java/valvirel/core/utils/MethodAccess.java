package valvirel.core.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import org.objectweb.asm.Type;

import valvirel.core.logging.BuiltInSelfTest;

/**
 * Resolves one declared method, named by a symbol carrying class, method name and ASM method
 * descriptor, on first use, then invokes it reflectively. The typed and "invokeOr" helpers build
 * on invoke.
 */
@SuppressWarnings("unchecked")
public class MethodAccess<V> extends TypeAccess
{
	protected boolean initialized;
	protected Method method;
	
	
	MethodAccess(ClassLoader loader, String symbol)
	{
		this(BuiltInSelfTest.REFLECTION, loader, symbol);
	}

	public MethodAccess(String symbol)
	{
		super(BuiltInSelfTest.REFLECTION, symbol);
		
		// The descriptor is checked at construction, so a malformed symbol is reported before
		// first use.
		DescriptorVerifier.testMethodDescriptor(BuiltInSelfTest.REFLECTION, symbol);
	}

	public MethodAccess(BuiltInSelfTest bist, ClassLoader loader, String symbol)
	{
		super(bist, loader, symbol);
		
		DescriptorVerifier.testMethodDescriptor(bist, symbol);
	}

	public MethodAccess(BuiltInSelfTest bist, String symbol)
	{
		super(bist, symbol);
		
		DescriptorVerifier.testMethodDescriptor(bist, symbol);
	}

	
	/**
	 * Runs the lookup once. A missing class or method still sets initialized, so the lookup is not
	 * repeated and isSupported stays false.
	 */
	final void initAccess()
	{
		if(initialized)
		{
			return;
		}
		
		method = getMethod(classLoader, symbol);
		
		// getMethod has already called setAccessible(true), so this check fires only if that did
		// not take effect.
		if(method != null && !method.isAccessible())
		{
			bistType.failIfEnabled("Method must be accessible");
		}
		
		initialized = true;
	}
	
	final Method getMethod(ClassLoader loader, String symbol)
	{
		Class<?> clazz = getClass(loader, getClassNameFromSymbol(symbol));

		if(clazz == null)
		{
			return null;
		}
		
		String symbolName = getMethodNameFromSymbol(symbol);
		
		String symbolDesc = getMethodDescriptorFromSymbol(symbol);
		
		try
		{
			// Only methods declared on the class itself are searched, not inherited ones. The full
			// descriptor must match, so overloads are told apart, e.g. "(I)Ljava/lang/String;"
			// picks the int-to-String variant.
			for(Method method: clazz.getDeclaredMethods())
			{
				if(method.getName().equals(symbolName))
				{
					if(Type.getMethodDescriptor(method).equals(symbolDesc))
					{
						method.setAccessible(true);

						return method;
					}
				}
			}
		}
		catch(Exception failed)
		{
			// A missing class returns null, but a reflection error here is reported and rethrown.
			throw bistType.failWithThrow(failed);
		}
		
		return null;
	}
	
	
	public final Class<?> getDeclaringClass()
	{
		if(!initialized)
		{
			initAccess();
		}

		if(method != null)
		{
			return method.getDeclaringClass();
		}

		return null;
	}
	
	@Override
	public boolean isSupported()
	{
		if(!initialized)
		{
			initAccess();
		}

		return method != null;
	}
	
	public final boolean isInstanceOf(Object target)
	{
		if(!initialized)
		{
			initAccess();
		}

		return isInstanceOfExact(method, target);
	}
	
	
	/**
	 * Static methods need the exact declaring class; instance methods also accept subclasses. When
	 * meth is not null, target must be non-null.
	 */
	protected boolean isInstanceOfExact(Method meth, Object target)
	{
		if(meth == null)
		{
			return false;
		}
		
		Class<?> clazz = meth.getDeclaringClass();
		
		Class<?> refClass = target.getClass();
		
		return Modifier.isStatic(meth.getModifiers())?
				clazz == refClass
				:clazz.isAssignableFrom(refClass);
	}
	
	
	/**
	 * Reports to the self-test only when it is enabled, but always throws.
	 */
	private void failForType(Object result, Class<?> requiredType)
	{
		String message = invalidResultTypeMessage(method, result, requiredType);	

		if(bistType.isEnabled())
		{
			bistType.fail(message);
		}
		
		throw new UnsupportedOperationException(message);
	}
	
	
	static String invalidResultTypeMessage(Method method, Object result, Class<?> requiredType)
	{
		return "MethodAccess invalid return type '"+result+"' for method '"+method+"', required type '"+requiredType+"'";
	}
	
	
	public final boolean invokeBoolean(Object target, Object ... params)
	{
		Object result = invoke(target, params);

		// Method.invoke boxes primitive results. A null result, as from a void method, also fails
		// this check.
		if(!(result instanceof Boolean))
		{
			failForType(result, boolean.class);
		}
		
		return (Boolean)result;
	}
	
	public final byte invokeByte(Object target, Object ... params)
	{
		Object result = invoke(target, params);

		if(!(result instanceof Byte))
		{
			failForType(result, byte.class);
		}
		
		return (Byte)result;
	}
	
	public final char invokeChar(Object target, Object ... params)
	{
		Object result = invoke(target, params);

		if(!(result instanceof Character))
		{
			failForType(result, char.class);
		}
		
		return (Character)result;
	}

	public final short invokeShort(Object target, Object ... params)
	{
		Object result = invoke(target, params);

		if(!(result instanceof Short))
		{
			failForType(result, short.class);
		}
		
		return (Short)result;
	}
	
	public final int invokeInt(Object target, Object ... params)
	{
		Object result = invoke(target, params);

		if(!(result instanceof Integer))
		{
			failForType(result, int.class);
		}
		
		return (Integer)result;
	}
	
	public final float invokeFloat(Object target, Object ... params)
	{
		Object result = invoke(target, params);

		if(!(result instanceof Float))
		{
			failForType(result, float.class);
		}
		
		return (Float)result;
	}
	
	public final long invokeLong(Object target, Object ... params)
	{
		Object result = invoke(target, params);

		if(!(result instanceof Long))
		{
			failForType(result, long.class);
		}
		
		return (Long)result;
	}
	
	public final double invokeDouble(Object target, Object ... params)
	{
		Object result = invoke(target, params);

		if(!(result instanceof Double))
		{
			failForType(result, double.class);
		}
		
		return (Double)result;
	}
	
	public final String invokeString(Object target, Object ... params)
	{
		Object result = invoke(target, params);

		// Unlike the primitive variants, a null result is allowed.
		if(result != null && !(result instanceof String))
		{
			failForType(result, String.class);
		}
		
		return (String)result;
	}
	
	
	/**
	 * If the method did not resolve, the default is returned without invoking. If it did, a wrong
	 * result type still throws.
	 */
	public final boolean invokeOrBoolean(boolean defaultValue, Object target, Object ... params)
	{
		if(isSupported())
		{
			return invokeBoolean(target, params);
		}
		
		return defaultValue;
	}

	public final byte invokeOrByte(byte defaultValue, Object target, Object ... params)
	{
		if(isSupported())
		{
			return invokeByte(target, params);
		}
		
		return defaultValue;
	}

	public final char invokeOrChar(char defaultValue, Object target, Object ... params)
	{
		if(isSupported())
		{
			return invokeChar(target, params);
		}
		
		return defaultValue;
	}

	public final short invokeOrShort(short defaultValue, Object target, Object ... params)
	{
		if(isSupported())
		{
			return invokeShort(target, params);
		}
		
		return defaultValue;
	}

	public final int invokeOrInt(int defaultValue, Object target, Object ... params)
	{
		if(isSupported())
		{
			return invokeInt(target, params);
		}
		
		return defaultValue;
	}

	public final float invokeOrFloat(float defaultValue, Object target, Object ... params)
	{
		if(isSupported())
		{
			return invokeFloat(target, params);
		}
		
		return defaultValue;
	}

	public final long invokeOrLong(long defaultValue, Object target, Object ... params)
	{
		if(isSupported())
		{
			return invokeLong(target, params);
		}
		
		return defaultValue;
	}

	public final double invokeOrDouble(double defaultValue, Object target, Object ... params)
	{
		if(isSupported())
		{
			return invokeDouble(target, params);
		}
		
		return defaultValue;
	}

	public final String invokeOrString(String defaultValue, Object target, Object ... params)
	{
		if(isSupported())
		{
			return invokeString(target, params);
		}
		
		return defaultValue;
	}
	
	/**
	 * defaultValue is cast to V unchecked.
	 */
	public final V invokeOrObject(Object defaultValue, Object target, Object ... params)
	{
		if(isSupported())
		{
			return invoke(target, params);
		}
		
		return (V) defaultValue;
	}
	
	public final void invokeOrReturn(Object target, Object ... params)
	{
		if(isSupported())
		{
			invoke(target, params);
		}
	}

	public final V invokeOrNull(Object target, Object ... params)
	{
		if(isSupported())
		{
			return invoke(target, params);
		}
		
		return null;
	}

	/**
	 * Any Number result is narrowed by intValue, e.g. a Long 4294967297 becomes 1.
	 */
	public final int invokeOrZero(Object target, Object ... params)
	{
		if(isSupported())
		{
			Object result = invoke(target, params);
			
			if(!(result instanceof Number))
			{
				failForType(result, Number.class);
			}

			return ((Number)result).intValue();
		}
		
		return 0;
	}

	public final int invokeOrMinusOne(Object target, Object ... params)
	{
		if(isSupported())
		{
			Object result = invoke(target, params);
			
			if(!(result instanceof Number))
			{
				failForType(result, Number.class);
			}

			return ((Number)result).intValue();
		}
		
		return -1;
	}
	
	public final boolean invokeOrTrue(Object target, Object ... params)
	{
		if(isSupported())
		{
			return invokeBoolean(target, params);
		}
		
		return true;
	}
	
	public final boolean invokeOrFalse(Object target, Object ... params)
	{
		if(isSupported())
		{
			return invokeBoolean(target, params);
		}
		
		return false;
	}

	
	/**
	 * A null target is ignored by Method.invoke for static methods.
	 */
	public final V invokeStatic()
	{
		return invoke(null, ReflectionUtils.EMPTY_ARGS);
	}
	
	public final V invokeStatic(Object ... params)
	{
		return invoke(null, params);
	}

	public final V invoke(Object target)
	{
		return invoke(target, ReflectionUtils.EMPTY_ARGS);
	}
	
	public final V invoke(Object target, Object ... params)
	{
		if(!initialized)
		{
			initAccess();
		}

		// If resolution found nothing, method is null and the call ends in
		// UnsupportedOperationException through invokeFailed.
		return invokeExact(method, target, params);
	}
	

	V invokeExact(Method exactMethod, Object target, Object [] params)
	{
		try
		{
			return (V)exactMethod.invoke(target, params);
		}
		catch(Throwable cause)
		{
			throw invokeFailed(cause, target, params);
		}
	}
	
	
	/**
	 * InvocationTargetException and ExceptionInInitializerError are unwrapped to their cause. Any
	 * other Exception, such as NullPointerException from an unresolved method or
	 * IllegalArgumentException from bad arguments, becomes UnsupportedOperationException. Other
	 * Errors are rethrown unchanged.
	 */
	private RuntimeException invokeFailed(Throwable cause, Object target, Object [] params)
	{
		if(cause instanceof InvocationTargetException)
		{
			cause = cause.getCause();
		}
		else if(cause instanceof NullPointerException || cause instanceof Exception)
		{
			cause = unsupported(cause, target, params);
		}
		else if(cause instanceof ExceptionInInitializerError)
		{
			cause = cause.getCause();
		}
		
		throw UnsafeUtils.throwException(cause);
	}
	
	
	private UnsupportedOperationException unsupported(Throwable cause, Object target, Object [] params)
	{
		String message = unsupportedMessage(method, target, params);

		if(bistType.isEnabled())
		{
			bistType.fail(cause, message);
		}
		
		UnsupportedOperationException exp = new UnsupportedOperationException(message);
		
		if(cause != null)
		{
			exp.initCause(cause);
		}
		
		return exp;
	}
	
	
	static String unsupportedMessage(Method method, Object target, Object [] params)
	{
		// Null target and null params are printed as "null".
		return "MethodAccess failure '"+method+"' with target type '"+(target == null? "null": target.getClass())+"' and params '"+(params == null? "null": Arrays.toString(params))+"'";
	}
}
