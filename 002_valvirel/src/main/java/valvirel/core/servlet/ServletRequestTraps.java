/*
 * Wraps servlet and filter invocations, and the request accessor calls made inside them, with
 * security checks, input validation, sanitization and taint tracking. doFilter and servletService
 * both go through processServletRequest, which opens a ThreadEvent, records request context, runs
 * the method, CSRF, header and session checks, and then invokes the real servlet or filter. The
 * accessor traps read from the container and check the CSRF origin outcome first. They then
 * validate through HttpRuleService, sanitize, and taint what they return. Request body streams and
 * readers are wrapped in proxies and cached in the current event, so repeated calls return the
 * same wrapper. The static trackRequestContext flag and the current ThreadEvent are the state
 * these calls share.
 */
package valvirel.core.servlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

import valvirel.core.access.CollectionsAccess;
import valvirel.core.access.IteratorAccess;
import valvirel.core.access.MapAccess;
import valvirel.core.access.MapEntryAccess;
import valvirel.core.accessors.CookieAccessor;
import valvirel.core.accessors.FilterAccessor;
import valvirel.core.accessors.HttpSessionAccessor;
import valvirel.core.accessors.ServletAccessor;
import valvirel.core.accessors.ServletAccessors;
import valvirel.core.accessors.ServletInputStreamAccessor;
import valvirel.core.accessors.ServletRequestAccessor;
import valvirel.core.accessors.ServletResponseAccessor;
import valvirel.core.agent.config.ReloadableValue;
import valvirel.core.armr.http.HttpRuleService;
import valvirel.core.armr.sanitization.SanitizationBackend;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.deserial.DeserialBackend;
import valvirel.core.env.ServletApiVersion;
import valvirel.core.events.cef.CefLogUtils;
import valvirel.core.exception.UncatchableThrowable;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;
import valvirel.core.security.io.SecureBufferedReaderProxy;
import valvirel.core.security.io.SecureInputStreamProxy;
import valvirel.core.security.io.SecureReaderProxy;
import valvirel.core.security.io.SecureServletInputStreamProxy;
import valvirel.core.security.sanitize.LoggingDetails;
import valvirel.core.security.sanitize.SanitizerResult;
import valvirel.core.tainting.TaintDataFactory;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.Tainter;
import valvirel.core.tainting.TaintingService;
import valvirel.core.utils.StringUtils;
import valvirel.core.utils.ThrowableUtils;

public final class ServletRequestTraps {
	private static final LogCategory LOG_CATEGORY = LogCategory.HTTP;
	/**
	 * Shared by every instance and read on each request by setHttpSecurityStates; volatile so a
	 * change made from any thread is seen by request threads. Left false, no request context is
	 * recorded at all.
	 */
	private static volatile boolean trackRequestContext = false;
	private final boolean isDebug;

	private final CsrfStpHandle csrfStpHandle;
	private final CSRFOriginsHandle csrfOriginsHandle;
	private final HeaderHandle headerHandle;
	private final SessionHandle sessionHandle;
	/**
	 * Package-visible and not final, unlike most fields. Every trap and both list types below use
	 * it to taint the values they return.
	 */
	Tainter tainter;
	private CookieTainter cookieTainter;
	private final InputValidationHandle inputValidationHandle;
	private final HttpRuleService httpRuleService;
	private final DeserialBackend deserialBackend;
	private final ServletInputStreamAccessor servletInputStreamAccessor;
	private final ReloadableValue<Boolean> shouldReduceTaintMetadata;
	private final String servletInputStreamFqn;
	private final CookieAccessor cookieAccess;
	private final FilterAccessor filterAccess;
	private final HttpSessionAccessor httpSessionAccess;
	private final ServletAccessor servletAccess;
	private final ServletRequestAccessor servletRequestAccess;
	private final ServletResponseAccessor servletResponseAccess;
	private final ServletSecurityController servletSecurityController;
	private final ServletApiVersion servletApiVersion;

