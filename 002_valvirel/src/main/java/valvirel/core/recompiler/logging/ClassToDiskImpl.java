/*
 * Writes class file bytes into the configured logging directory, either the result of a transform
 * or the raw bytes seen before it. The first instance with logging enabled deletes old .class
 * files throughout that directory tree. Saves are named by slash name, with a counter added for
 * redefined or pre-transform copies, and write errors are only logged.
 */
package valvirel.core.recompiler.logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.utils.ClassName;

final class ClassToDiskImpl extends ClassToDisk {
  private static final String CLASS_FILE_SUFFIX = ".class";
  private static final char PACKAGE_NAME_SEPARATOR = '_';
  private static final LogCategory LOG_CATEGORY = LogCategory.LOG_COMPILATION;

  /**
   * Set to true after a successful cleanup; once it is true, removeExistingClassFiles returns at
   * once, so later instances keep earlier output.
   */
  private static final AtomicBoolean existingClassFilesRemoved = new AtomicBoolean(false);

  /**
   * Both counters are static and atomic, so suffixes stay distinct across instances and threads.
   */
  private static final AtomicInteger saveRedefineIndex = new AtomicInteger(0);
  private static final AtomicInteger saveBeforeIndex = new AtomicInteger(0);

  private final RecompilerLoggingConfiguration loggingConfiguration;

  ClassToDiskImpl(RecompilerLoggingConfiguration loggingConfiguration) {
    this.loggingConfiguration = loggingConfiguration;

    if (loggingConfiguration.shouldLog()) {
      try {
        removeExistingClassFiles(loggingConfiguration.getDir());
        existingClassFilesRemoved.set(true);
      } catch (IOException error) {
        VMLog.error(LOG_CATEGORY, error);
      }
    }
  }

  private static void removeExistingClassFiles(File path) throws IOException {
    // This acts as a plain read of the flag; it is still false during the first walk, so recursive
    // calls clean subdirectories too.
    if (existingClassFilesRemoved.compareAndSet(true, true)) {
      return;
    }

    File[] files = path.listFiles();
    if (files != null) {
      for(final File file: files) {
        if (file.isFile() && file.getName().endsWith(CLASS_FILE_SUFFIX)) {
          file.delete();
        } else if (file.isDirectory()){
          removeExistingClassFiles(file);
        }
      }
    }
  }

  @Override
  public void saveToDisk(
      String slashName,
      boolean isAlreadyLoaded,
      ClassFileInfo classFileInfo) {

    if (!loggingConfiguration.shouldLog()) return;

    if (isAlreadyLoaded) {
      // Redefinitions of a/b/C are saved as a/b/C+1, a/b/C+2 and so on, so earlier versions are
      // not overwritten.
      slashName += "+" + saveRedefineIndex.incrementAndGet();
    }

    saveToDisk(slashName, classFileInfo.getBytes(), classFileInfo.getStartIndex(), classFileInfo.getLength());
  }

  @Override
  public void saveBeforeToDisk(
      ClassName className,
      byte[] code,
      int off,
      int len) {
    if (!loggingConfiguration.saveBefore()) return;

    // Pre-transform copies take a dash suffix such as a/b/C-1, which keeps them apart from the
    // plus-suffixed names of redefinitions.
    String slashName = className.getSlashName() + "-" + saveBeforeIndex.incrementAndGet();

    saveToDisk(slashName, code, off, len);
  }

  private void saveToDisk(String slashName, byte[] code, int off, int len) {
    try {
      final File filePath;
      // With package directories, a/b/C+1 is written to a/b/C+1.class under the directory; flat
      // mode writes a_b_C+1.class instead.
      if (loggingConfiguration.withPackagesAsDirs()) {
        // write a file to the full directory structure
        filePath = new File(loggingConfiguration.getDir(), slashName + CLASS_FILE_SUFFIX);
        // Creates the package directories on demand.
        if (filePath.getParent() != null) {
          new File(filePath.getParent()).mkdirs();
        }
      } else {
        // write a file with a flat filename instead of dir/filename
        filePath = new File(loggingConfiguration.getDir(), slashName.replace('/', PACKAGE_NAME_SEPARATOR) + CLASS_FILE_SUFFIX);
      }

      try (FileOutputStream fout = new FileOutputStream(filePath)) {
        fout.write(code, off, len);
        fout.flush();
      }
    } catch (Throwable error) {
      // A failed write is logged here and does not propagate to the caller.
      VMLog.error(LOG_CATEGORY, error);
    }
  }
}
