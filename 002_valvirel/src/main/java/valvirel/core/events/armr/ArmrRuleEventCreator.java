package valvirel.core.events.armr;

import renlera.api.ArmrBoolean;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrRule;

import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.events.TraceLogThrowable;
import valvirel.core.events.cef.CefEventType;
import valvirel.core.events.cef.CefSeverity;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.servlet.ServletServiceEvent;
import valvirel.core.utils.StringUtils;

/**
 * Static factories for ArmrRuleEvent. Each one fixes the event type and severity, and sets the
 * 'outcome' and 'reason' system extensions that describe the rule lifecycle step.
 */
public final class ArmrRuleEventCreator {

	/** The stacktrace delimiter. */
	private static final String STACKTRACE_DELIMITER = "\n";

	/**
	 * Creates an {@link ArmrRuleEvent} instance for execution of an {@link ArmrActionableRule}.
	 *
	 */
	@SuppressWarnings("boxing")
	public static ArmrRuleEvent createRuleExecutionEvent(final ArmrActionableRule rule, final String customMessage) {
		// The CEF severity is derived from the string form of the action's severity.
		ArmrRuleEvent event = new ArmrRuleEvent(rule, CefEventType.EXECUTE_RULE,
				CefSeverity.fromString(rule.getAction().getSeverity().toString()));

		ArmrAction action = rule.getAction();

		event.addSystemExtension("act", action.getActionType().getName().toString());
		event.addSystemExtension("msg", getCustomEventMessageOrDefault(action, customMessage));

		// The stack trace is added only when the rule asks for a full trace. HTTP metadata is
		// added only when a request is in progress.
		addStackTrace(rule, event);
		addHttpMetadatExtensions(event);

		return event;
	}

	/**
	 * Creates an {@link ArmrRuleEvent} instance for a failed {@link CefEventType#EXECUTE_RULE}.
	 */
	@SuppressWarnings("boxing")
	static ArmrRuleEvent createRuleExecutionFailureEvent(final ArmrRule rule, final String reason,
			final CefSeverity severity) {
		// The caller chooses the severity, unlike the other factories, which fix it.
		ArmrRuleEvent event = new ArmrRuleEvent(rule, CefEventType.EXECUTE_RULE, severity);
		outcomeFailure(event);
		event.addSystemExtension("reason", reason);
		return event;
	}

	/**
	 * Creates an {@link ArmrRuleEvent} instance for successfully loading an {@link ArmrRule}.
	 */
	@SuppressWarnings("boxing")
	static ArmrRuleEvent createRuleLoadEvent(final ArmrRule rule) {
		ArmrRuleEvent event = new ArmrRuleEvent(rule, CefEventType.LOAD_RULE, CefSeverity.LOW);
		outcomeSuccess(event);
		return event;
	}

	/**
	 * Creates an {@link ArmrRuleEvent} instance for successfully linking an {@link ArmrRule}.
	 */
	@SuppressWarnings("boxing")
	static ArmrRuleEvent createRuleLinkEvent(final ArmrRule rule) {
		ArmrRuleEvent event = new ArmrRuleEvent(rule, CefEventType.LINK_RULE, CefSeverity.LOW);
		outcomeSuccess(event);
		return event;
	}

	/**
	 * Creates an {@link ArmrRuleEvent} instance for skipped linking of an {@link ArmrRule}.
	 */
	@SuppressWarnings("boxing")
	static ArmrRuleEvent createRuleLinkSkippedEvent(final ArmrRule rule, final String reason) {
		// A skipped link sets no 'outcome'. The caller's reason goes into 'msg', while 'reason'
		// always holds the literal "skipped".
		ArmrRuleEvent event = new ArmrRuleEvent(rule, CefEventType.LINK_RULE, CefSeverity.LOW);
		event.addSystemExtension("msg", reason);
		event.addSystemExtension("reason", "skipped");
		return event;
	}

	/**
	 * Creates an {@link ArmrRuleEvent} instance for suppressed linking of an {@link ArmrRule}.
	 */
	@SuppressWarnings("boxing")
	static ArmrRuleEvent createRuleLinkSuppressedEvent(final ArmrRule rule, final String reason) {
		ArmrRuleEvent event = new ArmrRuleEvent(rule, CefEventType.LINK_RULE, CefSeverity.LOW);
		outcomeFailure(event);
		event.addSystemExtension("reason", reason);
		return event;
	}

	/**
	 * Creates an {@link ArmrRuleEvent} instance for a linking error of an
	 * {@link ArmrRule}.
	 */
	@SuppressWarnings("boxing")
	static ArmrRuleEvent createRuleLinkError(final ArmrRule rule, final String reason) {
		// Link and unlink errors are VERY_HIGH, while successful lifecycle steps are LOW.
		ArmrRuleEvent event = new ArmrRuleEvent(rule, CefEventType.LINK_RULE, CefSeverity.VERY_HIGH);
		outcomeFailure(event);
		event.addSystemExtension("reason", reason);
		return event;
	}