	/**
	 * Each handle receives only the accessors it needs, and all of them share one HttpRuleService.
	 * Their rule state therefore comes from the same service that the traps in this class query
	 * directly.
	 */
	public ServletRequestTraps(
			boolean isDebug,
			// base services
			HttpRuleService httpRuleService, TaintingService taintingService,
			DeserialBackend deserialBackend, ReloadableValue<String> optionalSessionCookieName,
			ServletAccessors servletAccessors,
			// Configuration
			TaintDataFactory taintDataFactory,
			ReloadableValue<Boolean> shouldReduceTaintMetadata,
			ServletApiVersion servletApiVersion
	) {
		this.isDebug = isDebug;
		this.inputValidationHandle = new InputValidationHandle(httpRuleService, servletAccessors.cookieAccess);
		this.httpRuleService = httpRuleService;
		this.headerHandle = new HeaderHandle(httpRuleService, servletAccessors.getServletResponseAccessor());
		this.csrfStpHandle = new CsrfStpHandle(new CsrfStpBackend(httpRuleService),
				servletAccessors.httpSessionAccess,
				servletAccessors.getServletRequestAccessor(),
				servletAccessors.getServletResponseAccessor()
		);
		this.csrfOriginsHandle = new CSRFOriginsHandle(servletAccessors.cookieAccess,
				servletAccessors.getServletRequestAccessor(),
				httpRuleService, optionalSessionCookieName
		);
		this.sessionHandle = new SessionHandle(
				httpRuleService, servletAccessors.httpSessionAccess,
				servletAccessors.getServletRequestAccessor()
		);
		this.cookieTainter = new CookieTainter(taintingService, servletAccessors.cookieAccess, taintDataFactory);
		this.tainter = new Tainter(taintingService, TaintSource.HTTP_SERVLET, taintDataFactory);
		this.deserialBackend = deserialBackend;
		this.cookieAccess = servletAccessors.cookieAccess;
		this.filterAccess = servletAccessors.getFilterAccessor();
		this.httpSessionAccess = servletAccessors.httpSessionAccess;
		this.servletAccess = servletAccessors.getServletAccessor();
		this.servletRequestAccess = servletAccessors.getServletRequestAccessor();
		this.servletResponseAccess = servletAccessors.getServletResponseAccessor();
		this.servletSecurityController = new ServletSecurityController(this.servletResponseAccess);
		this.servletInputStreamAccessor = servletAccessors.servletInputStreamAccessor;
		// The fully qualified input stream class name depends on the servlet API version. It is
		// handed to SecureServletInputStreamProxy when a request body stream is wrapped.
		this.servletInputStreamFqn = ServletClassNames.servletInputStreamFqn(servletApiVersion);
		this.shouldReduceTaintMetadata = shouldReduceTaintMetadata;
		this.servletApiVersion = servletApiVersion;
	}

	/**
	 * Throws a NullPointerException with no message, so a null request or servlet fails here
	 * before any accessor or rule is consulted.
	 */
	private static void checkNull(Object object) {
		if (object == null) {
			throw new NullPointerException();
		}
	}

	public void doFilter(Object filter,
			Object servletRequest,
			Object servletResponse,
			Object filterChain
	) throws Exception, IOException {
		// The version check runs before any event is started, so a mismatch throws with no
		// ThreadEvent open.
		servletApiVersion.throwExceptionOnMismatch(filter, servletRequest, servletResponse);
		processServletRequest(filter, servletRequest, servletResponse, filterChain, true);
	}

	public void servletService(Object servlet,
			Object servletRequest,
			Object servletResponse
	)
			throws Exception, IOException {
		servletApiVersion.throwExceptionOnMismatch(servlet, servletRequest, servletResponse);
		// A servlet call has no chain, so filterChain is null and isFilter false, which routes
		// invokeServletOrFilter to servletAccess.service.
		processServletRequest(servlet, servletRequest, servletResponse, null, false);
	}

	/**
	 * Toggles whether or not the agent records the HTTP request context
	 * (URI, method, cookies, session, addresses...) into the current {@link ServletServiceEvent}.
	 *
	 * @param track
	 *         {@code true} to record the HTTP request context,
	 *         {@code false} otherwise.
	 */
	public static void setTrackRequestContext(boolean track) {
		ServletRequestTraps.trackRequestContext = track;
	}

