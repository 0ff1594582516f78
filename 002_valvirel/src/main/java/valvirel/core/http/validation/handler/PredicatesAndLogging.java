package valvirel.core.http.validation.handler;

import java.util.List;

import valvirel.core.http.validation.logging.LogHandler;
import valvirel.core.http.validation.predicate.Predicate;

/**
 * Internal class that checks values against a list of predicates and logs the predicate that decided the result,
 * so the predicates used for logging are the same ones used for checking.
 */
public final class PredicatesAndLogging {
    private final List<Predicate<String>> predicates;
    private final LogHandler logAction;

    public PredicatesAndLogging(List<Predicate<String>> predicates, LogHandler logAction) {
        this.predicates = predicates;
        this.logAction = logAction;
    }

    /**
     * Returns true at the first predicate that accepts the value and logs only that one. An empty
     * list returns false and logs nothing.
     */
    boolean matchesAnyPredicate(final String value) {
        for (Predicate<String> predicate : predicates) {
            if (predicate.accepts(value)) {
                logAction.log(predicate.getDescription(), value);
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true at the first predicate that rejects the value and logs only that one. An empty
     * list returns false, so no predicates means no mismatch.
     */
    boolean mismatchesAnyPredicate(final String value) {
        for (Predicate<String> predicate : predicates) {
            if (!predicate.accepts(value)) {
                logAction.log(predicate.getDescription(), value);
                return true;
            }
        }

        return false;
    }

    /**
     * Logs every predicate that rejects the value, without short-circuiting.
     */
    void logAllMismatchedPredicates(final String value) {
        for (Predicate<String> predicate : predicates) {
            if (!predicate.accepts(value)) {
                logAction.log(predicate.getDescription(), value);
            }
        }
    }
}
