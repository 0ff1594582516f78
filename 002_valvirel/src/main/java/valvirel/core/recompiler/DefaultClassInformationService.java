/*
 * Answers questions about loaded classes through the Instrumentation handle and internal JDK
 * classes. It lists loaded classes, reads a class's .class resource back through its loader, and
 * tests whether a class is VM-anonymous or extends the internal magic accessor base. The accessor
 * base class is looked up once per instance in the constructor.
 */
package valvirel.core.recompiler;

import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.util.Arrays;

import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.utils.MethodAccess;

public class DefaultClassInformationService implements ClassInformationService {
  private static final MethodAccess<?> isVMAnonymousClass = new MethodAccess<>("sun/reflect/misc/ReflectUtil.isVMAnonymousClass(Ljava/lang/Class;)Z");

  private final Instrumentation inst;
  private final Class<?> magicAccessorImpl;

  public DefaultClassInformationService(Instrumentation inst) {
    this.inst = inst;
    this.magicAccessorImpl = getMagicAccessor();
  }

  @Override
  public Class<?>[] getAllLoadedClasses() {
    return inst.getAllLoadedClasses();
  }

  @Override
  public ClassFileInfo getBytecodeForClass(Class<?> clazz) {
    // Resource bytes are returned only when ClassFileInfo finds them compatible with the loaded
    // class; otherwise the result is null.
    ClassFileInfo info = getBytecodeForClass(clazz.getClassLoader(), clazz.getName().replace('.', '/'));
    if (info != null && info.isCompatible(clazz)) {
      return info;
    } else {
      return null;
    }
  }

  @Override
  public ClassFileInfo getBytecodeForClass(ClassLoader loader, String slashName) {
    try {
      String fileName = slashName + ".class";
      // A null loader stands for the bootstrap loader, so system resources are searched instead.
      InputStream input = loader != null ? loader.getResourceAsStream(fileName) : ClassLoader.getSystemResourceAsStream(fileName);
      if (input == null) {
        return null;
      } else {
        // The buffer is sized from available(). The loop reads until the buffer is full or read
        // returns -1, and a short result is trimmed with copyOf.
        byte[] bytecode = new byte[input.available()];
        int total = 0;
        int add;

        while(total < bytecode.length && (add = input.read(bytecode, total, bytecode.length - total)) >= 0) {
          total += add;
        }

        input.close();
        if (total < bytecode.length) {
          bytecode = Arrays.copyOf(bytecode, total);
        }

        return new ClassFileInfo(bytecode);
      }
    } catch (Throwable failed) {
      BuiltInSelfTest.RECOMPILER.failIfEnabled(failed);
      return null;
    }
  }

  @Override
  public boolean isVMAnonymousClass(final Class<?> clazz) {
    if (isVMAnonymousClass.isSupported()) {
      return isVMAnonymousClass.invokeBoolean(null, clazz);
    } else {
      // Without the reflective helper, a slash in the class name is taken as the VM-anonymous
      // marker.
      return clazz.getName().indexOf("/") > -1;
    }
  }

  @Override
  public boolean isMagicAccessorClass(Class<?> clazz) {
    return magicAccessorImpl.isAssignableFrom(clazz);
  }

  /**
   * Tries the sun.reflect name first, then the jdk.internal.reflect name; if neither loads, the
   * self-test fails and null is returned.
   */
  private static Class<?> getMagicAccessor() {
    try {
      return Class.forName("sun.reflect.MagicAccessorImpl", false, null);
    } catch (ClassNotFoundException missing) {
      try {
        return Class.forName("jdk.internal.reflect.MagicAccessorImpl");
      } catch (ClassNotFoundException missing2) {
        BuiltInSelfTest.RECOMPILER.fail("sun.reflect.MagicAccessorImpl not found");
        return null;
      }
    }
  }
}
