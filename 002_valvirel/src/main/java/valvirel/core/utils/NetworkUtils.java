package valvirel.core.utils;

import java.util.regex.Pattern;

public final class NetworkUtils
{
    private static final Pattern IPV4 = Pattern.compile("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
    // dot-separated labels of letters, digits and inner hyphens, at most 63 characters each
    private static final Pattern DOMAIN_NAME = Pattern.compile("([a-zA-Z0-9]([a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?\\.)*[a-zA-Z0-9]([a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?");

    private NetworkUtils()
    {
    }

    public static boolean isValidIPv4Address(String address)
    {
        return address != null && IPV4.matcher(address).matches();
    }

    public static boolean isValidDomainName(String name)
    {
        return name != null && name.length() <= 253 && DOMAIN_NAME.matcher(name).matches();
    }
}
