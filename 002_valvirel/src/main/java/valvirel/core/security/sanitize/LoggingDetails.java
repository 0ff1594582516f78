package valvirel.core.security.sanitize;

/**
 * Which request input a sanitized value came from, for the event.
 */
public final class LoggingDetails {
    private final String source;
    private final String name;

    private LoggingDetails(String source, String name) {
        this.source = source;
        this.name = name;
    }

    public static LoggingDetails requestParameter(String name) {
        return new LoggingDetails("request parameter", name);
    }

    public static LoggingDetails requestParameterValues(String name) {
        return new LoggingDetails("request parameter values", name);
    }

    public static LoggingDetails requestParameterMap(String name) {
        return new LoggingDetails("request parameter map", name);
    }

    public static LoggingDetails multipartFormDataParameter(String name) {
        return new LoggingDetails("multipart/form-data parameter", name);
    }

    public static LoggingDetails multipartFormDataFile(String name) {
        return new LoggingDetails("multipart/form-data file", name);
    }

    public String getFormattedAttributeName() {
        return source + " '" + name + "'";
    }
}
