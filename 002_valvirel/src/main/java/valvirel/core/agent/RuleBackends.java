package valvirel.core.agent;

import valvirel.core.armr.dns.DNSLookupBackend;
import valvirel.core.armr.filesystem.FileProtectionBackend;
import valvirel.core.armr.http.HttpRuleBackend;
import valvirel.core.armr.process.ProcessRuleBackend;
import valvirel.core.armr.socket.SocketRuleBackend;
import valvirel.core.armr.sqli.SqlBackend;
import valvirel.core.deserial.DeserialBackend;
import valvirel.core.patch.cg.RapidPatchApplicator;

public final class RuleBackends {
	public final DeserialBackend deserialBackend;
	public final DNSLookupBackend dnsBackend;
	public final FileProtectionBackend fileProtectionBackend;
	public final HttpRuleBackend httpRuleBackend;
	public final ProcessRuleBackend processRuleBackend;
	public final SocketRuleBackend socketBackend;
	public final SqlBackend sqlBackend;
	public final RapidPatchApplicator rapidPatchBackend;

	RuleBackends(final DeserialBackend deserialBackend,
	             final DNSLookupBackend dnsBackend,
	             final FileProtectionBackend fileProtectionBackend,
	             final HttpRuleBackend httpRuleBackend,
	             final ProcessRuleBackend processRuleBackend,
	             final SocketRuleBackend socketBackend,
	             final SqlBackend sqlBackend,
	             final RapidPatchApplicator rapidPatchBackend) {
		this.deserialBackend = deserialBackend;
		this.dnsBackend = dnsBackend;
		this.fileProtectionBackend = fileProtectionBackend;
		this.httpRuleBackend = httpRuleBackend;
		this.processRuleBackend = processRuleBackend;
		this.socketBackend = socketBackend;
		this.sqlBackend = sqlBackend;
		this.rapidPatchBackend = rapidPatchBackend;
	}
}
