/*
 * Keeps per-request servlet details (request URIs, method, session ID, remote and local addresses,
 * cookies, response object, CSRF flag) as keyed state on a ThreadEvent taken from one static
 * ThreadEventCache. Callers get an event from startEvent or getCurrentEvent and pass it to the
 * setters and getters. Each method that takes an event accepts null and then does nothing, returns
 * null or returns false. extractTaintData reads the stored values, builds a TaintDescription,
 * caches it on the event and pairs it with the given TaintSource.
 */
package valvirel.core.servlet;

import valvirel.core.cache.ThreadEvent;
import valvirel.core.cache.ThreadEventCache;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintDescription;
import valvirel.core.tainting.TaintSource;

public final class ServletServiceEvent {
	/**
	 * The one cache behind startEvent and getCurrentEvent, so every event this class uses comes
	 * from here.
	 */
	private static final ThreadEventCache EVENTS = new ThreadEventCache();

	// warning: it can return null!
	public static ThreadEvent startEvent() {
		return EVENTS.startEvent();
	}

	// warning: it can return null!
	public static ThreadEvent getCurrentEvent() {
		return EVENTS.getCurrentEvent();
	}

	/**
	 * A null event and an unset key both give null, so callers cannot tell them apart.
	 */
	static Object getCurrentStateValue(ThreadEvent event, Object key) {
		if (event != null) {
			return event.getState(key);
		}

		return null;
	}

	/**
	 * The boolean result tells a stored value apart from one dropped because the event was null.
	 */
	static boolean setCurrentState(ThreadEvent event, Object key, Object value) {
		if (event != null) {
			event.setState(key, value);
			return true;
		}

		return false;
	}

	/**
	 * Uses the current event rather than one passed in. With no event it returns the unavailable
	 * description and caches nothing.
	 */
	static TaintData extractTaintData(TaintSource taintSource) {
		ThreadEvent event = getCurrentEvent();
		if (event == null) {
			return new TaintData(taintSource, TaintDescription.UNAVAILABLE_REQUEST_DESCRIPTION);
		}

		// A cached description is reused only when the stored session ID equals
		// UNKNOWN_SESSION_ID. For a null or real session ID it is rebuilt from the current state,
		// so values set after an earlier call are picked up.
		TaintDescription taintDescription = getTaintDescription(event);
		if (taintDescription != null && SessionHandle.UNKNOWN_SESSION_ID.equals(ServletServiceEvent.getCurrentHttpSessionID(event))) {
			return new TaintData(taintSource, taintDescription);
		}
		try {
			// HTTP requests get the full servlet description; otherwise it holds only the stored
			// remote IP address. Example: IS_HTTP_REQUEST never set, so isHttpServletRequest gives
			// false and the key-value form is used.
			taintDescription = isHttpServletRequest(event) ? ServletTaintDescription.fromServletThreadEvent(event) :
					TaintDescription.fromKeyValuePair("remoteIpAddress", getCurrentRequestRemoteIpAddress(event));
		} catch (Throwable t) {
			// Any failure while building is reported to the servlet self-test when that is
			// enabled. It is then replaced by the unavailable description, so the caller still
			// gets a TaintData.
			if (BuiltInSelfTest.SERVLET.isEnabled()) {
				BuiltInSelfTest.SERVLET.fail(t);
			}
			taintDescription = TaintDescription.UNAVAILABLE_REQUEST_DESCRIPTION;
		}
		// Caching here is what lets a later call take the reuse branch above.
		setTaintDescription(event, taintDescription);
		return new TaintData(taintSource, taintDescription);
	}

	static void setHttpRequestURI(ThreadEvent event, String value) {
		if (event != null) {
			event.setState(ServletServiceEventKeys.HTTP_REQUEST_URI, value);
		}
	}
	
	/**
	 * The getters cast to String, so a non-String value stored under the same key through
	 * setCurrentState would throw ClassCastException.
	 */
	public static String getHttpRequestURI(final ThreadEvent event) {
		if (event != null) {
			return (String) event.getState(ServletServiceEventKeys.HTTP_REQUEST_URI);
		}
		
		return null;
	}
	
	/**
	 * Kept under its own key, separate from HTTP_REQUEST_URI; the taint description reports it as
	 * internalHttpRequestUri.
	 */
	public static void setCurrentHttpRequestURI(final ThreadEvent event, String value) {
		if (event != null) {
			event.setState(ServletServiceEventKeys.HTTP_CURRENT_REQUEST_URI, value);
		}
	}
	
	public static String getCurrentHttpRequestURI(final ThreadEvent event) {
		if (event != null) {
			return (String) event.getState(ServletServiceEventKeys.HTTP_CURRENT_REQUEST_URI);
		}
		
		return null;
	}

	static void setHttpRequestMethod(ThreadEvent event, String value) {
		if (event != null) {
			event.setState(ServletServiceEventKeys.HTTP_REQUEST_METHOD, value);
		}
	}

	public static String getHttpRequestMethod(ThreadEvent event) {
		if (event != null) {
			return (String) event.getState(ServletServiceEventKeys.HTTP_REQUEST_METHOD);
		}

		return null;
	}

	/**
	 * extractTaintData compares this value with UNKNOWN_SESSION_ID to decide whether to reuse a
	 * cached description.
	 */
	static void setHttpSessionID(ThreadEvent event, String value) {
		if (event != null) {
			event.setState(ServletServiceEventKeys.REQUEST_HTTP_SESSION_ID, value);
		}
	}

	public static String getCurrentHttpSessionID(ThreadEvent event) {
		if (event != null) {
			return (String) event.getState(ServletServiceEventKeys.REQUEST_HTTP_SESSION_ID);
		}

		return null;
	}

