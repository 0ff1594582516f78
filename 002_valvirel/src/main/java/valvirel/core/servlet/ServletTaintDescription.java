/*
 * Builds a TaintDescription whose extension map is filled from the servlet values that
 * ServletServiceEvent stored on a ThreadEvent. fromServletThreadEvent returns the shared
 * unavailable description for a null event and otherwise a new instance. The constructor copies
 * each non-null value under a fixed key.
 */
package valvirel.core.servlet;

import java.util.HashMap;
import java.util.Map;

import valvirel.core.cache.ThreadEvent;
import valvirel.core.tainting.TaintDescription;

final class ServletTaintDescription extends TaintDescription {
	static TaintDescription fromServletThreadEvent(ThreadEvent threadEvent) {
		if (threadEvent == null) {
			return UNAVAILABLE_REQUEST_DESCRIPTION;
		}
		return new ServletTaintDescription(threadEvent);
	}
	
	/**
	 * Sized for the six possible entries. A value missing from the event is left out rather than
	 * mapped to null.
	 */
	private final HashMap<String, String> extensions = new HashMap<String, String>(6);
	
	private ServletTaintDescription(ThreadEvent event) {
		String httpRequestUri = ServletServiceEvent.getHttpRequestURI(event);
		if (httpRequestUri != null) {
			extensions.put("httpRequestUri", httpRequestUri);
		}
		
		String internalHttpRequestUri = ServletServiceEvent.getCurrentHttpRequestURI(event);
		if (internalHttpRequestUri != null) {
			extensions.put("internalHttpRequestUri", internalHttpRequestUri);
		}
		
		String sessionId = ServletServiceEvent.getCurrentHttpSessionID(event);
		if (sessionId != null) {
			extensions.put("httpSessionId", sessionId);
		}
		
		String requestRemoteUser = ServletServiceEvent.getCurrentRequestRemoteUser(event);
		if (requestRemoteUser != null) {
			extensions.put("httpRemoteUser", requestRemoteUser);
		}
		
		String cookiesCsv = ServletServiceEvent.getHttpCookiesCsv(event);
		if (cookiesCsv != null) {
			extensions.put("httpCookies", cookiesCsv);
		}
		
		// Uses the same key as the non-HTTP description built in extractTaintData.
		String remoteIpAddress = ServletServiceEvent.getCurrentRequestRemoteIpAddress(event);
		if (remoteIpAddress != null) {
			extensions.put("remoteIpAddress", remoteIpAddress);
		}
	}
	
	@Override
	public Map<String, String> getExtensions() {
		// Returns the map itself, not a copy, so changes made by a caller show up in this
		// description.
		return extensions;
	}
}
