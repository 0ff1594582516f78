package valvirel.core.agent;

import java.net.URL;
import java.net.URLClassLoader;

import valvirel.core.trampolines.GetURLsTrampoline;

final class GetURLsTrampolineImpl
	extends GetURLsTrampoline {
	private final String obnonexHome;
	private final ClassPathSanitizer classPathSanitizer;

	GetURLsTrampolineImpl(final String obnonexHome, final ClassPathSanitizer classPathSanitizer) {
		this.obnonexHome = obnonexHome;
		this.classPathSanitizer = classPathSanitizer;
	}

	@Override
	protected URL[] getURLsImpl(final URLClassLoader ucl, final URL[] urls) {
		return classPathSanitizer.getURLsImpl(obnonexHome, ucl, urls);
	}
}
