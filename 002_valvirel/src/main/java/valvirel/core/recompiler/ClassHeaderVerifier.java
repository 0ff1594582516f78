/*
 * Checks a class file's header just before the class is defined. It first logs loading for classes
 * whose names start with configured prefixes, then passes the raw bytes to a ClassToDisk for a
 * pre-transform copy. Finally it rejects input that is too short, has the wrong magic number, or
 * has a version the host JRE cannot run. make parses the prefix list once, and each
 * verifyClassHeader call reads only that list and the host major version.
 */
package valvirel.core.recompiler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import valvirel.core.env.JREInfo;
import valvirel.core.recompiler.logging.ClassToDisk;
import valvirel.core.utils.ByteUtils;
import valvirel.core.utils.ClassName;

public final class ClassHeaderVerifier {
  /**
   * Read once at class initialization, and every version check compares against this host value.
   */
  private final static int JRE_MAJOR_CLASS_VERSION =
      JREInfo.getHostInfo().getMajorClassVersion();

  private final List<ClassName> verboseLoadingClasses;

  public static ClassHeaderVerifier make(String[] verboseLoadingClassNames) {
    return new ClassHeaderVerifier(parseVerboseClassLoading(verboseLoadingClassNames));
  }

  /**
   * An empty input gives a shared empty list, so verifyClassHeader skips logging with a cheap
   * isEmpty test.
   */
  private static List<ClassName> parseVerboseClassLoading(String[] verboseLoadingClassNames) {
    if (verboseLoadingClassNames.length == 0)
      return Collections.emptyList();

    final List<ClassName> result = new ArrayList<>(verboseLoadingClassNames.length);
    for(String next: verboseLoadingClassNames) {
      result.add(ClassName.fromDotName(next));
    }
    return result;
  }

  private ClassHeaderVerifier(List<ClassName> verboseLoadingClasses) {
    this.verboseLoadingClasses = verboseLoadingClasses;
  }

  void verifyClassHeader(boolean isDebug, String name, byte[] code, int off, int len, ClassToDisk classToDisk) {
    // name may be null, e.g. when a class is redefined

    ClassName clazzName = ClassName.fromDotName(name);
    if (!verboseLoadingClasses.isEmpty() && name != null) {
      logVerboseClassLoading(clazzName, code, off, len, name);
    }

    classToDisk.saveBeforeToDisk(clazzName, code, off, len);

    // Eight bytes are the minimum header: four of magic, two of minor version and two of major
    // version.
    if (len < 8)
        throw classFormatErrorDuringLoading(isDebug, toClassNameOrEmpty(name),
            "Incompatible magic value in class file " + toClassNameOrEmpty(name),
            code, off, len);

    int magic = ByteUtils.intValue(code, off);
    if (magic != 0xcafebabe) {
        // The int is signed, so masking prints it as unsigned; for example, bytes FF FF FF FF read
        // as -1 and are reported as 4294967295.
        long unsigned = magic & 0xFFFFffffL;
        throw classFormatErrorDuringLoading(isDebug, toClassNameOrEmpty(name),
            "Incompatible magic value " + unsigned + " in class file" + toClassNameOrEmpty(name),
            code, off, len);
        
    }
    off += 4;

    // Both versions are big-endian 16-bit values, and the post-increments walk off through header
    // bytes 4 to 7.
    int minorVersion = (((code[off++]) & 0xff) << 8) | ((code[off++]) & 0xff);
    int majorVersion = (((code[off++]) & 0xff) << 8) | ((code[off++]) & 0xff);
    if (!isValidMajorMinorVersion(majorVersion, minorVersion)) {
        throw new UnsupportedClassVersionError(toClassNameOrEmpty(name)
                + "Unsupported major.minor version " + majorVersion
                + "." + minorVersion);
    }
  }

  static void logClassLoading(String className, String name) {
    System.out.println("Examplecorp debug (com.obnonex.VerboseClassLoading): " +
        "Loading '" + className + "', provided name '" + name + "'");
  }

  /**
   * This is a prefix match on slash names, so one configured package covers every class beneath
   * it, and a class matching several prefixes is logged once per match.
   */
  private void logVerboseClassLoading( ClassName className, byte[] code, int off, int len, String name) {
    for(ClassName next: verboseLoadingClasses) {
      if (className.getSlashName().startsWith(next.getSlashName())) {
        logClassLoading(className.getSlashName(), name);
      }
    }
  }

  /**
   * Any lower major version passes, but at the host's own major version only minor 0 does; with
   * host 52, versions 51.3 and 52.0 pass while 52.3 fails.
   */
  private static boolean isValidMajorMinorVersion(int majorVersion, int minorVersion) {
    return majorVersion < JRE_MAJOR_CLASS_VERSION
        || majorVersion == JRE_MAJOR_CLASS_VERSION && minorVersion == 0;
  }

  private static String toClassNameOrEmpty(String name) {
    // Turns a.b.C into "a/b/C: " as a message prefix, while null gives no prefix.
    return name == null ? "" : name.replace('.', '/').concat(": ");
  }

  private static ClassFormatError classFormatErrorDuringLoading(boolean isDebug, String classNameOrEmpty, String message,  byte[] classFile, int off, int len) {
    return ClassReaderVerifier.classFileErrorDuringLoading(isDebug, classNameOrEmpty, new ClassFormatError(message), message, classFile, off, len);
  }
}
