package valvirel.core.armr.http;

import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.constants.ArmrHttpConstants;
import renlera.api.http.ArmrHttp;

import valvirel.core.armr.ArmrRuleReader;

public final class HttpArmrRuleReader {

    private HttpArmrRuleReader() {}

    // csrf(same-origin, hosts: [...]): the hosts always allowed as source origin
    public static String[] getCSRFHosts(ArmrHttp rule) {
        ArmrObject hosts = rule.getCsrfConfiguration().getConfigMap().get(ArmrHttpConstants.HOSTS_KEY.toString());
        if (hosts == null) {
            return new String[0];
        }
        return hosts instanceof ArmrList ? ArmrRuleReader.toStringArray((ArmrList) hosts) : new String[]{hosts.toString()};
    }

    // request(paths: [...]): the endpoints, "/" (every endpoint) when none are given
    public static String[] getUris(ArmrHttp rule) {
        return rule.getPaths().size() == 0 ? new String[]{"/"} : ArmrRuleReader.toStringArray(rule.getPaths());
    }
}