	private void processServletRequest(
			Object servletOrFilter, Object req, Object res, Object filterChain, boolean isFilter
	)
			throws Exception, IOException {
		// Checked before the event starts, so a null servlet or filter leaves no event to end.
		checkNull(servletOrFilter);

		boolean isHttpServletRequest = servletRequestAccess.isHttpServletRequest(req);
		boolean isHttpServletResponse = servletResponseAccess.isHttpServletResponse(res);
		// Started outside the try, so the finally block ends this event on every path: a blocked
		// request, a normal return, an applied verdict or a rethrown exception.
		ThreadEvent event = ServletServiceEvent.startEvent();
		try {

			boolean isAllowed = true;
			// If either the request or the response is not the HTTP kind, every check is skipped
			// and isAllowed stays true, so the call proceeds.
			if (isHttpServletRequest && isHttpServletResponse) {
				if (this.isDebug) {
					VMLog.debug(LogCategory.HTTP, "Processing request URI: " + servletRequestAccess.getRequestURI(req));
				}
				isAllowed = this.isHttpRequestAllowed(req, res, event);
			}

			// A blocked request never reaches the servlet or filter. The finally block still ends
			// the event.
			if (!isAllowed) {
				return;
			}

			try {
				this.invokeServletOrFilter(servletOrFilter, req, res, filterChain, isFilter);
				return;
			} catch (Throwable t) {
				// Any throwable other than UncatchableThrowable is passed on unchanged in kind
				// through rethrowAsUncheckedException. The return after it only runs if that call
				// comes back.
				if (!(t instanceof UncatchableThrowable)) {
					ThrowableUtils.rethrowAsUncheckedException(t);
					return;
				}
				// A rule verdict thrown from inside the servlet or filter is handed to
				// servletSecurityController with its cause. The method then returns normally, so
				// the container sees no exception.
				UncatchableThrowable verdict = (UncatchableThrowable) t;
				servletSecurityController.applyAction(event, verdict.getRuleCause());
			}

		} finally {
			ThreadEvent.endEvent(event);
		}
	}

	// Perform all sort of checks before actually processing the servlet request
	// * Request context recording
	// * HTTP method, CSRF and session checks
	// * HTTP headers
	private boolean isHttpRequestAllowed(Object req, Object res, ThreadEvent event)
			throws Exception, IOException {
		// Any throwable from state recording or from the checks is reported to the built-in
		// self-test when that is enabled, and the request is then let through by returning true.
		try {
			// Set the servlet states into the ServletServiceEvent
			this.setHttpSecurityStates(event, req, res);
			// Check for HTTP requests security violations
			return this.performSecurityActions(event, req, res);
		} catch (Throwable t) {
			if (BuiltInSelfTest.SERVLET.isEnabled()) {
				BuiltInSelfTest.SERVLET.fail(t);
			}
			return true;
		}
	}

	/**
	 * Package-visible. The isFilter flag alone decides between the filter path, which passes the
	 * chain, and the servlet path, which ignores filterChain.
	 */
	void invokeServletOrFilter(
			Object servletOrFilter, Object req, Object res, Object filterChain, boolean isFilter
	)
			throws Exception, IOException {
		if (isFilter) {
			this.filterAccess.doFilter(servletOrFilter, req, res, filterChain);
		} else {
			this.servletAccess.service(servletOrFilter, req, res);
		}
	}

	private void setHttpSecurityStates(ThreadEvent event, Object req, Object res) {
		if (!trackRequestContext) {
			return;
		}
		try {
			// Record the request URI and method only if no servlet response has been set yet
			if (ServletServiceEvent.getCurrentServletResponse(event) == null) {
				ServletServiceEvent.setHttpRequestURI(event, this.servletRequestAccess.getRequestURI(req));
				ServletServiceEvent.setHttpRequestMethod(event, this.servletRequestAccess.getMethod(req));
			}

			ServletServiceEvent.seenHttpServletRequest(event, this.servletRequestAccess.isHttpServletRequest(req));
			ServletServiceEvent
					.setCurrentHttpRequestURI(event, this.servletRequestAccess.getRequestURI(req));

			// With reduced metadata, cookies, session ID, addresses, port, user and server name
			// are skipped, and so is the response.
			if (!shouldReduceTaintMetadata.getValue()) {
				ServletServiceEvent.setHttpCookiesCsv(event, encodeHttpCookiesToCsv(req));
				ServletServiceEvent.setHttpSessionID(event, getHttpSessionId(req));
				ServletServiceEvent.setLocalName(event, this.servletRequestAccess.getLocalName(req));
				ServletServiceEvent.setRequestLocalAddress(event, this.servletRequestAccess.getLocalAddr(req));
				// The port is stored as decimal text; for example, 8080 becomes "8080".
				ServletServiceEvent
						.setRequestLocalPort(event, Integer.toString(this.servletRequestAccess.getLocalPort(req)));
				ServletServiceEvent.setRequestRemoteIpAddress(event, this.servletRequestAccess.getRemoteAddr(req));
				ServletServiceEvent.setRequestRemoteUser(event, this.servletRequestAccess.getRemoteUserOrNull(req));
				ServletServiceEvent.setServerName(event, this.servletRequestAccess.getServerName(req));
				ServletServiceEvent.setServletResponse(event, res);
			}
		} catch (Throwable t) {
			if (BuiltInSelfTest.SERVLET.isEnabled()) {
				BuiltInSelfTest.SERVLET.fail(t);
			}
		}
	}

	private String encodeHttpCookiesToCsv(Object req) {
		return encodeHttpCookiesToCsv(
				this.servletRequestAccess.getCookies(req));
	}


