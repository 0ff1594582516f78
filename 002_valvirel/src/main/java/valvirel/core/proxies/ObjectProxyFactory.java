/*
 * Creates the implementation objects for ObjectProxy: each is an instance of a class made by
 * ObjectProxyGenerator for a class loader, super type and interface list, with a generated field
 * pointing back at the requesting ObjectProxy. newProxy tries three caches in turn: lastImpl, the
 * most recent match; PREV_PROXIES_BY_NAME, keyed by the super type string as passed; and
 * PREV_PROXIES_BY_CLASS, keyed by the loaded Class. Only a miss in all three generates a class,
 * defined in its own LoaderForSecureAndPatch under the class lock. Entries stored under one key
 * are chained through ProxyImpl.next.
 */
package valvirel.core.proxies;

import java.lang.reflect.Field;
import java.util.concurrent.ConcurrentHashMap;

import valvirel.core.env.ValvirelClassLoader;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.utils.UnsafeUtils;

final class ObjectProxyFactory {
	/**
	 * One generated proxy class and what it was generated for; loader holds the namespace loader
	 * (the defining loader's parent), so cache matches compare against the loader the caller asked
	 * for.
	 */
	static final class ProxyImpl {
		private final ClassLoader loader;
		private final Class       superType;
		private final Class[]     superInterfaces;
		private final Class       implType;
		private final long        proxyFieldOffset;
		/**
		 * Set by addProxyByLookup and injectProxy to the entry displaced under the same map key,
		 * forming the chain that lookups walk.
		 */
		ProxyImpl next;

		private ProxyImpl(
			final ClassLoader namespace,
			final Class superT,
			final Class[] superI,
			final Class implClass,
			final long offset)
		{
			this.loader = namespace;
			this.superType = superT;
			this.superInterfaces = superI;
			this.implType = implClass;
			this.proxyFieldOffset = offset;
		}

		/**
		 * Lets the defining loader hand back these exact Class objects; null means the name is
		 * none of them and normal delegation applies.
		 */
		private Class loadClass(String name) {
			if (name.equals(superType.getName())) {
				return superType;
			}
			if (name.equals(implType.getName())) {
				return implType;
			}
			if (superInterfaces != null) {
				for (Class iface : superInterfaces) {
					if (name.equals(iface.getName())) {
						return iface;
					}
				}
			}
			return null;
		}

		private boolean equals(
			ClassLoader namespace,
			Class parent,
			Class[] interfaces)
		{
			return (this.loader == namespace) &&
			       (this.superType == parent) &&
			       equals(this.superInterfaces, interfaces);
		}

		private static boolean equals(
			Class[] hasInterfaces,
			Class[] needsInterfaces)
		{
			if (hasInterfaces == null) {
				// A null list and an empty one count as the same, so an entry made without
				// interfaces matches a request passing an empty array; otherwise order matters and
				// [A, B] does not match [B, A].
				return (needsInterfaces == null) || (needsInterfaces.length == 0);
			}
			if (needsInterfaces == null) return false;
			if (hasInterfaces.length != needsInterfaces.length) return false;
			for (int i = 0; i < hasInterfaces.length; ++i) {
				if (hasInterfaces[i] != needsInterfaces[i]) return false;
			}
			return true;
		}

		private static boolean equals(
			Class[] hasInterfaces,
			String[] needsInterfaces)
		{
			if (hasInterfaces == null) {
				return (needsInterfaces == null) || (needsInterfaces.length == 0);
			}
			if (needsInterfaces == null) return false;
			if (hasInterfaces.length != needsInterfaces.length) return false;
			for (int i = 0; i < hasInterfaces.length; ++i) {
				if (! equalsFQCN(hasInterfaces[i].getName(), needsInterfaces[i])) return false;
			}
			return true;
		}

		private static boolean equalsFQCN(String fqcn1, String fqcn2) {
			final int length = fqcn1.length();
			if (fqcn2.length() != length) return false;

			for (int i = 0; i < length; ++i) {
				final char c1 = fqcn1.charAt(i);
				final char c2 = fqcn2.charAt(i);
				if (c1 != c2) {
					// Differing characters are allowed only when both are '.' or '/', so "a/b/C"
					// matches "a.b.C".
					if ((c1 != '.') && (c1 != '/')) return false;
					if ((c2 != '.') && (c2 != '/')) return false;
				}
			}
			return true;
		}

