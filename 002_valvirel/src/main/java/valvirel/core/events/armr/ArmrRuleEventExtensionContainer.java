package valvirel.core.events.armr;

/**
 * Extensions a rule backend adds to its execution events.
 */
public interface ArmrRuleEventExtensionContainer {

    ArmrRuleEventExtensionContainer EMPTY = new ArmrRuleEventExtensionContainer() {
        @Override
        public void addExtensions(ArmrRuleEvent event) {
        }
    };

    void addExtensions(ArmrRuleEvent event);
}