	/**
	 * Null entries are skipped, and a null or empty array gives "". For example, cookies a=1 and
	 * b=2 give the pairs "a=1" and "b=2". Each pair is passed through encodeSpecialCharacters, and
	 * the pairs are then joined with a comma between them.
	 */
	private String encodeHttpCookiesToCsv(Object[] cookies) {
		if (cookies == null || cookies.length == 0) {
			return "";
		}

		ArrayList<String> cookiesEscaped = new ArrayList<>(cookies.length);
		for (Object cookie : cookies) {
			if (cookie != null) {
				String cookieValuePair = this.cookieAccess.getName(cookie) + "=" + this.cookieAccess
						.getValue(cookie);
				cookiesEscaped.add(CefLogUtils.encodeSpecialCharacters(cookieValuePair));
			}
		}
		return StringUtils.join(cookiesEscaped, ",");
	}

	/**
	 * Passes create as false, so recording the ID never creates a session. No session, or any
	 * failure, yields SessionHandle.UNKNOWN_SESSION_ID.
	 */
	private String getHttpSessionId(Object req) {
		try {
			Object httpSession = this.servletRequestAccess.getSessionOrNull(req, false);
			if (httpSession == null) {
				return SessionHandle.UNKNOWN_SESSION_ID;
			}
			return this.httpSessionAccess.getId(httpSession);
		} catch (Throwable t) {
			if (BuiltInSelfTest.SERVLET.isEnabled()) {
				BuiltInSelfTest.SERVLET.fail(t);
			}
			return SessionHandle.UNKNOWN_SESSION_ID;
		}
	}

	/**
	 * The order matters: the method is checked first, then CSRF tokens, then the origin, then
	 * headers. A failing method or token returns false at once, so later checks and session
	 * regeneration do not run. A null event skips all of these checks but still regenerates the
	 * session ID.
	 */
	private boolean performSecurityActions(ThreadEvent event, Object req, Object res) {
		if (event != null) {
			// Check HTTP methods
			String httpMethod;
			// With input validation on, the method goes through the getMethod trap. A null or
			// empty validated method blocks the request; with validation off, the raw method is
			// only passed on to the origin check.
			if (this.httpRuleService.isInputValidationEnabled()) {
				httpMethod = getMethod(req);
				if (StringUtils.isNullOrEmpty(httpMethod)) {
					return false;
				}
			} else {
				httpMethod = this.servletRequestAccess.getMethod(req);
			}

			// Check CSRF Synchronizer tokens
			if (!this.csrfStpHandle.validateAndSetCSRFTokens(req, res)) {
				return false;
			}

			// Check CSRF origins
			if (!this.csrfOriginsHandle.hasValidOrigin(req, httpMethod)) {
				// Mark CSRF origin validation as failed in the current event
				ServletServiceEvent.csrfOriginValidationFailed(event);
			}

			// Set HTTP response headers
			this.headerHandle.setHttpResponseHeaders(res, event);
		}

		// Regenerate session ID
		this.sessionHandle.regenerateSessionID(req);
		return true;
	}

	/**
	 * Runs in a fixed order: the origin outcome, the raw value, rule validation, sanitization and
	 * then tainting. A value judged to be an attack is returned as null, the same as an absent
	 * parameter.
	 */
	public String getParameter(Object req, String name) {
		checkNull(req);

		if (this.csrfOriginsHandle.hasCSRFOriginValidationFailed()) {
			return null;
		}
        String value = this.servletRequestAccess.getParameterOrNull(req, name);
        value = this.httpRuleService.validateParameter(name, value);
        if (SanitizationBackend.isSanitizationEnabled()) {
            final LoggingDetails details = LoggingDetails.requestParameter(name);
            final ThreadEvent event = ServletServiceEvent.getCurrentEvent();
            final String uri = ServletServiceEvent.getCurrentHttpRequestURI(event);
            final SanitizerResult result = SanitizationBackend.logAndSanitize(value, details, uri);
            if (result == SanitizerResult.ATTACK) {
                return null;
            }
        }
        return this.tainter.taint(value);
    }