		private boolean equals(
			ClassLoader namespace,
			String superName,
			String[] faceNames)
		{
			return (this.loader == namespace) &&
			       equalsFQCN(this.superType.getName(), superName) &&
			       equals(this.superInterfaces, faceNames);
		}
	}

	private static ConcurrentHashMap<Class, ProxyImpl>  PREV_PROXIES_BY_CLASS;
	private static ConcurrentHashMap<String, ProxyImpl> PREV_PROXIES_BY_NAME;

	private static ProxyImpl lastImpl;

	/**
	 * Synchronized so the lazy map creation and the chaining of the displaced entry happen under
	 * one lock.
	 */
	private static synchronized void addProxyByLookup(String superName, ProxyImpl impl) {
		if (PREV_PROXIES_BY_NAME == null) {
			PREV_PROXIES_BY_NAME = new ConcurrentHashMap<>();
		}
		final ProxyImpl prevImpl = PREV_PROXIES_BY_NAME.put(superName, impl);
		if (prevImpl != null) {
			impl.next = prevImpl;
		}
	}


	static Object newProxy(
		final ObjectProxy proxy,
		final Object namespace,
		final String superType,
		final String superFaces[])
	{
		final ClassLoader loader = getClassLoaderForNamespace(namespace);
		ProxyImpl impl = lastImpl; // Optimize return for last used implementation class
		if ((impl != null) && impl.equals(loader, superType, superFaces)) {
			return newProxyInstance(proxy, impl);
		}
		if (PREV_PROXIES_BY_NAME != null) {         // If previously looked-up implementation
			// The map is keyed by the string exactly as passed, so "a/b/C" and "a.b.C" are
			// separate keys; a miss here still reaches the Class-keyed cache in lookupProxy before
			// anything is generated.
			impl = PREV_PROXIES_BY_NAME.get(superType);
			while (impl != null) {
				if (impl.equals(loader, superType, superFaces)) {
					lastImpl = impl;
					return newProxyInstance(proxy, impl);
				}
				impl = impl.next;
			}
		}
		return newProxyByLookup(proxy, loader, superType, superFaces);
	}

	private static ClassLoader getClassLoaderForNamespace(final Object namespace) {
		if ((namespace == null) || (namespace instanceof ClassLoader)) {
			// A null namespace stays null, which makes Class.forName use the bootstrap loader.
			return (ClassLoader) namespace;
		}
		if (namespace instanceof Class) {
			return ((Class) namespace).getClassLoader();
		}
		return namespace.getClass().getClassLoader();
	}


	private static Object newProxyByLookup(
		final ObjectProxy proxy,
		final ClassLoader loader,
		final String superType,
		final String[] superFaces)
	{
		try {
			final Class superClass =
				Class.forName(superType.replace('/', '.'), false, loader);
			Class[] interfaces = null;
			if (superFaces != null) {
				interfaces = new Class[superFaces.length];
				for (int i = 0; i < superFaces.length; ++i) {
					interfaces[i] =
						Class.forName(superFaces[i].replace('/', '.'), false, loader);
				}
			}
			final ProxyImpl impl = lookupProxy(proxy, loader, superClass, interfaces);
			// Recorded under the requested name, so the next newProxy with this name skips
			// Class.forName.
			addProxyByLookup(superType, impl);
			return newProxyInstance(proxy, impl);
		}
		catch (ClassNotFoundException missing) {
			// The self-test hook runs first; the caller then gets UnsupportedOperationException,
			// not the checked exception.
			BuiltInSelfTest.REFLECTION.failIfEnabled(missing);
			throw new UnsupportedOperationException("Unable to load object proxy for " + superType);
		}
	}

	private static Object newProxyInstance(final ObjectProxy proxy, final ProxyImpl impl) {
		final Object newed = UnsafeUtils.allocateInstance(impl.implType);
		// Writes the requesting ObjectProxy into the generated field, so each call yields a
		// distinct instance tied to its own proxy even when the class is shared.
		UnsafeUtils.putObject(newed, impl.proxyFieldOffset, proxy);
		return newed;
	}

	private static ProxyImpl lookupProxy(
		final ObjectProxy proxy,
		final ClassLoader loader,
		final Class superType,
		final Class[] interfaces)
	{
		// Unlocked check first; makeProxy repeats it under the lock, so concurrent first calls
		// generate the class once.
		ProxyImpl impl = getProxyImpl(loader, superType, interfaces);
		if (impl == null) {
			impl = makeProxy(proxy, loader, superType, interfaces);
		}
		lastImpl = impl;
		return impl;
	}

