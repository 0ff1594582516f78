package valvirel.core.events;

import java.util.Arrays;

/**
 * Captures the stack trace logged with a rule event, without the agent's own frames on top.
 */
public class TraceLogThrowable extends Throwable {

    private static final long serialVersionUID = 1L;

    public TraceLogThrowable() {
        StackTraceElement[] stack = getStackTrace();
        int first = 0;
        while (first < stack.length && isAgentFrame(stack[first]))
            first++;
        setStackTrace(Arrays.copyOfRange(stack, first, stack.length));
    }

    private static boolean isAgentFrame(StackTraceElement frame) {
        return frame.getClassName().startsWith("valvirel.") || frame.getClassName().startsWith("renlera.");
    }
}