	static void setRequestRemoteIpAddress(ThreadEvent event, String value) {
		if (event != null) {
			event.setState(ServletServiceEventKeys.REQUEST_REMOTE_IP_ADDRESS, value);
		}
	}

	public static String getCurrentRequestRemoteIpAddress(ThreadEvent event) {
		if (event != null) {
			return (String) event.getState(ServletServiceEventKeys.REQUEST_REMOTE_IP_ADDRESS);
		}

		return null;
	}

	static void setRequestRemoteUser(ThreadEvent event, String value) {
		if (event != null) {
			event.setState(ServletServiceEventKeys.REQUEST_REMOTE_USER, value);
		}
	}

	public static String getCurrentRequestRemoteUser(ThreadEvent event) {
		if (event != null) {
			return (String) event.getState(ServletServiceEventKeys.REQUEST_REMOTE_USER);
		}
		
		return null;
	}

	/**
	 * Stored as a plain Object, so callers of getCurrentServletResponse must cast it themselves.
	 */
	static void setServletResponse(ThreadEvent event, Object value) {
		if (event != null) {
			event.setState(ServletServiceEventKeys.SERVLET_RESPONSE, value);
		}
	}

	static Object getCurrentServletResponse(ThreadEvent event) {
		if (event != null) {
			return event.getState(ServletServiceEventKeys.SERVLET_RESPONSE);
		}

		return null;
	}

	static void setRequestLocalAddress(ThreadEvent event, String value) {
		if (event != null) {
			event.setState(ServletServiceEventKeys.REQUEST_LOCAL_IP_ADDRESS, value);
		}
	}

	public static String getCurrentRequestLocalAddress(ThreadEvent event) {
		if (event != null) {
			return (String) event.getState(ServletServiceEventKeys.REQUEST_LOCAL_IP_ADDRESS);
		}
		
		return null;
	}

	/**
	 * The port is kept as a String, not a number.
	 */
	static void setRequestLocalPort(ThreadEvent event, String value) {
		if (event != null) {
			event.setState(ServletServiceEventKeys.REQUEST_LOCAL_PORT, value);
		}
	}

	public static String getCurrentRequestLocalPort(ThreadEvent event) {
		if (event != null) {
			return (String) event.getState(ServletServiceEventKeys.REQUEST_LOCAL_PORT);
		}
		
		return null;
	}
	
	static void setLocalName(ThreadEvent event, String value) {
		if (event != null) {
			event.setState(ServletServiceEventKeys.LOCAL_NAME, value);
		}
	}

	static String getCurrentLocalName(ThreadEvent event) {
		if (event != null) {
			return (String) event.getState(ServletServiceEventKeys.LOCAL_NAME);
		}
		
		return null;
	}
	
	static void setServerName(ThreadEvent event, String value) {
		if (event != null) {
			event.setState(ServletServiceEventKeys.REQUEST_SERVER_NAME, value);
		}
	}

	static String getCurrentServerName(ThreadEvent event) {
		if (event != null) {
			return (String) event.getState(ServletServiceEventKeys.REQUEST_SERVER_NAME);
		}
		
		return null;
	}
	
	/**
	 * The primitive is boxed with Boolean.valueOf, which gives Boolean.TRUE for true, so the
	 * identity test in isHttpServletRequest matches.
	 */
	static void seenHttpServletRequest(ThreadEvent event, boolean isHttpServletRequest) {
		if (event != null) {
			event.setState(ServletServiceEventKeys.IS_HTTP_REQUEST, isHttpServletRequest);
		}
	}

	static boolean isHttpServletRequest(ThreadEvent event) {
		if (event != null) {
			return event.getState(ServletServiceEventKeys.IS_HTTP_REQUEST) == Boolean.TRUE;
		}

		return false;
	}
	
	/**
	 * Cookies are held as a single CSV string and copied unchanged into the taint description as
	 * httpCookies.
	 */
	static void setHttpCookiesCsv(ThreadEvent event, String value) {
		if (event != null) {
			event.setState(ServletServiceEventKeys.REQUEST_HTTP_COOKIES_CSV, value);
		}
	}

	public static String getHttpCookiesCsv(ThreadEvent event) {
		if (event != null) {
			return (String) event.getState(ServletServiceEventKeys.REQUEST_HTTP_COOKIES_CSV);
		}
		
		return null;
	}

	/**
	 * Used only by extractTaintData.
	 */
	private static void setTaintDescription(ThreadEvent event, TaintDescription taintDescription) {
		if (event != null) {
			event.setState(ServletServiceEventKeys.SERVLET_REQUEST_TAINT_DESCRIPTION, taintDescription);
		}
	}

	private static TaintDescription getTaintDescription(final ThreadEvent event) {
		if (event != null) {
			return (TaintDescription) event.getState(ServletServiceEventKeys.SERVLET_REQUEST_TAINT_DESCRIPTION);
		}
		
		return null;
	}

	static void csrfOriginValidationFailed(ThreadEvent event) {
		if (event != null) {
			event.setState(ServletServiceEventKeys.CSRF_ORIGIN_VALIDATION_FAILED, Boolean.TRUE);
		}
	}

	/**
	 * Any non-null value under the key counts as failed, including one stored through
	 * setCurrentState.
	 */
	static boolean hasCSRFOriginValidationFailed(ThreadEvent event) {
		if (event != null) {
			return event.getState(ServletServiceEventKeys.CSRF_ORIGIN_VALIDATION_FAILED) != null;
		}

		return false;
	}
}
