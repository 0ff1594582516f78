package valvirel.core.agent;

import valvirel.core.env.ObnonexClassLoaderChecker;
import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;
import valvirel.core.recompiler.ClassInformationService;
import valvirel.core.trampolines.LatestUserDefinedLoaderTrampoline;

final class LatestUserDefinedLoaderTrampolineImpl extends LatestUserDefinedLoaderTrampoline {
	private final ClassContext classContext;
	private final ObnonexClassLoaderChecker obnonexClassLoaderChecker;

	public LatestUserDefinedLoaderTrampolineImpl(final ClassInformationService classInformationService,
			final ObnonexClassLoaderChecker obnonexClassLoaderChecker, final String defaultLoaderType) {
		this.classContext = new ClassContext(classInformationService, obnonexClassLoaderChecker, defaultLoaderType);
		this.obnonexClassLoaderChecker = obnonexClassLoaderChecker;
	}

	@Override
	protected ClassLoader latestUserDefinedLoaderImpl(final ClassLoader loader) {
		if(loader != null && obnonexClassLoaderChecker.isObnonexLoader(loader)) {
			return classContext.latestUserDefinedLoader();
		}
		return loader;
	}

	private static final class ClassContext extends SecurityManager {
		private final ClassInformationService classInformationService;
		private final ObnonexClassLoaderChecker obnonexClassLoaderChecker;
		private final ClassLoader defaultClassLoader;

		ClassContext(final ClassInformationService classInformationService,
				final ObnonexClassLoaderChecker obnonexClassLoaderChecker,
				final String defaultLoaderType) {
			this.classInformationService = classInformationService;
			this.obnonexClassLoaderChecker = obnonexClassLoaderChecker;
			this.defaultClassLoader = mapConfigurationToClassLoader(defaultLoaderType);
		}

		ClassLoader latestUserDefinedLoader() {
			final Class<?>[] classes = super.getClassContext();
			if(classes != null) {
				for(final Class<?> clazz : classes) {
					if(clazz != null) {
						final ClassLoader loader = clazz.getClassLoader();
						if(loader != null && !obnonexClassLoaderChecker.isObnonexLoader(loader) &&
								!classInformationService.isMagicAccessorClass(clazz) &&
								!classInformationService.isVMAnonymousClass(clazz)) {
							return loader;
						}
					}
				}
			} else {
				VMLog.debug(LogCategory.CLASS_LOADER_SUPPORT, "latestUserDefinedLoader found no classes");
			}

			return defaultClassLoader;
		}

		private static ClassLoader mapConfigurationToClassLoader(final String defautlLoaderType) {
			if("null".equals(defautlLoaderType)) {
				return null;
			} else if("ext".equals(defautlLoaderType)) {
				try {
					return ClassLoader.getSystemClassLoader().getParent();
				} catch(final Exception e) {
					return null;
				}
			} else {
				return ClassLoader.getSystemClassLoader();
			}
		}
	}
}