	@SuppressWarnings("unchecked")
	public Object getParameterMap(Object req) {
		// The parameter map trap filters entries and returns a new unmodifiable map, or the
		// container's own map in the cases below.
		checkNull(req);

		if (this.csrfOriginsHandle.hasCSRFOriginValidationFailed()) {
			// Return a new empty Map if CSRF origin check failed.
			return Collections.emptyMap();
		}

		Object map = this.servletRequestAccess.getParameterMap(req);
		// A null or empty container map is returned as it is, without being copied.
		if (map == null || MapAccess.get().isEmpty(map)) {
			return map;
		}

		boolean isTaintingEnabled = this.tainter.isTaintingEnabled();
		boolean isInputValidationEnabled = this.httpRuleService.isInputValidationEnabled();
        boolean isSanitizationEnabled = SanitizationBackend.isSanitizationEnabled();
		// With tainting, validation and sanitization all off, the caller gets the container's own
		// map.
		if (!isTaintingEnabled && !isInputValidationEnabled && !isSanitizationEnabled) {
			// Not interested by input validation nor tainting and no attack detection
			return map;
		}
		// The copy is pre-sized to the source map and built through MapAccess, so it is filled
		// entry by entry below.
		Object secureMap = MapAccess.get().newHashMap(MapAccess.get().size(map));
		Object iter = MapAccess.get().entrySetIterator(map);
		while (IteratorAccess.get().hasNext(iter)) {
			Object mapEntry = IteratorAccess.get().next(iter);
			Object parameterName = MapEntryAccess.get().getKey(mapEntry);
			Object value = MapEntryAccess.get().getValue(mapEntry);
			// An entry whose key is not a String, or whose value is not a String[], is copied
			// through without being validated, sanitized or tainted.
			if (!(parameterName instanceof String) || !(value instanceof String[])) {
				if (this.isDebug) {
					VMLog.debug(LogCategory.SERVLET,
							"Unknown type in getParameterMap()."
									+ "Map element was not validated nor tainted."
					);
				}
				MapAccess.get().put(secureMap, parameterName, value);
				continue;
			}
			String name = (String) parameterName;
			String[] values = (String[]) value;
            if (isInputValidationEnabled) {
                values = this.httpRuleService.validateParameter(name, values);
                // A null result from validation drops this parameter from the copy, while the
                // other entries are kept.
                if (values == null) {
                    continue;
                }
            }
            if (SanitizationBackend.isSanitizationEnabled()) {
                final LoggingDetails details = LoggingDetails.requestParameterMap(name);
                final ThreadEvent event = ServletServiceEvent.getCurrentEvent();
                final String uri = ServletServiceEvent.getCurrentHttpRequestURI(event);
                final SanitizerResult result = SanitizationBackend.logAndSanitize(values, details, uri);
                // An attack drops only this parameter's entry; the loop continues with the rest.
                if (result == SanitizerResult.ATTACK) {
                    continue;
                }
            }
			if (isTaintingEnabled) {
				values = this.tainter.taint(values);
			}
			MapAccess.get().put(secureMap, name, values);
		}
		// The filtered copy is wrapped as unmodifiable before it is returned.
		return CollectionsAccess.get().unmodifiableMap(secureMap);
	}

	/**
	 * Unlike the map trap, tainting here is checked separately from validation and sanitization. A
	 * null or empty array is returned before any of these steps run.
	 */
	public String[] getParameterValues(Object req, String name)
	{
		checkNull(req);

		if (this.csrfOriginsHandle.hasCSRFOriginValidationFailed()) {
			return null;
		}

		String[] values = this.servletRequestAccess.getParameterValues(req, name);
		if (values == null || values.length == 0) {
			return values;
		}
		if (this.httpRuleService.isInputValidationEnabled()) {
			values = this.httpRuleService.validateParameter(name, values);
		}
        if (SanitizationBackend.isSanitizationEnabled()) {
            final LoggingDetails details = LoggingDetails.requestParameterValues(name);
            final ThreadEvent event = ServletServiceEvent.getCurrentEvent();
            final String uri = ServletServiceEvent.getCurrentHttpRequestURI(event);
            final SanitizerResult result = SanitizationBackend.logAndSanitize(values, details, uri);
            if (result == SanitizerResult.ATTACK) {
                return null;
            }
        }
		if (this.tainter.isTaintingEnabled()) {
			values = this.tainter.taint(values);
		}
		return values;
	}

