package renlera.java;

import java.util.ArrayList;
import java.util.Arrays;

import valvirel.core.Packages;
import valvirel.core.armr.patch.CodeBlockTrampoline;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.utils.ClassMatcher;
import valvirel.core.utils.ClassNameMatcher;
import valvirel.core.utils.ClassSlashName;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ReflectionUtils;

/**
 * The ARMR interface to the Java methods.
 * This interface is used by the ARMR part of the system to access the Java method.
 *
 * @see JavaField
 */
public abstract class JavaMethod {
	/**
	 * Named as a string because this class is not public; it is looked up by name in the static
	 * block below.
	 */
	private static final String JAVA_LANG_ABSTRACT_STRING_BUILDER = "java.lang.AbstractStringBuilder";

	// members of these character sequence classes are never made accessible
	static final ClassMatcher TAINTED_CLASSES;
	/**
	 * The class matcher serves lookups by Class, the name matcher serves lookups by slash-form
	 * symbol. JavaField uses both as well.
	 */
	static final ClassNameMatcher TAINTED_CLASS_NAMES;

	static {
		ArrayList<Class<?>> charsequenceClasses = new ArrayList<>(Arrays.asList(
				String.class,
				StringBuffer.class, StringBuilder.class));
		try {
			// Null loader means the bootstrap loader, and false means the class is not initialized
			// just to be matched.
			charsequenceClasses.add(Class.forName(JAVA_LANG_ABSTRACT_STRING_BUILDER, false, null));
		}
		catch (ClassNotFoundException missing) { /* the class is optional */}

		// Both matchers are built from one array, so the string and Class lookup paths refuse
		// exactly the same set.
		Class<?>[] taintedClasses = charsequenceClasses.toArray(new Class<?>[0]);
		TAINTED_CLASSES = new ClassMatcher(taintedClasses);
		TAINTED_CLASS_NAMES = ClassNameMatcher.forClasses(taintedClasses);
	}


	/**
	 * Returns the method interface for calling Java methods.
	 *
	 * @param symbol the method symbol
	 * @return the interface of the method, never {@code null}
	 */
	public static JavaMethod load(String symbol) {
		if (symbol == null)
			return NO_ACCESS;

		int dotIndex = symbol.indexOf('.');
		if (dotIndex == -1
				|| Packages.isObnonexPackageInt(symbol)
				|| TAINTED_CLASS_NAMES.containsSlashName(symbol.substring(0, dotIndex)))
			return NO_ACCESS;

		// Unlike JavaField.load, no null-loader check is made here; the implementations receive
		// whatever getClassLoader returns.
		JavaMethod method = cachedMethods.findMember(symbol);
		if (method == null) {
			// A constructor symbol has the member name "<init>", e.g.
			// "java/util/ArrayList.<init>()V"; everything else is treated as a method.
			method = symbol.contains(".<init>(") ? new ConstructorImpl(symbol) : new MethodImpl(symbol);
			cachedMethods.saveMember(symbol, method);
		}

		return method;
	}


	/**
	 * Returns the method interface for calling Java methods.
	 *
	 * @param clazz the class containing the method
	 * @param descriptor the method descriptor
	 * @return the interface of the method, never {@code null}
	 */
	public static JavaMethod load(Class<?> clazz, String descriptor) {
		if (clazz == null
				|| descriptor == null
				|| Packages.isObnonexPackageInt(clazz.getName())
				|| TAINTED_CLASSES.contains(clazz))
			return NO_ACCESS;

		JavaMethod method = cachedMethods.findMember(clazz, descriptor);
		if (method == null) {
			// Here the descriptor has no class prefix, so a constructor descriptor starts with
			// "<init>(".
			method = descriptor.startsWith("<init>(") ? new ConstructorImpl(clazz, descriptor) : new MethodImpl(clazz,descriptor);
			cachedMethods.saveMember(clazz, descriptor, method);
		}

		return method;
	}


	/**
	 * Returns {@code true} if this method is supported by the current execution mode and can be called.
	 */
	public abstract boolean isSupported();

	/**
	 * Calls the method if supported, otherwise does nothing.
	 * Returns the result of the call as {@link Object}. For {@code void} methods {@code null} is returned;
	 * for constructors the new instance is returned.
	 *
	 * @param target the target object or {@code null} if the method is static
	 * @param params the method parameters or an empty array if the method takes no parameters
	 * @return the return value, or {@code null} if the method has a {@code void} return value or is not supported
	 */
	public abstract Object call(Object target, Object... params);


	/**
	 * Prefers the loader of the code implementation currently running and falls back to the
	 * caller's loader. May return null. The fixed depth 2 assumes the current call chain, so an
	 * extra helper frame would shift which caller is picked.
	 */
	static ClassLoader getClassLoader() {
		ClassLoader loader = CodeBlockTrampoline.currentCodeImplLoader();
		if (loader == null) {
			Class<?> callerClass = ReflectionUtils.getCallerClass(2);
			if (callerClass != null)
				loader = callerClass.getClassLoader();
		}

		return loader;
	}


	private static class MethodImpl extends JavaMethod {
		private final MethodAccess<?> access;

		private MethodImpl(String symbol) {
			access = new MethodAccess<>(BuiltInSelfTest.ARMR, getClassLoader(), symbol);
		}

		private MethodImpl(Class<?> clazz, String descriptor) {
			access = new MethodAccess<>(BuiltInSelfTest.ARMR, clazz.getClassLoader(), ClassSlashName.convert(clazz) + '.' +  descriptor);
		}

		@Override public boolean isSupported() {
			return access.isSupported();
		}

		/**
		 * Unlike JavaField, nothing is caught here; whatever invoke throws reaches the caller.
		 */
		@Override public Object call(Object target, Object... params) {
			if (access.isSupported())
				return access.invoke(target, params);

			return null;
		}
	}


	private static class ConstructorImpl extends JavaMethod {
		private final ConstructorAccess<?> access;

		private ConstructorImpl(String symbol) {
			access = new ConstructorAccess<>(BuiltInSelfTest.ARMR, getClassLoader(), symbol);
		}

		private ConstructorImpl(Class<?> clazz, String descriptor) {
			access = new ConstructorAccess<>(BuiltInSelfTest.ARMR, clazz.getClassLoader(), ClassSlashName.convert(clazz) + '.' + descriptor);
		}

		@Override public boolean isSupported() {
			return access.isSupported();
		}

		/**
		 * The target is ignored; the parameters go straight to the constructor and the new
		 * instance is returned.
		 */
		@Override public Object call(Object target, Object... params) {
			if (access.isSupported())
				return access.newInstance(params);

			return null;
		}
	}


	/**
	 * Shared result for refused or invalid lookups: never supported, and every call returns null.
	 */
	private static JavaMethod NO_ACCESS = new JavaMethod() {
		@Override public boolean isSupported() {
			return false;
		}

		@Override public Object call(Object target, Object... params) {
			return null;
		}
	};


	private static CachedMembers<JavaMethod> cachedMethods = new CachedMembers<>();
}
