package valvirel.core.servlet;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import valvirel.core.accessors.HttpSessionAccessor;
import valvirel.core.accessors.ServletRequestAccessor;
import valvirel.core.armr.http.HttpRuleService;
import valvirel.core.armr.http.HttpRuleStorage;
import valvirel.core.logging.BuiltInSelfTest;

/**
 * Session fixation protection that gives an authenticated session a new session ID once, keeping
 * its attributes.
 */
public class SessionHandle {
	/*
	 * Attribute name used to determine whether session fixation
	 * protection happened or not.
	 */
	static final String		SESSION_ID_REGENERATED_ATTRIBUTE_NAME	= "_OBNONEX_SESSION_ID_REGENERATED";
	/*
	 * Attribute value used to determine whether session fixation
	 * protection happened or not.
	 */
	private static final String	SESSION_ID_REGENERATED_ATTRIBUTE_VALUE	= "TRUE";
	
	/**
	 * ServletServiceEvent compares the stored session ID with this value to decide whether a
	 * cached taint description may be reused.
	 */
	public static final String	UNKNOWN_SESSION_ID						= "Unknown";

	private final HttpRuleService httpRuleService;
	
	final private HttpSessionAccessor	httpSessionAccess;
	final private ServletRequestAccessor	servletRequestAccess;

	public SessionHandle(final HttpRuleService httpRuleService, final HttpSessionAccessor httpSessionAccess, final ServletRequestAccessor servletRequestAccess) {
		this.httpRuleService = httpRuleService;
		this.httpSessionAccess = httpSessionAccess;
		this.servletRequestAccess = servletRequestAccess;
	}
	
	public boolean isRuleEnabled() {
		HttpRuleStorage httpRuleStorage = this.httpRuleService.getHttpRuleStorage();

		return httpRuleStorage != null && httpRuleStorage.hasAuthenticateSessionRule();
	}

	/*
	 * Regenerates the session ID of the request to prevent session fixation,
	 * if the rule is enabled and regeneration is allowed.
	 */
	synchronized void regenerateSessionID(final Object httpServletRequest) {
		// Both regeneration methods lock this instance and the lock is reentrant, so the nested
		// call does not block. Regenerations through one handle run one at a time.
		if (this.isRuleEnabled() && this.isSessionIDRegenerationAllowed(httpServletRequest)) {
			this.regenerateSessionId(httpServletRequest);
		}
	}

	/*
	 * Regeneration is allowed only for an existing session with an
	 * authenticated user, and only if the session ID has not already been
	 * regenerated, so that it does not happen more than once.
	 */
	boolean isSessionIDRegenerationAllowed(final Object httpServletRequest) {
		Object httpSession = SessionAccessUtils.getSession(this.servletRequestAccess, httpServletRequest);
		if (httpSession == null) {

			return false;
		}

		Object userPrincipal = this.servletRequestAccess.getUserPrincipalOrNull(httpServletRequest);
		if (userPrincipal == null) {
			return false;
		}
		
		String hasSIDbeenRegenerated;
		try {
			hasSIDbeenRegenerated = (String) this.httpSessionAccess.getAttribute(httpSession, SessionHandle.SESSION_ID_REGENERATED_ATTRIBUTE_NAME);
		} catch (IllegalStateException ise) {
			// A session that is already invalidated throws here, and it is treated as not
			// eligible.
			return false;
		}
			
		// Any value other than the marker counts as not yet regenerated.
		return hasSIDbeenRegenerated == null || !hasSIDbeenRegenerated.equals(SessionHandle.SESSION_ID_REGENERATED_ATTRIBUTE_VALUE);
	}

	/*
	 * Regenerate session ID to prevent session fixation.
	 */
	synchronized void regenerateSessionId(final Object httpServletRequest) {
		Object httpSession = SessionAccessUtils.getSession(this.servletRequestAccess, httpServletRequest);
		if (httpSession == null) {

			return;
		}

		// Get the session data before we invalidate.
		HashMap<String, Object> tempMap = this.copySessionAttributes(httpSession);

		// Invalidate disposes of the old session.
		this.httpSessionAccess.invalidate(httpSession);

		// A new session with a new session ID is created here, so the
		// reference is re-initialised.
		try {
			// If creating the new session fails, the old one is already invalidated and the copied
			// attributes are dropped.
			httpSession = this.servletRequestAccess.getSessionOrNull(httpServletRequest, true);
		} catch (Throwable t) {
			if (BuiltInSelfTest.SERVLET.isEnabled()) {
				BuiltInSelfTest.SERVLET.fail(t);
			}

			return;
		}

		this.addAttributesToSession(tempMap, httpSession);

		// The marker is set after the copy-back, so the new session always carries it. From then
		// on isSessionIDRegenerationAllowed returns false for this session.
		this.setSessionFixationAttributeFlag(httpSession);
	}

	void setSessionFixationAttributeFlag(final Object httpSession) {
		// - Set marker attribute to record the fact that session fixation
		// protection has happened.
		this.httpSessionAccess.setAttribute(httpSession, SESSION_ID_REGENERATED_ATTRIBUTE_NAME, SESSION_ID_REGENERATED_ATTRIBUTE_VALUE);
	}

	// - Copy attributes to be preserved to a temporary structure.
	HashMap<String, Object> copySessionAttributes(final Object httpSession) {
		HashMap<String, Object> tempMap = new HashMap<String, Object>();
		// A null session yields an empty map, which addAttributesToSession then ignores.
		if (httpSession == null) {
			return tempMap;
		}
		
		Enumeration<String> attributeNames = this.httpSessionAccess.getAttributeNames(httpSession);
		while (attributeNames.hasMoreElements()) {
			String attributeName = attributeNames.nextElement();
			tempMap.put(attributeName, this.httpSessionAccess.getAttribute(httpSession, attributeName));
		}
		
		return tempMap;
	}

	// - Copy attributes back from the temporary structure into the new session
	// object.
	void addAttributesToSession(final Map<String, Object> attributes, final Object httpSession) {
		// Nothing is copied for a null or empty map or a null session.
		if (attributes == null || attributes.isEmpty() || httpSession == null) {

			return;
		}

		for (Map.Entry<String, Object> entry : attributes.entrySet()) {
			this.httpSessionAccess.setAttribute(httpSession, entry.getKey(), entry.getValue());
		}
	}
}