	private static ProxyImpl getProxyImpl(
		final ClassLoader loader,
		final Class superType,
		final Class[] interfaces)
	{
		if (PREV_PROXIES_BY_CLASS != null) {                // If previously generated proxy subclass
			ProxyImpl proxySubClass = PREV_PROXIES_BY_CLASS.get(superType);   // find it
			while (proxySubClass != null) {
				if (proxySubClass.equals(loader, superType, interfaces)) {
					return proxySubClass;
				}
				proxySubClass = proxySubClass.next;
			}
		}
		return null;
	}

	private static synchronized ProxyImpl makeProxy(
		final ObjectProxy proxy,
		final ClassLoader loader,
		final Class superType,
		final Class[] interfaces)
	{
		// Another thread may have generated the class between the unlocked check in lookupProxy
		// and getting this lock.
		ProxyImpl impl = getProxyImpl(loader, superType, interfaces); // Ensure thread-safe caching
		if (impl == null) {
			try {
				final ObjectProxyGenerator generator =
					new ObjectProxyGenerator(loader, superType, interfaces, proxy);
				impl = injectProxy(loader, superType, interfaces, proxy, generator);
			} catch (Throwable failed) {
				BuiltInSelfTest.REFLECTION.failIfEnabled(failed);
				throw new UnsupportedOperationException(
					"Object proxy generator failed for type '" + superType.getName() + '\'');
			}
		}
		return impl;
	}

	private static synchronized ProxyImpl injectProxy(
		final ClassLoader loader,
		final Class superType,
		final Class[] interfaces,
		final ObjectProxy proxy,
		final ObjectProxyGenerator generator)
		throws Exception
	{
		final String name = generator.getProxyName();
		final byte[] code = generator.getProxyCode();
		// A fresh loader for each generated class, whose parent is the namespace loader.
		final LoaderForSecureAndPatch proxyLoader =
			new LoaderForSecureAndPatch(loader, proxy);
		final ProxyImpl proxyImpl =
			proxyLoader.defineProxyForSecureAndPatch(
				name,
				code,
				superType,
				interfaces,
				generator.getProxyField());
		if (PREV_PROXIES_BY_CLASS == null) {
			PREV_PROXIES_BY_CLASS = new ConcurrentHashMap<>();
		}
		// The new entry becomes the chain head for this super type, ahead of the entries for other
		// loaders or interface lists.
		final ProxyImpl prevImpl = PREV_PROXIES_BY_CLASS.put(superType, proxyImpl);
		if (prevImpl != null) {
			proxyImpl.next = prevImpl;
		}
		return proxyImpl;
	}

	private static final class LoaderForSecureAndPatch extends ClassLoader
		implements ValvirelClassLoader
	{
		private final ObjectProxy proxy;
		private ProxyImpl proxyImpl;

		private LoaderForSecureAndPatch(ClassLoader parent, ObjectProxy proxy) {
			super(parent);
			this.proxy = proxy;
		}

		@Override
		public Class loadClass(String name) throws ClassNotFoundException {
			return loadClass(name, false);
		}

		@Override
		public Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
			// These names resolve to the factory's own Class objects, including the concrete
			// ObjectProxy subclass that triggered generation, before parent delegation.
			if (name.equals(ObjectProxy.class.getName())) return ObjectProxy.class;
			if (name.equals(ObjectProxyImpl.class.getName())) return ObjectProxyImpl.class;
			if (name.equals(proxy.getClass().getName())) return proxy.getClass();
			if (proxyImpl != null) {
				final Class clazz = proxyImpl.loadClass(name);
				if (clazz != null) return clazz;
			}
			return super.loadClass(name, resolve);
		}

		private ProxyImpl defineProxyForSecureAndPatch(
			final String name, final byte[] code,
			final Class superType,
			final Class[] superInterfaces,
			final String proxyFieldName)
			throws Exception
		{
			// Each loader defines at most one proxy class; a second call throws.
			if (proxyImpl != null) throw new UnsupportedOperationException();
			final String dotName = name.replace('/', '.');
			final Class proxyClass = super.defineClass(dotName, code, 0, code.length);
			final Field proxyField = proxyClass.getDeclaredField(proxyFieldName);
			// Once proxyImpl is assigned, loadClass resolves the super type, interfaces and the
			// new class itself from this entry.
			proxyImpl = new ProxyImpl(
				getParent(),
				superType,
				superInterfaces,
				proxyClass,
				UnsafeUtils.objectFieldOffset(proxyField));
			return proxyImpl;
		}
	}
}