	/**
	 * With validation on, a name is kept only if getParameter returns non-null for it. That runs
	 * the full validation, sanitization and taint pipeline on each value, and the value is used
	 * only for the null test. The kept name is then tainted.
	 */
	public Enumeration<String> getParameterNames(Object req) {
		checkNull(req);

		if (this.csrfOriginsHandle.hasCSRFOriginValidationFailed()) {
			return CollectionsAccess.get().emptyEnumeration();
		}

		Enumeration<String> parameterNames = this.servletRequestAccess.getParameterNames(req);
		if (parameterNames == null || !parameterNames.hasMoreElements()) {
			return parameterNames;
		}
		boolean isTaintingEnabled = this.tainter.isTaintingEnabled();
		boolean isInputValidationEnabled = this.httpRuleService.isInputValidationEnabled();
		if (isTaintingEnabled || isInputValidationEnabled) {
			// The overridden add returns false for a dropped name, so only names that pass reach
			// the returned enumeration.
			ArrayList<String> validParameterNames = isInputValidationEnabled ?
					new ArrayList<String>() {
						@Override
						public boolean add(String parameterName) {
							if (ServletRequestTraps.this.getParameter(req, parameterName) != null) {
								return super.add(ServletRequestTraps.this.tainter.taint(parameterName));
							}
							return false;
						}
					} :
					new TaintedArrayList(this.tainter);
			while (parameterNames.hasMoreElements()) {
				validParameterNames.add(parameterNames.nextElement());
			}
			// The container enumeration has been fully consumed by this point, so the caller gets
			// a fresh enumeration over a snapshot array.
			return CollectionsAccess.get().enumerationFromArray(validParameterNames.toArray());
		}
		return parameterNames;
	}

	public Object getReader(Object req) {
		// The container's reader is used as the cache key. The first call wraps it and stores the
		// wrapper in the event state, and later calls return that same stored wrapper.
		BufferedReader bufReader = (BufferedReader) this.servletRequestAccess.getReader(req);
		ThreadEvent event = ServletServiceEvent.getCurrentEvent();

		Object cachedBufReader = ServletServiceEvent.getCurrentStateValue(event, bufReader);
		if (cachedBufReader != null) {
			return cachedBufReader;
		}

		return this.newSecureBufferedReader(bufReader);
	}

	public Object getInputStream(Object req) {
		InputStream servletInputStream = (InputStream) this.servletRequestAccess.getInputStream(req);
		ThreadEvent event = ServletServiceEvent.getCurrentEvent();

		// Outside an event, the raw container stream is returned without being wrapped.
		if (event == null) {
			return servletInputStream;
		}

		// Record the request attributes used by sanitization before the stream gets wrapped.
		if (SanitizationBackend.isSanitizationEnabled()) {
			ServletServiceEvent
					.setCurrentHttpRequestURI(event, this.servletRequestAccess.getRequestURI(req));
			ServletServiceEvent.setRequestRemoteIpAddress(event, this.servletRequestAccess.getRemoteAddr(req));
			ServletServiceEvent.setRequestLocalAddress(event, this.servletRequestAccess.getLocalAddr(req));
			ServletServiceEvent.setRequestLocalPort(event, String.valueOf(this.servletRequestAccess.getLocalPort(req)));
		}

		InputStream is = (InputStream) this.servletRequestAccess.getInputStream(req);
		// Looked up by the container stream, so repeated calls on one request return the single
		// proxy that newSecureInputStream stored.
		Object cachedIs = ServletServiceEvent.getCurrentStateValue(event, is);
		if (cachedIs != null) {
			return cachedIs;
		}

		return newSecureInputStream(is);
	}

	/**
	 * The create flag goes straight to the container; null comes back when there is no session and
	 * create is false. CSRF token binding and session ID recording each catch and log their own
	 * failures, so the session is returned even if either one fails.
	 */
	public Object getSession(Object httpServletRequest, boolean create) {
		checkNull(httpServletRequest);

		Object httpSession = this.servletRequestAccess.getSessionOrNull(httpServletRequest, create);
		if (httpSession == null) {
			return null;
		}

		// Bind the CSRF STP tokens to session
		try {
			if (this.csrfStpHandle.isRuleEnabled()) {
				this.csrfStpHandle.bindCSRFTokensToSession(httpSession);
			}
		} catch (Throwable t) {
			VMLog.debug(LogCategory.CSRF_STP, "Failed to bind the CSRF tokens to the HTTP session");
			VMLog.debug(LogCategory.CSRF_STP, t);
		}

		// Update the current Session ID in the current request ServletServiceEvent
		// in case of a new session creation
		try {
			// Only a new session changes the event's session ID, which keeps the value recorded at
			// request start in line with a session created during the request.
			if (this.httpSessionAccess.isNew(httpSession)) {
				final ThreadEvent event = ServletServiceEvent.getCurrentEvent();
				if (event != null) {
					ServletServiceEvent.setHttpSessionID(event, this.httpSessionAccess.getId(httpSession));
				}
			}
		} catch (Throwable t) {
			VMLog.debug(LOG_CATEGORY, "Failed to update the current Session ID in the ServletServiceEvent");
			VMLog.debug(LOG_CATEGORY, t);
		}

		return httpSession;
	}

	/**
	 * Matches the servlet default for create, so a session is created when none exists.
	 */
	public Object getSession(Object req) {
		// Specs say default value for the "create" parameter is true:
		return getSession(req, true);
	}

