package valvirel.core.utils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import valvirel.core.env.JREInfo;
import valvirel.core.logging.BuiltInSelfTest;

public final class Java8Access
{
	private static volatile Method NativeMethodAccessorImpl_invoke0;
	private static volatile Method Proxy_defineClass0;
	
	
	/**
	 * Uses UnsafeUtils first except on IBM hosts; any failure there falls through to the
	 * reflective Proxy.defineClass0 path below.
	 */
	static Class defineClass(ClassLoader loader, String name, byte[] code, int off, int len) throws Exception
	{
		if(!JREInfo.getHostInfo().isIBM())
		{
			try
			{
				return UnsafeUtils.defineClass(name, code, off, len, loader, null);
			}
			catch(Throwable failed)
			{
			}
		}
		
		// Lazy init: the fields are volatile and the initializers are synchronized and recheck for
		// null, so each Method is looked up once and seen fully by other threads.
		if(Proxy_defineClass0 == null)
		{
			initProxy();
		}
		
		Object[] proxyDefineArgs = {loader, name, code, off, len};

		try
		{
			if(JREInfo.getHostInfo().isIBM())
			{
				if(NativeMethodAccessorImpl_invoke0 == null)
				{
					initNativeMethodAccessorImpl();
				}

				// On IBM hosts the Proxy method is called through NativeMethodAccessorImpl.invoke0
				// rather than through Method.invoke.
				return (Class) NativeMethodAccessorImpl_invoke0.invoke(null, Proxy_defineClass0, null, proxyDefineArgs);
			}

			return (Class) Proxy_defineClass0.invoke(null, proxyDefineArgs);
		}
		catch(InvocationTargetException wrapped)
		{
			// Rethrows the exception raised by defineClass0 itself, not the reflection wrapper.
			throw ReflectionUtils.deInvoke(wrapped);
		}
	}
	
	
	// ====== initializers ======
	
	
	private static synchronized void initNativeMethodAccessorImpl()
	{
		if(NativeMethodAccessorImpl_invoke0 == null)
		{
			try
			{
				Class accessorClass = Class.forName("sun.reflect.NativeMethodAccessorImpl");
				
				Method method = accessorClass.getDeclaredMethod("invoke0", new Class[]{Method.class, Object.class, Object[].class});
				
				method.setAccessible(true);
				
				NativeMethodAccessorImpl_invoke0 = method;
			}
			catch(Throwable failed)
			{
				// On failure the field stays null, so a later call retries the lookup.
				BuiltInSelfTest.ENVIRONMENT.fail(failed);
			}
		}
	}
	
	private static synchronized void initProxy()
	{
		if(Proxy_defineClass0 == null)
		{
			try
			{
				Method method = Proxy.class.getDeclaredMethod("defineClass0", new Class [] {ClassLoader.class, String.class, new byte[0].getClass(), int.class, int.class});

				method.setAccessible(true);

				Proxy_defineClass0 = method;

			}
			catch(Throwable failed)
			{
				BuiltInSelfTest.ENVIRONMENT.fail(failed);
			}
		}
	}

	/**
	 * Skips any boot class path entry that cannot be turned into a file URL.
	 */
	public static List<URL> getBootstrapURLs()
	{
		String[] paths = System.getProperty("sun.boot.class.path").split(File.pathSeparator);
		ArrayList<URL> list = new ArrayList<URL>();
		
		for(String path: paths)
		{
			try
			{
				list.add(new File(path).toURL());
			}
			catch(MalformedURLException e)
			{
			}
		}
		
		return list;
	}
}
