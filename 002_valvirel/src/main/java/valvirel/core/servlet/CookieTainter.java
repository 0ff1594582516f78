package valvirel.core.servlet;

import valvirel.core.accessors.CookieAccessor;
import valvirel.core.tainting.TaintDataFactory;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.Tainter;
import valvirel.core.tainting.TaintingService;

/**
 * Cookie values are request input: they are tainted in place.
 */
final class CookieTainter {
    private final Tainter tainter;
    private final CookieAccessor cookieAccess;

    CookieTainter(TaintingService taintingService, CookieAccessor cookieAccess, TaintDataFactory taintDataFactory) {
        this.tainter = new Tainter(taintingService, TaintSource.HTTP_SERVLET, taintDataFactory);
        this.cookieAccess = cookieAccess;
    }

    void taintCookies(Object[] cookies) {
        if (cookies == null || !tainter.isTaintingEnabled()) {
            return;
        }
        for (Object cookie : cookies) {
            String value = cookie == null ? null : cookieAccess.getValue(cookie);
            if (value != null) {
                cookieAccess.setValue(cookie, tainter.taint(value));
            }
        }
    }
}
