package valvirel.core.env;

import java.io.File;

import valvirel.core.trampolines.TrampolineInitializer;

/** Checks that the trampolines the core links to are the boot class path copies (core-t.jar), as rewritten JDK code needs. */
public final class TrampolineLoader {
    private static final String TRAMPOLINES_JAR = "core-t.jar";

    private TrampolineLoader() {
    }

    public static void bootup(String obnonexHome, JREInfo jreInfo, String coreJarName) {
        if (TrampolineInitializer.class.getClassLoader() != null) {
            throw new IllegalStateException("Trampolines of " + coreJarName + " are not loaded from the boot class path ("
                    + new File(obnonexHome, TRAMPOLINES_JAR) + ")");
        }
    }
}
