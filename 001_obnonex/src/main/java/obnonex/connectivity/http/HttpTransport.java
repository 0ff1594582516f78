/*
 * Defines the public entry points for sending requests, and both of them route into one abstract
 * exchange that subclasses implement. send carries a request body, while query passes null
 * content, which DefaultHttpTransport treats as no body. Because both methods are final,
 * subclasses cannot change this routing.
 */
package obnonex.connectivity.http;

import java.io.IOException;
import java.net.URL;
import java.util.Map;

import obnonex.connectivity.BasicAuthentication;
import obnonex.connectivity.HttpRequestMethod;

public abstract class HttpTransport {
    public final <T> T send(BasicAuthentication authentication,
                            HttpRequestMethod method,
                            URL destination,
                            Map<String, String> headers,
                            byte[] content,
                            HttpResponseHandler<T> responseHandler) throws IOException {
        return exchange(authentication, method, destination, headers, content, responseHandler);
    }

    public final <T> T query(BasicAuthentication authentication,
                             HttpRequestMethod method,
                             URL destination,
                             Map<String, String> headers,
                             HttpResponseHandler<T> responseHandler) throws IOException {
        // Subclasses receive null here rather than an empty array, so a request made through query
        // sends no Content-Length header.
        return exchange(authentication, method, destination, headers, null, responseHandler);
    }

    protected abstract <T> T exchange(BasicAuthentication authentication,
                                      HttpRequestMethod method,
                                      URL destination,
                                      Map<String, String> headers,
                                      byte[] content,
                                      HttpResponseHandler<T> responseHandler) throws IOException;
}
