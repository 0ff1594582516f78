package valvirel.core.env;

import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;

/** Defects of the host JVM that the agent cannot live with, and workarounds for the others. */
public final class JVMBugs {

    private JVMBugs() {}

    /**
     * The enhanced class redefinition of DCEVM ("Dynamic Code Evolution" VMs, JBR with
     * -XX:+AllowEnhancedClassRedefinition) crashes the JVM when String, StringBuilder, Class... are redefined,
     * which the agent does for every loaded class.
     */
    public static boolean hasFatalBugs() {
        if (String.valueOf(System.getProperty("java.vm.name")).contains("Dynamic Code Evolution")) {
            return true;
        }
        try {
            return ManagementFactory.getRuntimeMXBean().getInputArguments().contains("-XX:+AllowEnhancedClassRedefinition");
        } catch (Throwable unavailable) { // called before VMLog is configured
            return false;
        }
    }

    /** No known defect of the supported JVMs needs a workaround through the instrumentation API. */
    public static void applyWorkarounds(Instrumentation instrumentation) {
    }

    /** OS name when ManagementFactory.getOperatingSystemMXBean() fails on this JVM. */
    public static String getOsName() {
        return System.getProperty("os.name");
    }
}
