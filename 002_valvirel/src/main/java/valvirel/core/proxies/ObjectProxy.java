package valvirel.core.proxies;

/**
 * Abstract superclass for all objects using proxy subclasses.
 * Construction creates an instance of a generated proxy class for the given namespace and super type.
 */
public abstract class ObjectProxy {
	private final Object  impl;

	/**
	 * @param namespace class loader, class or object whose class loader resolves the super type.
	 * @param superType fully qualified class name for super type of this object.
	 */
	protected ObjectProxy(
		Object namespace,
		String superType)
	{
		this(namespace, superType, null);
	}

	protected ObjectProxy(
		Object namespace,
		String superType,
		String[] superFaces)
	{
		// The factory receives this before subclass constructors have run, so subclass fields are
		// still at their default values at that point.
		impl = ObjectProxyFactory.newProxy(this, namespace, superType, superFaces);
	}

	public final Object getImpl() {
		return impl;
	}
}
