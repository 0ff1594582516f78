package obnonex.connectivity.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public final class UrlConnectionHttpResponse implements HttpResponse {
    private final HttpURLConnection connection;

    public UrlConnectionHttpResponse(HttpURLConnection connection) {
        this.connection = connection;
    }

    @Override
    public int getResponseCode() throws IOException {
        return connection.getResponseCode();
    }

    @Override
    public String getHeader(String headerName) {
        return connection.getHeaderField(headerName);
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return connection.getInputStream();
    }

    @Override
    public String getResponseMessage() throws IOException {
        return connection.getResponseMessage();
    }

    @Override
    public String getDestination() {
        return connection.getURL().toString();
    }
}
