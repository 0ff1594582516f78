package valvirel.core.servlet;

/**
 * WebLogic's weblogic.servlet.jsp.JspWriterImpl is zombied (AgentInitialization): ServletResponseTraps leaves it
 * unproxied and MethodHookConsumerFactory leaves its bodies alone. Registered for it; it adds no hook of its own yet.
 */
public final class WeblogicJspWriterTrampolineImpl {
}
