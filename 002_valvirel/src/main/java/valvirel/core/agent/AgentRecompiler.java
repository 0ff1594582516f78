package valvirel.core.agent;

import java.lang.instrument.ClassDefinition;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.ClassHeaderVerifier;
import valvirel.core.recompiler.ClassInformationService;
import valvirel.core.recompiler.ClassVersionVerifier;
import valvirel.core.recompiler.ClassWriterVisitor;
import valvirel.core.recompiler.MethodConsumerFactory;
import valvirel.core.recompiler.RecompiledClass;
import valvirel.core.recompiler.Recompiler;
import valvirel.core.recompiler.RecompilerClassVisitor;
import valvirel.core.recompiler.SkipClassRecompilation;
import valvirel.core.recompiler.logging.ClassToDisk;
import valvirel.core.utils.ThrowableUtils;

final class AgentRecompiler extends Recompiler {
	private final class TransformImpl implements ClassFileTransformer {
		@Override
		public byte[] transform(final ClassLoader loader, final String slashName,
				final Class<?> clazz, final ProtectionDomain protectionDomain, final byte[] bytes) {
			try {
				return transformImpl(loader, slashName, clazz, bytes);
			} catch(final Throwable t) {
				BuiltInSelfTest.RECOMPILER.failIfEnabled(t);
				return null;
			}
		}
	}

	private static final LogCategory LOG_CATEGORY = LogCategory.RECOMPILER;

	private static final String SUN_REFLECT_PACKAGE_DOT = "sun.reflect.";
	private static final String SUN_REFLECT_PACKAGE_SLASH = "sun/reflect/";
	private static final String JDK_REFLECT_PACKAGE_DOT = "jdk.internal.reflect.";
	private static final String JDK_REFLECT_PACKAGE_SLASH = "jdk/internal/reflect/";

	private final boolean                    isDebug;
	private final MethodConsumerFactory[]    methodConsumerFactories;
	private final ClassToDisk                classToDisk;
	private final int                        compactConstantPoolThreshold;
	private final ClassVersionVerifier       classVersionVerifier;
	private final SkipClassRecompilation     skipClassRecompilation;
	private final Instrumentation            instAPI;
	private final boolean                    preferRetransform;
	private final ClassHeaderVerifier        classHeaderVerifier;
	private final AgentInitialization        agentInitialization;
	private final boolean                    stripStackMapFramesFromJava6;

	private static RecompiledClass recompile(final boolean isDebug,
		final Recompiler recompiler,
		final ClassLoader recompiledClassClassLoader,
		final Class currentDefinition,
		final String name, final ClassFileInfo classFile, final ClassVersionVerifier classVersionVerifier,
		final ClassToDisk classToDisk,
		final MethodConsumerFactory[] methodConsumerFactories,
		final ClassHeaderVerifier classHeaderVerifier, final boolean preferRetransform,
		final boolean stripStackMapFramesFromJava6
	) {
		final RecompiledClass recompiledClass = new RecompiledClass(isDebug,
				recompiler, recompiledClassClassLoader, currentDefinition, name, classFile,
				classVersionVerifier, classToDisk, methodConsumerFactories, classHeaderVerifier,
				preferRetransform, stripStackMapFramesFromJava6);

		if(isDebug) {
				VMLog.debug(LOG_CATEGORY, "Start class=" + recompiledClass.getName() + " with classloader=" + recompiledClassClassLoader);
		}
		try {
			try {
				recompiledClass.run();
			} catch(final Throwable t) {
				if(isDebug) {
						VMLog.debug(LOG_CATEGORY, "Error class=" + recompiledClass.getName());
				}
				ThrowableUtils.rethrowAsUncheckedException(t);
			}
			return recompiledClass;
		} finally {
			if(isDebug) {
					VMLog.debug(LOG_CATEGORY, "End class=" + recompiledClass.getName());
			}
		}
	}

