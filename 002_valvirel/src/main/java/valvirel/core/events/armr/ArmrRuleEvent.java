package valvirel.core.events.armr;

import renlera.api.core.ArmrRule;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import valvirel.core.events.cef.CefEventType;
import valvirel.core.events.cef.CefSeverity;

/**
 * An event of one ARMR rule. System extensions are set by the agent, taint extensions describe the tainted
 * input, user extensions come from the rule's code.
 */
public class ArmrRuleEvent {

    private final ArmrRule armrRule;
    private final CefEventType eventType;
    private final CefSeverity severity;
    private final Map<String, String> systemExtensions = new LinkedHashMap<String, String>();
    private final Map<String, String> taintExtensions = new LinkedHashMap<String, String>();
    private final List<UserExtension> userExtensions = new ArrayList<UserExtension>();

    public ArmrRuleEvent(ArmrRule armrRule, CefEventType eventType, CefSeverity severity) {
        this.armrRule = armrRule;
        this.eventType = eventType;
        this.severity = severity;
    }

    public void addSystemExtension(String key, String value) {
        systemExtensions.put(key, value);
    }

    public void addTaintExtension(String key, String value) {
        taintExtensions.put(key, value);
    }

    public void addUserExtension(String name, String value) {
        userExtensions.add(new UserExtension(name, value));
    }

    public Map<String, String> getSystemExtensions() {
        return systemExtensions;
    }

    public Map<String, String> getTaintExtensions() {
        return taintExtensions;
    }

    public Iterable<UserExtension> getUserExtensions() {
        return userExtensions;
    }

    public ArmrRule getArmrRule() {
        return armrRule;
    }

    public CefEventType getEventType() {
        return eventType;
    }

    public CefSeverity getSeverity() {
        return severity;
    }

    public static final class UserExtension {

        private final String name;
        private final String value;

        UserExtension(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }
}