	/**
	 * Creates an {@link ArmrRuleEvent} instance for successfully unlinking an {@link ArmrRule}.
	 */
	@SuppressWarnings("boxing")
	static ArmrRuleEvent createRuleUninkEvent(final ArmrRule rule) {
		ArmrRuleEvent event = new ArmrRuleEvent(rule, CefEventType.UNLINK_RULE, CefSeverity.LOW);
		outcomeSuccess(event);
		return event;
	}

	/**
	 * Creates an {@link ArmrRuleEvent} instance for a failed {@link CefEventType#UNLINK_RULE}.
	 */
	@SuppressWarnings("boxing")
	static ArmrRuleEvent createRuleUnlinkFailureEvent(final ArmrRule rule, final String reason) {
		ArmrRuleEvent event = new ArmrRuleEvent(rule, CefEventType.UNLINK_RULE, CefSeverity.VERY_HIGH);
		outcomeFailure(event);
		event.addSystemExtension("reason", reason);
		return event;
	}

	/**
	 * Creates an {@link ArmrRuleEvent} instance for successfully unloading an {@link ArmrRule}.
	 */
	@SuppressWarnings("boxing")
	static ArmrRuleEvent createRuleUnloadEvent(final ArmrRule rule) {
		ArmrRuleEvent event = new ArmrRuleEvent(rule, CefEventType.UNLOAD_RULE, CefSeverity.LOW);
		outcomeSuccess(event);
		return event;
	}

    /**
     * Adds the stack trace when the rule asks for a full stack trace.
     *
     */
    @SuppressWarnings("boxing")
    private static void addStackTrace(ArmrActionableRule rule, ArmrRuleEvent event) {
        if (!ArmrRuleReader.isStacktraceFull(rule))
            return;
        // The throwable is created here, so the trace covers the call chain that led to this rule
        // execution. Frames are joined one per line.
        StackTraceElement[] stack = new TraceLogThrowable().getStackTrace();
        event.addSystemExtension("stacktrace", StringUtils.join(stack, STACKTRACE_DELIMITER));
    }

    /**
     * Adds the http metadat extensions.
     *
     */
    @SuppressWarnings("boxing")
    private static void addHttpMetadatExtensions(ArmrRuleEvent event) {
        // Any Throwable is caught, so a failure to read request data never stops the event from
        // being returned. The event just lacks some or all of the HTTP fields.
        try {
            ThreadEvent threadEvent = ServletServiceEvent.getCurrentEvent();
            // A null event means no servlet request is active on this thread, so no HTTP fields
            // are added.
            if (threadEvent == null)
                return;
            event.addSystemExtension("httpRequestUri", ServletServiceEvent.getHttpRequestURI(threadEvent));
            event.addSystemExtension("internalHttpRequestUri", ServletServiceEvent.getCurrentHttpRequestURI(threadEvent));
            event.addSystemExtension("httpRequestMethod", ServletServiceEvent.getHttpRequestMethod(threadEvent));
            event.addSystemExtension("remoteIpAddress", ServletServiceEvent.getCurrentRequestRemoteIpAddress(threadEvent));
            event.addSystemExtension("httpRemoteUser", ServletServiceEvent.getCurrentRequestRemoteUser(threadEvent));
            String sessionId = ServletServiceEvent.getCurrentHttpSessionID(threadEvent);
            // "Unknown" marks a missing session, so no 'httpSessionId' is written for it.
            if (!"Unknown".equals(sessionId)) {
                event.addSystemExtension("httpSessionId", sessionId);
            }
            String cookiesCsv = ServletServiceEvent.getHttpCookiesCsv(threadEvent);
            // A null or empty cookie string adds no 'httpCookies' extension.
            if (cookiesCsv != null && cookiesCsv.length() != 0) {
                event.addSystemExtension("httpCookies", cookiesCsv);
            }
        } catch (Throwable t) {
            BuiltInSelfTest.ARMR.failIfEnabled(t, "Failed to write HTTP metadata extensions");
        }

    }

    /**
     * Gets the action's log message, or the given default when it is empty.
     *
     * @param armrAction the armr action
     * @param ruleDefaultMessage the rule default message if action message is not provided
     * @return the action's log message or the default message
     */
    @SuppressWarnings("boxing")
    private static String getCustomEventMessageOrDefault(ArmrAction armrAction, final String ruleDefaultMessage) {
        // When the action's log message is empty, the caller's message is used instead.
        if (armrAction.getLogMessage().isEmpty() == ArmrBoolean.TRUE)
            return ruleDefaultMessage;
        return armrAction.getLogMessage().toString();
    }

    /**
     * Set the 'outcome' system extension to 'success'.
     *
     * @param ruleEvent The event where the extension is set.
     */
    @SuppressWarnings("boxing")
    private static void outcomeSuccess(ArmrRuleEvent ruleEvent) {
        ruleEvent.addSystemExtension("outcome", "success");
    }

    /**
     * Set the 'outcome' system extension to 'failure'.
     *
     * @param ruleEvent The event where the extension is set.
     */
    @SuppressWarnings("boxing")
    private static void outcomeFailure(ArmrRuleEvent ruleEvent) {
        ruleEvent.addSystemExtension("outcome", "failure");
    }
}
