package valvirel.core.servlet;

import java.io.IOException;

import valvirel.core.accessors.ServletResponseAccessor;
import valvirel.core.armr.http.HttpRuleService;
import valvirel.core.tainting.TaintingService;
import valvirel.core.tainting.data.TaintDataOperations;

/**
 *  This class provide access to RedirectBackend and feature detection.
 *   Current value of HTTP_ERROR_CODE - 403[Forbidden].
 */
class RedirectHandle {

    /**
     * Status sent to the client when a redirect target is rejected.
     */
    private static final int HTTP_ERROR_CODE = 403;
    private static final String HTTP_ERROR_MESSAGE = "HTTP redirect operation is not allowed";


    private final RedirectBackend attachedBackend;
    private final ServletResponseAccessor servletResponseAccess;


    RedirectHandle(HttpRuleService httpRuleService, TaintingService taintingService, TaintDataOperations taintDataOps, ServletResponseAccessor servletResponseAccess) {
        this(new RedirectBackend(httpRuleService, taintingService, taintDataOps), servletResponseAccess);
    }

    RedirectHandle(RedirectBackend backend, ServletResponseAccessor servletResponseAccess) {
        this.attachedBackend = backend;
        this.servletResponseAccess = servletResponseAccess;
    }


    public boolean isRuleEnabled() {return attachedBackend.isRuleEnabled();}


    /**
     * Checks for redirect attack, sends response error if attack occurs
     * @param httpServletResponse Current object of http servlet response
     * @param location            Redirect target to check
     * @return TRUE if there is vulnerability, FALSE - if not
     */
    boolean isRedirectAttack(Object httpServletResponse, String location) {
        // Decides whether a redirect to location may proceed. It returns false without consulting
        // the backend when neither the local address nor the server name of the current request is
        // known. The local name may still be null when it is passed on.
        String localIpAddress = getLocalIPAddressFromRequest();
        String serverName = getServerNameFromRequest();

        //We don't have necessary information, just return false
        if (localIpAddress == null && serverName == null) {
            return false;
        }
        String localName = getLocalName();
        if (attachedBackend.isRedirectAttack(location, localIpAddress, localName, serverName)) {
            try {
                // A failure to send the error is ignored. The result stays true, so the caller
                // must not perform the redirect either way.
                servletResponseAccess.sendError(httpServletResponse, HTTP_ERROR_CODE, HTTP_ERROR_MESSAGE);
            } catch (IOException ignored) {}
            return true;
        }
        return false;
    }


    /**
     * Gets the server name from the current request.
     * @return ServerName - name of the server to which the request was sent to
     */
    public String getServerNameFromRequest() {
        return ServletServiceEvent.getCurrentServerName(ServletServiceEvent.getCurrentEvent());
    }

    /**
     * Gets the local IP address from the current request.
     * @return local IP address
     */
    public String getLocalIPAddressFromRequest() {
        return ServletServiceEvent.getCurrentRequestLocalAddress(ServletServiceEvent.getCurrentEvent());
    }

    /**
     * Gets the local name from the current request.
     */
    private String getLocalName() {
        return ServletServiceEvent.getCurrentLocalName(ServletServiceEvent.getCurrentEvent());
    }
}
