package valvirel.core.armr;

import java.util.Collection;

import valvirel.core.armr.storage.holder.StorageHolder;

public final class ArmrStorageUtils {

    private ArmrStorageUtils() {}

    // adds the rules to a fresh storage and publishes it, or null when no rule was taken
    public static <R, S extends RuleStorage<R>> boolean configureAndApply(S storage, Collection<R> rules, StorageHolder<S> holder) {
        for (R rule : rules) {
            storage.addRule(rule);
        }
        boolean anyRuleApplied = !storage.isEmpty();
        holder.set(anyRuleApplied ? storage : null);
        return anyRuleApplied;
    }

    public interface RuleStorage<R> {
        boolean addRule(R rule);

        boolean isEmpty();
    }
}