	public String getMethod(Object req) {
		checkNull(req);
		// The raw method is passed through rule validation, whose result can be null;
		// performSecurityActions treats a null or empty result as blocked.
		return this.httpRuleService.validateMethod(this.servletRequestAccess.getMethod(req));
	}

	private static boolean isCookieHeader(String name) {
		// Matches case-insensitively on a substring, so "Cookie", "Set-Cookie" and "X-Cookie-Id"
		// all count as cookie headers.
		return name.toLowerCase().contains("cookie");
	}

	public String getHeader(Object req, String name) {
		checkNull(req);

		String value = this.servletRequestAccess.getHeader(req, name);
		// Only cookie-like headers are hidden after an origin failure, and this reads the flag on
		// the current event rather than asking csrfOriginsHandle as the parameter traps do.
		if (ServletRequestTraps.isCookieHeader(name) &&
				ServletServiceEvent.hasCSRFOriginValidationFailed(ServletServiceEvent.getCurrentEvent())
		) {
			return null;
		}
		value = this.httpRuleService.validateRequestHeader(name, value);
		return this.tainter.taint(value);
	}

	@SuppressWarnings("unchecked")
	public Enumeration<String> getHeaders(Object req, final String name) {
		checkNull(req);

		Enumeration<String> headers = this.servletRequestAccess.getHeadersOrNull(req, name);
		// A null or empty enumeration from the container is returned as it is.
		if (headers == null || !headers.hasMoreElements()) {
			return headers;
		}
		try {
			boolean isCookieHeader = isCookieHeader(name);
			if (isCookieHeader && ServletServiceEvent
					.hasCSRFOriginValidationFailed(ServletServiceEvent.getCurrentEvent())) {
				return CollectionsAccess.get().emptyEnumeration();
			}

			boolean isTaintingEnabled = this.tainter.isTaintingEnabled();
			boolean isInputValidationEnabled = this.httpRuleService.isInputValidationEnabled();
			if (!isTaintingEnabled && !isInputValidationEnabled) {
				return headers;
			}
			final ArrayList<String> validHeaders;
			if (isInputValidationEnabled) {
				if (!isCookieHeader) {
					validHeaders = new ArrayList<String>() {
						@Override
						public boolean add(String value) {
							String validatedValue = ServletRequestTraps.this.httpRuleService
									.validateRequestHeader(name, value);
							if (validatedValue != null) {
								return super.add(ServletRequestTraps.this.tainter.taint(validatedValue));
							}
							return false;
						}
					};
				} else {
					validHeaders = new ArrayList<String>() {
						@Override
						public boolean add(String cookieHeader) {
							cookieHeader = ServletRequestTraps.this.httpRuleService
									.getValidatedCookieHeader(cookieHeader);
							if (cookieHeader != null) {
								return super.add(ServletRequestTraps.this.tainter.taint(cookieHeader));
							}
							return false;
						}
					};
				}
			} else {
				validHeaders = new TaintedArrayList(this.tainter);
			}
			while (headers.hasMoreElements()) {
				validHeaders.add(headers.nextElement());
			}
			return CollectionsAccess.get().enumerationFromArray(validHeaders.toArray());
		} catch (Throwable t) {
			VMLog.debugWithTrace(LogCategory.SERVLET, t);
			return this.servletRequestAccess.getHeadersOrNull(req, name); // anew: the loop above may have consumed some
		}
	}

	@SuppressWarnings("unchecked")
	public Enumeration<String> getHeaderNames(Object req) {
		checkNull(req);

		Enumeration<String> headerNames = this.servletRequestAccess.getHeaderNamesOrNull(req);
		if (headerNames == null || !headerNames.hasMoreElements()) {
			return headerNames;
		}
		boolean isTaintingEnabled = this.tainter.isTaintingEnabled();
		boolean isInputValidationEnabled = this.httpRuleService.isInputValidationEnabled();
		if (!isTaintingEnabled && !isInputValidationEnabled) {
			return headerNames;
		}

		final ArrayList<String> validHeaderNames = isInputValidationEnabled ?
				new ArrayList<String>() {
					@Override
					public boolean add(String headerName) {
						if (ServletRequestTraps.this.getHeader(req, headerName) != null) {
							return super.add(ServletRequestTraps.this.tainter.taint(headerName));
						}
						return false;
					}
				} :
				new TaintedArrayList(this.tainter);
		while (headerNames.hasMoreElements()) {
			String headerName = headerNames.nextElement();
			if (headerName != null) {
				validHeaderNames.add(headerName);
			}
		}
		return CollectionsAccess.get().enumerationFromArray(validHeaderNames.toArray());
	}

