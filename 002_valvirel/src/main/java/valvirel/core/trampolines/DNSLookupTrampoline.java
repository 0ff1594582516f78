package valvirel.core.trampolines;

import java.net.InetAddress;
import java.net.UnknownHostException;

/** Host name lookups (InetAddress.getByName and the InetSocketAddress constructors end in getAllByName). */
public abstract class DNSLookupTrampoline {
    private static DNSLookupTrampoline impl;

    protected DNSLookupTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    @Hook("java/net/InetAddress")
    public static InetAddress[] getAllByName(String host) throws UnknownHostException {
        DNSLookupTrampoline i = impl;
        if (i != null) {
            i.lookupImpl(host);
        }
        return InetAddress.getAllByName(host);
    }

    protected abstract void lookupImpl(String host);
}
