package valvirel.core.agent;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import valvirel.core.logging.BuiltInSelfTest;

final class ClassPathSanitizer {
	private final boolean hideObnonexClassPath;

	ClassPathSanitizer(final boolean hideObnonexClassPath) {
		this.hideObnonexClassPath = hideObnonexClassPath;
	}

	void stripObnonexFromClassPaths(final String obnonexHome) {
		if(hideObnonexClassPath) {
			stripObnonexFromClassPath(obnonexHome, "java.class.path");
			stripObnonexFromClassPath(obnonexHome, "sun.boot.class.path");
		}
	}

	private static void stripObnonexFromClassPath(final String obnonexHome, final String property) {
		final String path = System.getProperty(property);
		if(path == null) {
			return;
		}

		final String[] cp = path.split(File.pathSeparator);
		if(BuiltInSelfTest.ENVIRONMENT.isEnabled()) {
			final String newPath = recombinePaths(cp);
			if(!newPath.equals(path)) {
				BuiltInSelfTest.ENVIRONMENT.failIfEnabled("path recombination failed, is '" + newPath + "', should be '" + path + "'");
			}
		}

		final String[] strippedCP = stripObnonexHome(obnonexHome, cp);
		if(strippedCP == cp) {
			return;
		}

		System.setProperty(property, recombinePaths(strippedCP));
	}

	private static String[] stripObnonexHome(final String obnonexHome, String[] cp) {
		int kept = 0;
		for(int i = 0; i < cp.length; i++) {
			final String path = cp[i];

			if(!isObnonexPath(obnonexHome, path)) {
				cp[kept++] = path;
			}
		}
		if(kept < cp.length) {
			cp = Arrays.copyOf(cp, kept);
		}
		return cp;
	}

	private static String recombinePaths(final String cp[]) {
		final StringBuilder sb = new StringBuilder();
		for(int i = 0; i < cp.length; i++) {
			if(i > 0) {
				sb.append(File.pathSeparator);
			}
			sb.append(cp[i]);
		}

		return sb.toString();
	}

	URL[] getURLsImpl(final String obnonexHome, final URLClassLoader ucl, URL[] urls) {
		if(hideObnonexClassPath && ucl == ClassLoader.getSystemClassLoader()) {
			urls = stripObnonexHome(obnonexHome, urls);
		}
		return urls;
	}

	private static URL[] stripObnonexHome(final String obnonexHome, URL[] urls) {
		int kept = 0;
		for(int i = 0; i < urls.length; i++) {
			final URL url = urls[i];

			if(!isObnonexPath(obnonexHome, URLDecoder.decode(url.getPath().replace("+", "%2B"), StandardCharsets.UTF_8))) {
				urls[kept++] = url;
			}
		}
		if(kept < urls.length) {
			urls = Arrays.copyOf(urls, kept);
		}
		return urls;
	}

	private static boolean isObnonexPath(final String obnonexHome, final String path) {
		try {
			final String canonPath = new File(path).getCanonicalPath();
			if(!canonPath.contains(obnonexHome)) {
				return false;
			}
			return true;
		} catch(final IOException ignore) {
			return false;
		}
	}
}
