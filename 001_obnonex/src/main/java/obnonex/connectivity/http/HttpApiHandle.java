package obnonex.connectivity.http;

import javax.net.ssl.SSLSocketFactory;

public final class HttpApiHandle {
    private final ApiConnectionTarget connectionTarget;
    private final UrlFactory urlFactory;

    public static HttpApiHandle create(ApiConnectionTarget target,
                                       SSLSocketFactory sslSocketFactory,
                                       boolean useJavaHttpProxy,
                                       boolean useSunNetHttp) {
        UrlFactory urlFactory = UrlFactory.customSSLStoreFactory(target, sslSocketFactory, useJavaHttpProxy);
        return new HttpApiHandle(target, urlFactory);
    }

    public static HttpApiHandle create(boolean isSecure,
                                       ApiConnectionTarget target,
                                       boolean useJavaHttpProxy,
                                       boolean useSunNetHttp) {
        // isSecure matters only on the sun.net path, where it selects the https or the http
        // handler.
        UrlFactory urlFactory = useSunNetHttp ? UrlFactory.sunNetUrlFactory(isSecure, target) : UrlFactory.plainUrlFactory(target);
        return new HttpApiHandle(target, urlFactory);
    }

    private HttpApiHandle(ApiConnectionTarget connectionTarget, UrlFactory urlFactory) {
        this.connectionTarget = connectionTarget;
        this.urlFactory = urlFactory;
    }

    public ApiConnectionTarget getConnectionTarget() {
        return connectionTarget;
    }

    public UrlFactory getUrlFactory() {
        return urlFactory;
    }
}
