package valvirel.core.dns;

import valvirel.core.armr.dns.DNSLookupBackend;
import valvirel.core.trampolines.DNSLookupTrampoline;

public final class DNSLookupTrampolineImpl extends DNSLookupTrampoline {
    private final DNSLookupBackend dnsLookupBackend;

    public DNSLookupTrampolineImpl(DNSLookupBackend dnsLookupBackend) {
        this.dnsLookupBackend = dnsLookupBackend;
    }

    @Override
    protected void lookupImpl(String host) {
        dnsLookupBackend.checkLookup(host);
    }
}