	AgentRecompiler(final boolean isDebug, final Instrumentation api,
			final boolean preferRetransformClasses, final SkipClassRecompilation skipClassRecompilation,
			final int compactConstantPoolThreshold,
			final ClassVersionVerifier classVersionVerifier, final ClassToDisk classToDisk,
			final ClassInformationService classInformationService, final String[] verboseLoadingClassNames,
			final AgentInitialization agentInitialization,
			final MethodConsumerFactory[] methodConsumerFactories, final boolean stripStackMapFramesFromJava6) {
		super(classInformationService);

		this.instAPI = api;
		this.isDebug = isDebug;
		this.compactConstantPoolThreshold = compactConstantPoolThreshold;
		this.skipClassRecompilation = skipClassRecompilation;
		this.classVersionVerifier = classVersionVerifier;
		this.classToDisk = classToDisk;
		this.preferRetransform = shouldPreferRetransform(preferRetransformClasses);
		this.classHeaderVerifier = ClassHeaderVerifier.make(verboseLoadingClassNames);
		this.agentInitialization = agentInitialization;
		this.methodConsumerFactories = methodConsumerFactories;
		this.stripStackMapFramesFromJava6 = stripStackMapFramesFromJava6;
	}

	@Override
	public void reloadAll(final Set<Class> classes) {
		if(classes == null || classes.size() == 0) {
			return;
		}

		if(isDebug) {
			VMLog.info(LOG_CATEGORY, "Reloading " + classes);
		}

		final Set<Class> reloaded = preferRetransform ? this.retransformAll(classes) : this.redefineAll(classes);

		if(isDebug) {
			VMLog.info(LOG_CATEGORY, "Reloaded " + reloaded);
		}
	}

	void start() {
		enableTransformer();
		reloadAll(makeContainerForClasses(Arrays.asList(instAPI.getAllLoadedClasses())));
	}

	@Override
	protected ClassWriterVisitor makeClassWriter(final RecompilerClassVisitor clazz) {
		return new ClassWriterVisitor(clazz, compactConstantPoolThreshold);
	}

	private void enableTransformer() {
		instAPI.addTransformer(new TransformImpl(), preferRetransform);
	}

	private boolean shouldPreferRetransform(final boolean preferRetransformClasses) {
		final boolean useRetransform = preferRetransformClasses && instAPI.isRetransformClassesSupported();
		if(!useRetransform && !instAPI.isRedefineClassesSupported()) {
			throw new UnsupportedOperationException("Redefine classes is unsupported by this JVM");
		}
		return useRetransform;
	}

	private static boolean isJdkReflectClass(final String dotOrSlashName) {
		if(dotOrSlashName.startsWith(JDK_REFLECT_PACKAGE_DOT) &&
				dotOrSlashName.indexOf('.', JDK_REFLECT_PACKAGE_DOT.length()) < 0) {
			return true;
		}
		if(dotOrSlashName.startsWith(JDK_REFLECT_PACKAGE_SLASH) &&
				dotOrSlashName.indexOf('/', JDK_REFLECT_PACKAGE_SLASH.length()) < 0) {
			return true;
		}
		return false;
	}

	static boolean isMagicAccessorClass(final String dotOrSlashName) {
		if(dotOrSlashName != null &&
				(isSunReflectClass(dotOrSlashName) || isJdkReflectClass(dotOrSlashName))) {
			return dotOrSlashName.endsWith("AccessorImpl");
		}
		return false;
	}

	static boolean isReflectionClass(final String dotOrSlashName) {
		if(dotOrSlashName.startsWith("java.lang.reflect.") ||
				dotOrSlashName.startsWith("java/lang/reflect/") ||
				isSunReflectClass(dotOrSlashName) ||
				isJdkReflectClass(dotOrSlashName)) {
			return true;
		} else {
			return false;
		}
	}

	private static boolean isSunReflectClass(final String dotOrSlashName) {
		if(dotOrSlashName.startsWith(SUN_REFLECT_PACKAGE_DOT) &&
				dotOrSlashName.indexOf('.', SUN_REFLECT_PACKAGE_DOT.length()) < 0) {
			return true;
		}

		if(dotOrSlashName.startsWith(SUN_REFLECT_PACKAGE_SLASH) &&
				dotOrSlashName.indexOf('/', SUN_REFLECT_PACKAGE_SLASH.length()) < 0) {
			return true;
		}

		return false;
	}

	private boolean isNotTransformableClass(final Class clazz) {
		return
			clazz.isPrimitive() ||
			clazz.isArray() ||
			clazz.getName() == null ||
			classInformationService.isVMAnonymousClass(clazz) ||
			classInformationService.isMagicAccessorClass(clazz) ||
			isReflectionClass(clazz.getName()) ||
			!instAPI.isModifiableClass(clazz) ||
			agentInitialization.taintedCharSequenceClasses.contains(clazz) ||
			agentInitialization.isObnonexClassChecker().isObnonexClass(clazz) ||
			skipClassRecompilation.shouldSkipClassRecompilation(clazz.getName());
	}

