package valvirel.core.utils;

/**
 * Where a URI path pattern has its '*' wildcard
 */
public enum UriWildcardLocation
{
    NONE,
    WILDCARD_ONLY,  // "*": every path
    START,          // "*/end": paths ending with the rest
    END,            // "/start/*": paths starting with the rest
    START_AND_END   // "*/part/*": paths containing the rest
}
