package valvirel.core.servlet;

/**
 * WebLogic's weblogic.servlet.internal.ServletOutputStreamImpl is zombied (AgentInitialization): it is never proxied
 * and MethodHookConsumerFactory leaves its bodies alone. Registered for it; it adds no hook of its own yet.
 */
public final class WeblogicServletOutputStreamTrampolineImpl {
}
