package valvirel.core.utils;

import java.util.Locale;

public final class DomainNameUtils
{
    private DomainNameUtils()
    {
    }

    // true if the host of the URL (e.g. an Origin header "https://a.example.com:8443") is the domain or one of its
    // subdomains; the port is compared only when the domain names one
    public static boolean isUrlInDomain(String url, String domain)
    {
        if (url == null || StringUtils.isNullOrEmpty(domain))
        {
            return false;
        }
        String host = url.toLowerCase(Locale.ROOT);
        int scheme = host.indexOf("://");
        host = scheme < 0 ? host : host.substring(scheme + 3);
        host = StringUtils.substringTo(StringUtils.substringTo(host, "/"), "?");
        host = host.substring(host.lastIndexOf('@') + 1);
        if (domain.indexOf(':') < 0)
        {
            host = StringUtils.substringTo(host, ":");
        }
        domain = domain.toLowerCase(Locale.ROOT);
        return host.equals(domain) || host.endsWith("." + domain);
    }
}
