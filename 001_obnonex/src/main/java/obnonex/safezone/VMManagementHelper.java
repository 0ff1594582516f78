package obnonex.safezone;

import java.lang.management.ManagementFactory;
import java.util.Collections;
import java.util.List;

import obnonex.Messages;
import obnonex.properties.ObnonexProperties;

/**
 * Process id and JVM arguments of the protected program.
 */
final class VMManagementHelper {

    private static final String FALLBACK_PID = "0";

    private VMManagementHelper() {
    }

    static PidResult getPidResult() {
        try {
            return new PidResult(String.valueOf(ProcessHandle.current().pid()), null);
        } catch (final Throwable error) {
            return new PidResult(FALLBACK_PID, error);
        }
    }

    static boolean probeJavaVM(final ObnonexProperties obnonexProperties) {
        return obnonexProperties.getObnonexBooleanOrTrue("ProbeJavaVM");
    }

    static List<String> getVmArguments(final Logger logger) {
        try {
            return ManagementFactory.getRuntimeMXBean().getInputArguments();
        } catch (final Exception e) {
            logger.warning(Messages.failedToGetVMArguments(e));
            return Collections.emptyList();
        }
    }

    static final class PidResult {

        private final String pid;
        private final Throwable error;

        private PidResult(final String pid, final Throwable error) {
            this.pid = pid;
            this.error = error;
        }

        String getPid() {
            return pid;
        }

        boolean hasError() {
            return error != null;
        }

        Throwable getError() {
            return error;
        }
    }
}
