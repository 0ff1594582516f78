package valvirel.core.java.lang;

import java.util.ArrayList;
import java.util.List;

import valvirel.core.Packages;
import valvirel.core.env.TraceExceptions;
import valvirel.core.trampolines.JavaLangTrampoline;

/** Removes the agent's frames (trampolines and their impls) from the stack traces the application reads. */
public class JavaLangTrampolineImpl extends JavaLangTrampoline {
    @Override
    protected StackTraceElement[] getStackTraceImpl(StackTraceElement[] trace) {
        List<StackTraceElement> kept = null;
        for (int i = 0; i < trace.length; i++) {
            boolean agentFrame = Packages.isObnonexPackageInt(trace[i].getClassName().replace('.', '/'));
            if (agentFrame && kept == null) {
                kept = new ArrayList<StackTraceElement>(trace.length);
                for (int j = 0; j < i; j++) {
                    kept.add(trace[j]);
                }
            } else if (!agentFrame && kept != null) {
                kept.add(trace[i]);
            }
        }
        return kept == null ? trace : kept.toArray(new StackTraceElement[0]);
    }

    @Override
    protected void createdImpl(Throwable t) {
        TraceExceptions.trace(t);
    }
}