	private boolean isNotTransformableClass(final ClassLoader loader, final ClassFileInfo classFile) {
		final String classFileSlashName = classFile.getName();
		return
			isMagicAccessorClass(classFileSlashName) ||
			isReflectionClass(classFileSlashName) ||
			agentInitialization.taintedCharSequenceClasses.contains(classFileSlashName) ||
			agentInitialization.isObnonexClassChecker().isObnonexClass(loader, classFileSlashName) ||
			isMagicAccessorClass(classFile.getSuperclass());
	}

	private byte[] recompileClass(final ClassLoader recompiledClassClassLoader,
			final String dotName, final Class clazz, final ClassFileInfo classFile) {
		final RecompiledClass recompiledClass =
			recompile(isDebug, this, recompiledClassClassLoader, clazz, dotName, classFile, classVersionVerifier,
					classToDisk, methodConsumerFactories, classHeaderVerifier, preferRetransform,
					stripStackMapFramesFromJava6);

		if(recompiledClass.isCodeModified()) {
			return recompiledClass.getRecompiledClassFile();
		}

		return null;
	}

	private Set<Class> redefineAll(final Set<Class> classes) {
		try {
			final HashSet<Class> reloaded = makeContainerForClasses(classes.size());
			final ArrayList<ClassDefinition> newDefs = new ArrayList<ClassDefinition>();
			for(final Class clazz : classes) {
				if(isNotTransformableClass(clazz)) {
					continue;
				}

				final ClassDefinition newDef = redefineOne(clazz);
				if(newDef != null) {
					reloaded.add(clazz);
					newDefs.add(newDef);
				} else {
					if(isDebug) {
						VMLog.info(LOG_CATEGORY, "Skipped " + clazz);
					}
				}
			}
			instAPI.redefineClasses(newDefs.toArray(new ClassDefinition[0]));
			return reloaded;
		} catch(final Throwable t) {
			BuiltInSelfTest.RECOMPILER.failIfEnabled(t);
			return Collections.emptySet();
		}
	}

	private ClassDefinition redefineOne(final Class clazz) {
		final ClassFileInfo info = classInformationService.getBytecodeForClass(clazz);
		if(info == null || thereIsNoReasonToRecompile(info)) {
			return null;
		}

		return new ClassDefinition(clazz, info.getBytesTrimmed());
	}


	private Set<Class> retransformAll(final Set<Class> classes) {
		try {
			final HashSet<Class> reloaded = makeContainerForClasses(classes.size());
			for(final Class clazz : classes) {
				if(isNotTransformableClass(clazz)) {
					continue;
				}
				reloaded.add(clazz);
			}
			instAPI.retransformClasses(reloaded.toArray(new Class[0]));
			return reloaded;
		} catch(final Throwable t) {
			BuiltInSelfTest.RECOMPILER.failIfEnabled(t);
			return Collections.emptySet();
		}
	}

	private boolean isThereReasonToRecompile(final ClassFileInfo info) {
		try {
			for (final MethodConsumerFactory mcf : methodConsumerFactories) {
				if (mcf != null && mcf.shouldProcess(info)) {
					return true;
				}
			}
			return false;
		} catch(final Throwable t) {
			BuiltInSelfTest.RECOMPILER.failIfEnabled(t);
			return false;
		}
	}

	private final boolean thereIsNoReasonToRecompile(final ClassFileInfo info) {
		return !isThereReasonToRecompile(info);
	}

	private byte[] transformImpl(final ClassLoader loader, final String slashName,
			final Class clazz, final byte[] bytes) {
		AgentInitialization.waitForAgentStartup();

		if(slashName == null || clazz != null && isNotTransformableClass(clazz)) {
			return null;
		}

		final ClassFileInfo classFile = new ClassFileInfo(bytes);
		if(classFile.hasNoName() || isNotTransformableClass(loader, classFile)) {
			return null;
		}

		if(thereIsNoReasonToRecompile(classFile)) {
			return null;
		}

		final String dotName = slashName.replace('/', '.');
		return recompileClass(loader, dotName, clazz, classFile);
	}
}
