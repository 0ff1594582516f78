/*
 * Installs a class-file transformer with the JVM and keeps its bytecode rewriting in step with the
 * loaded classes. createAndInstall registers the transformer, which is not retransform-capable,
 * then redefines already-loaded classes that the initial ClassReloadChecker selects. Each class is
 * reloaded from its original .class resource, so the JVM passes those bytes back through
 * transform. transform reads the current ClassBytesTransformer under the read lock.
 * setNewTransformer swaps it and redefines the affected classes under the write lock. Every skip
 * or failure is reported to the CombinedPatchSensor rather than thrown.
 */
package valvirel.core.patch.cg;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A class patch {@link ClassFileTransformer} that uses a {@link ReentrantReadWriteLock} to protect its patching
 * algorithms ({@link #transform(ClassLoader, String, Class, ProtectionDomain, byte[])}), and to prevent a race condition with transformer replacement ({@link #setNewTransformer(ClassBytesTransformer)}).
 *
 */
final class ClassPatchTransformer implements ClassFileTransformer {
	
	static ClassPatchTransformer createAndInstall(
		ClassBytesTransformer initialTransformer,
		Instrumentation instrumentation,
		CombinedPatchSensor sensor
	) {
		ClassPatchTransformer transformer =
			new ClassPatchTransformer(
				instrumentation,
				sensor,
				initialTransformer);
		
		// With canRetransform false, the JVM calls this transformer on class loading and on
		// redefineClasses, but not on retransformClasses.
		boolean canRetransform = false;
		instrumentation.addTransformer(transformer, canRetransform);
		transformer.redefineLoadedClasses(
			ClassReloadChecker.forNewTransformer(initialTransformer),
			instrumentation,
			sensor);
		
		return transformer;
	}
	
	/**
	 * Guards bytesTransfomer. The thread holding the write lock may still take the read lock, so
	 * transform calls made by redefineClasses inside setNewTransformer do not deadlock.
	 */
	private final ReadWriteLock lock = new ReentrantReadWriteLock();
	private final Instrumentation instrumentation;
	private final CombinedPatchSensor sensor;

	private ClassBytesTransformer bytesTransfomer;
	
	private ClassPatchTransformer(
			Instrumentation instrumentation,
			CombinedPatchSensor patchSesnor,
			ClassBytesTransformer initialBytesTransformer) {
		this.instrumentation = instrumentation;
		this.sensor = patchSesnor;
		this.bytesTransfomer = initialBytesTransformer;
	}

	/**
	 * Transformation of a class using the current {@link #bytesTransfomer}.
	 */
	@Override
	public byte[] transform(
			final ClassLoader loader,
			final String className,
			final Class<?> classBeingRedefined,
			final ProtectionDomain protectionDomain,
			final byte[] classfileBuffer)
	throws IllegalClassFormatException {
		Lock patchLock = lock.readLock();
		patchLock.lock();
		try {
			return bytesTransfomer
				.transfrom(className, classfileBuffer);
		} finally {
			patchLock.unlock();
		}
	}

	/**
	 * Replaces {@link #bytesTransfomer} with an updated {@link ClassBytesTransformer}.
	 * 
	 * @see ClassReloadChecker
	 */
	void setNewTransformer(ClassBytesTransformer newBytesTransformer) {
		// The write lock waits for running transform calls to finish. It then blocks new ones
		// until the swap and the resulting redefinition complete.
		Lock updateLock = lock.writeLock();
		updateLock.lock();
		try {
			// The old transformer is kept so the checker can compare the two and pick the classes
			// whose output may differ.
			ClassBytesTransformer oldBytesTransformer = bytesTransfomer;
			bytesTransfomer = newBytesTransformer;
			redefineLoadedClasses(
				ClassReloadChecker.forChangedTransformer(newBytesTransformer, oldBytesTransformer),
				instrumentation,
				sensor);
		} finally {
			updateLock.unlock();
		}
	}

	private void redefineLoadedClasses(
			final ClassReloadChecker reloadPredicate,
			final Instrumentation inst,
			final CombinedPatchSensor sensor) {
		List<ClassDefinition> classesToRedefine = new ArrayList<>();
		/* class names are checked in their internal, slash-separated form */
		for (Class<?> cls: inst.getAllLoadedClasses()) {
			// Class.getName gives dotted binary names, so java.util.Map$Entry becomes
			// java/util/Map$Entry, which also forms the resource name java/util/Map$Entry.class.
			String slashName = cls.getName().replace('.', '/');
			if (reloadPredicate.shouldRetransform(slashName)) {
				if (! inst.isModifiableClass(cls)) {
					sensor.untransformableClass(slashName);
				} else {
					byte[] initialClass = getBytecodeForClass(cls, slashName);
					// A null here means no bytes were found or reading failed; the sensor has
					// already been told, and the class is left as loaded.
					if (initialClass != null) {
						/* we can only redefine if we have the original bytes */
						classesToRedefine.add(
							new ClassDefinition(cls, initialClass));
					}
				}
			}
		}
		if (! classesToRedefine.isEmpty()) {
			try {
				// The sensor hears of the batch before the JVM redefines it.
				sensor.redefineRequested(classesToRedefine);
				inst.redefineClasses(
					classesToRedefine.toArray(new ClassDefinition[0]));
			} catch (UnmodifiableClassException e) {
				/* not expected, we had a preliminary isModifiableClass check */
				sensor.unmodifiableClassFound(e);
			} catch (ClassNotFoundException notFound) {
				/* ignored */
			}
		}
	}
	
	/**
	 * Reads the class file through the class's own loader. Classes with a null loader are looked
	 * up through the system class loader's resources instead.
	 */
	private byte[] getBytecodeForClass(Class<?> clazz, String slashName) {
		try {
			ClassLoader loader = clazz.getClassLoader();
			String fileName = slashName + ".class";
			InputStream input =
				(loader != null)
					? loader.getResourceAsStream(fileName)
					: ClassLoader.getSystemResourceAsStream(fileName);
			if (input == null) {
				sensor.bytecodeNotFound(clazz);
				return null;
			}
			// available() only sizes the first buffer; the loop below reads until end of stream
			// regardless.
			ByteArrayOutputStream baos = new ByteArrayOutputStream(input.available());
			byte[] buffer = new byte[4 * 1024];
			for (int readCount = input.read(buffer); readCount >= 0; readCount = input.read(buffer)) {
				baos.write(buffer, 0, readCount);
			}
			return baos.toByteArray();
		} catch (Throwable failed) {
			sensor.bytecodeLoadingFailure(clazz, failed);
			return null;
		}
	}

}
