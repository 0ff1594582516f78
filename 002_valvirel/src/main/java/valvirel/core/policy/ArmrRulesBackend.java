package valvirel.core.policy;

import java.util.Collection;

/**
 * A protection taking all rules of its type on each policy reload.
 */
public interface ArmrRulesBackend<T> {

    // replaces the backend's rules; true when any rule is in effect
    boolean applyRules(Collection<T> rules);
}
