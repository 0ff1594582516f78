package valvirel.core.env;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;
import java.util.Comparator;

import valvirel.core.config.DebugOptions;
import valvirel.core.config.Flag;

/**
 * Debug profile (option com.obnonex.BuiltInProfiler=&lt;number of threads&gt; or "all"): the threads that used the
 * most CPU time, with where they are now, shown when a self-test fails.
 */
public final class BuiltInProfiler {

    private static final String[] COMMANDS = Flag.getArrayValue(DebugOptions.BUILT_IN_PROFILER);

    private BuiltInProfiler() {}

    public static void showNow() {
        if (COMMANDS.length == 0) {
            return;
        }
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        if (!threads.isThreadCpuTimeSupported()) {
            System.err.println("Valvirel debug (BuiltInProfiler): thread CPU time is not supported by this JVM");
            return;
        }
        final long[] ids = threads.getAllThreadIds();
        final long[] cpuNanos = new long[ids.length];
        Integer[] order = new Integer[ids.length];
        for (int i = 0; i < ids.length; i++) {
            cpuNanos[i] = threads.getThreadCpuTime(ids[i]);
            order[i] = i;
        }
        Arrays.sort(order, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                return Long.compare(cpuNanos[b], cpuNanos[a]);
            }
        });
        int shown = COMMANDS[0].equals("all") ? ids.length : Math.min(ids.length, parseCount(COMMANDS[0]));
        System.err.println("Valvirel debug (BuiltInProfiler): top " + shown + " of " + ids.length + " threads by CPU time");
        for (int i = 0; i < shown; i++) {
            ThreadInfo info = threads.getThreadInfo(ids[order[i]], 1);
            if (info != null) {
                StackTraceElement[] top = info.getStackTrace();
                System.err.println(String.format("%8d ms  \"%s\" %s%s", cpuNanos[order[i]] / 1000000, info.getThreadName(),
                        info.getThreadState(), top.length > 0 ? " at " + top[0] : ""));
            }
        }
    }

    private static int parseCount(String command) {
        try {
            return Integer.parseInt(command);
        } catch (NumberFormatException notANumber) {
            return 10;
        }
    }
}
