package valvirel.core.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public final class URIUtils
{
    private static final char WILDCARD = '*';

    private URIUtils()
    {
    }

    // a '*' is allowed only as the first and/or the last character
    public static boolean validateUriPathWildcards(String uriPath)
    {
        int inner = uriPath.indexOf(WILDCARD, 1);
        return inner < 0 || inner == uriPath.length() - 1;
    }

    public static UriWildcardLocation findWildcardLocation(String uri)
    {
        boolean start = uri.startsWith("*");
        boolean end = uri.length() > 1 && uri.endsWith("*");
        if (start && uri.length() == 1)
        {
            return UriWildcardLocation.WILDCARD_ONLY;
        }
        return start ? (end ? UriWildcardLocation.START_AND_END : UriWildcardLocation.START)
                : (end ? UriWildcardLocation.END : UriWildcardLocation.NONE);
    }

    // the path without its wildcards, percent-decoded
    public static String extractUriPathWithoutWildcards(String uri, UriWildcardLocation location)
    {
        int start = location == UriWildcardLocation.START || location == UriWildcardLocation.START_AND_END ? 1 : 0;
        int end = location == UriWildcardLocation.END || location == UriWildcardLocation.START_AND_END ? uri.length() - 1 : uri.length();
        String path = uri.substring(start, Math.max(start, end));
        try
        {
            return URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
        }
        catch (UnsupportedEncodingException | IllegalArgumentException notEncoded)
        {
            return path;
        }
    }
}
