package obnonex.connectivity.aws.auth;

import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import obnonex.connectivity.aws.util.BinaryUtils;
import obnonex.safezone.Logger;

/**
 * AWS Signature Version 4 steps: canonical request, string to sign, signing key.
 */
public abstract class AWS4SignerBase {
    public static final String SCHEME = "AWS4";
    public static final String ALGORITHM = "HMAC-SHA256";
    public static final String TERMINATOR = "aws4_request";
    public static final String ISO8601_BASIC_FORMAT = "yyyyMMdd'T'HHmmss'Z'";
    public static final String DATE_STRING_FORMAT = "yyyyMMdd";

    protected final Logger logger;
    protected final URL endpointUrl;
    protected final String httpMethod;
    protected final String serviceName;
    protected final String regionName;
    protected final SimpleDateFormat dateTimeFormat = utcFormat(ISO8601_BASIC_FORMAT);
    protected final SimpleDateFormat dateStampFormat = utcFormat(DATE_STRING_FORMAT);

    protected AWS4SignerBase(Logger logger, URL endpointUrl, String httpMethod, String serviceName, String regionName) {
        this.logger = logger;
        this.endpointUrl = endpointUrl;
        this.httpMethod = httpMethod;
        this.serviceName = serviceName;
        this.regionName = regionName;
    }

    private static SimpleDateFormat utcFormat(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(new SimpleTimeZone(0, "UTC"));
        return format;
    }

    /** Lower-case header names, sorted, joined by ';'. */
    protected static String getCanonicalizeHeaderNames(Map<String, String> headers) {
        return String.join(";", sortedLowerCase(headers).keySet());
    }

    /** One "name:value" line per header, names lower-case and sorted, values trimmed with inner spaces folded. */
    protected static String getCanonicalizedHeaderString(Map<String, String> headers) {
        StringBuilder buffer = new StringBuilder();
        for (Map.Entry<String, String> header : sortedLowerCase(headers).entrySet()) {
            buffer.append(header.getKey()).append(':')
                  .append(header.getValue().trim().replaceAll("\\s+", " ")).append('\n');
        }
        return buffer.toString();
    }

    private static TreeMap<String, String> sortedLowerCase(Map<String, String> headers) {
        TreeMap<String, String> sorted = new TreeMap<String, String>();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            sorted.put(header.getKey().toLowerCase(), header.getValue());
        }
        return sorted;
    }

    protected static String getCanonicalRequest(URL endpoint, String httpMethod, String queryParameters,
                                                String canonicalizedHeaderNames, String canonicalizedHeaders,
                                                String bodyHash) {
        return httpMethod + "\n" +
               getCanonicalizedResourcePath(endpoint) + "\n" +
               queryParameters + "\n" +
               canonicalizedHeaders + "\n" +
               canonicalizedHeaderNames + "\n" +
               bodyHash;
    }

    protected static String getCanonicalizedResourcePath(URL endpoint) {
        String path = endpoint.getPath();
        if (path == null || path.isEmpty()) {
            return "/";
        }
        String encodedPath = urlEncode(path).replace("%2F", "/");
        return encodedPath.startsWith("/") ? encodedPath : "/" + encodedPath;
    }

    /** Query parameters of the URL, encoded and sorted by name (then value), joined by '&'. */
    protected static String getCanonicalizedQueryString(URL endpoint) {
        String query = endpoint.getQuery();
        if (query == null || query.isEmpty()) {
            return "";
        }
        TreeMap<String, String> sorted = new TreeMap<String, String>();
        for (String parameter : query.split("&")) {
            int equals = parameter.indexOf('=');
            String name = equals < 0 ? parameter : parameter.substring(0, equals);
            String value = equals < 0 ? "" : parameter.substring(equals + 1);
            sorted.put(urlEncode(name) + "=" + urlEncode(value), "");
        }
        return String.join("&", sorted.keySet());
    }

    protected static String getStringToSign(String scheme, String algorithm, String dateTime, String scope,
                                            String canonicalRequest) {
        return scheme + "-" + algorithm + "\n" +
               dateTime + "\n" +
               scope + "\n" +
               BinaryUtils.toHex(hash(canonicalRequest));
    }

    /** RFC 3986 encoding: only unreserved characters stay as they are. */
    protected static String urlEncode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8)
                         .replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    public static byte[] hash(String text) {
        return hash(text.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] hash(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("Unable to compute hash while signing request: " + e.getMessage(), e);
        }
    }

    protected static byte[] sign(String stringData, byte[] key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(stringData.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("Unable to calculate a request signature: " + e.getMessage(), e);
        }
    }
}
