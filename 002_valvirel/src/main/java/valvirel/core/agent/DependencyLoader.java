package valvirel.core.agent;

import java.io.File;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import valvirel.core.logging.BuiltInSelfTest;

final class DependencyLoader {
	private static String JAR_FILE;

	public static void init(String jarFile) {
		JAR_FILE = jarFile;
	}

	static void loadRecursive(final String obnonexHome, String valvirelPackage) {
		valvirelPackage = valvirelPackage.replace('.', '/');
		if(!valvirelPackage.endsWith("/")) {
			valvirelPackage += "/";
		}

		JarFile file = null;
		try {
			file = new JarFile(new File(obnonexHome, JAR_FILE));
			final Enumeration<JarEntry> entries = file.entries();
			while(entries.hasMoreElements()) {
				final JarEntry entry = entries.nextElement();
				final String entryName = entry.getName();
				if(!entryName.startsWith(valvirelPackage) ||
						entryName.startsWith("valvirel/core/trampolines") ||
						!entryName.endsWith(".class")) {
					continue;
				}

				final String dotName = entryName.replace('/', '.').substring(0,
					entryName.length() - ".class".length());

				loadClass(dotName);
			}
		} catch(final Throwable t) {
			BuiltInSelfTest.ENVIRONMENT.fail(t);
		} finally {
			try {
				if(file != null) {
					file.close();
				}
			} catch(final Throwable ignore) {
			}
		}
	}

	private static void loadClass(final String dotName) throws ClassNotFoundException {
		try {
			Class.forName(dotName, false, DependencyLoader.class.getClassLoader());
		} catch(final NoClassDefFoundError invalid) {
			// class cannot be linked; skip it
			return;
		} catch(final UnsupportedClassVersionError unsupported) {
			// class built for a newer JVM; skip it
			return;
		} catch(final Throwable t) {
			throw BuiltInSelfTest.ENVIRONMENT.failIfEnabledWithThrow(t);
		}
	}
}