	public String getPathInfo(Object req) {
		checkNull(req);
		// Path info is tainted as it is, with no rule validation; a null from the container is
		// passed to taint.
		return this.tainter.taint(this.servletRequestAccess.getPathInfoOrNull(req));
	}

	public String getPathTranslated(Object req) {
		checkNull(req);
		// Same as getPathInfo: the translated path is tainted without validation.
		return this.tainter.taint(this.servletRequestAccess.getPathTranslatedOrNull(req));
	}

	public String getQueryString(Object req) {
		checkNull(req);
		String query = this.servletRequestAccess.getQueryStringOrNull(req);
		// The query string is validated only when it is present and input validation is on. It is
		// tainted in every case.
		if (query != null && this.httpRuleService.isInputValidationEnabled()) {
			query = this.inputValidationHandle.getValidatedQueryString(query);
		}
		return this.tainter.taint(query);
	}

	public String getRequestURI(Object req) {
		checkNull(req);
		// The request URI is tainted as it is, with no rule validation.
		return this.tainter.taint(this.servletRequestAccess.getRequestURI(req));
	}

	public StringBuffer getRequestURL(Object req) {
		checkNull(req);
		// The request URL buffer is tainted as it is, with no rule validation.
		return this.tainter.taint(this.servletRequestAccess.getRequestURL(req));
	}

	public String getServletPath(Object req) {
		checkNull(req);
		// The servlet path is tainted as it is, with no rule validation.
		return this.tainter.taint(this.servletRequestAccess.getServletPath(req));
	}

	/*
	 * Ready to return:
	 * - null object when no cookies were found
	 */
	public Object[] getCookies(Object req) {
		// Returns null both after an origin failure and when the container has no cookies.
		checkNull(req);

		if (this.csrfOriginsHandle.hasCSRFOriginValidationFailed()) {
			return null;
		}

		Object[] cookies = this.servletRequestAccess.getCookies(req);

		if (cookies == null) {
			return null;
		}
		if (this.httpRuleService.isInputValidationEnabled()) {
			cookies = this.inputValidationHandle.getValidatedCookies(cookies);
		}
		// The return value of taintCookies is not used, so tainting acts on the array elements
		// passed in, and that array is returned.
		this.cookieTainter.taintCookies(cookies);
		return cookies;
	}

	/**
	 * Taints each string as it is added. Only the single-argument add is overridden, and the loops
	 * in this class call only that method.
	 */
	static final class TaintedArrayList extends ArrayList<String> {

		private final Tainter tainter;

		public TaintedArrayList(Tainter tainter) {
			this.tainter = tainter;
		}


		@Override
		public boolean add(String value) {
			return super.add(this.tainter.taint(value));
		}
	}

	private Object newSecureInputStream(InputStream is) {
		// A stream is wrapped when external XML handling or sanitization is enabled. If the proxy
		// cannot be built, the failure goes to the self-test and the raw stream is returned.
		if (!deserialBackend.isExternalXmlEnabled() && !SanitizationBackend.isSanitizationEnabled()) {
			return is;
		}

		SecureInputStreamProxy proxy;

		try {
			proxy = new SecureServletInputStreamProxy(
					is, this.deserialBackend,
					servletInputStreamAccessor, servletInputStreamFqn);
		} catch (Throwable failed) {
			BuiltInSelfTest.SERVLET.failIfEnabled(failed);
			return is;
		}

		Object cachedIs = proxy.getImpl();
		// Stores the mapping from the container stream to its proxy, so getInputStream finds the
		// proxy on later calls instead of wrapping again.
		ServletServiceEvent.setCurrentState(ServletServiceEvent.getCurrentEvent(), is, cachedIs);

		return cachedIs;
	}

	private Object newSecureBufferedReader(BufferedReader bufReader) {
		// Unlike the stream, the reader is wrapped only when external XML handling is enabled;
		// sanitization alone does not wrap it.
		if (!deserialBackend.isExternalXmlEnabled()) {
			return bufReader;
		}

		SecureReaderProxy proxy;

		try {
			proxy = new SecureBufferedReaderProxy(bufReader, this.deserialBackend);
		} catch (Throwable failed) {
			BuiltInSelfTest.SERVLET.failIfEnabled(failed);
			return bufReader;
		}

		Object cachedBufReader = proxy.getImpl();
		// Stores the mapping from the container reader to its proxy, so later getReader calls
		// return this same proxy.
		ServletServiceEvent.setCurrentState(ServletServiceEvent.getCurrentEvent(), bufReader, cachedBufReader);

		return cachedBufReader;
	}
}
