package valvirel.core.armr.handler;

import valvirel.core.events.armr.ArmrRuleEventExtensionContainer;

public interface OperationHandler<P> {

    // true when the operation on the payload may go on
    boolean checkAccess(P payload, ArmrRuleEventExtensionContainer eventExtensions);
}
