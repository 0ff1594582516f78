package valvirel.core.http.validation.predicate;

import java.util.regex.Pattern;

/**
 * validate(..., is: [integer, alphanumeric, alphabetic, "<regex>"]): the whole value must match
 */
public final class PatternPredicate implements Predicate<String> {
    private final String description;
    private final Pattern pattern;

    public PatternPredicate(String name) {
        this.description = name;
        this.pattern = Pattern.compile("integer".equals(name) ? "-?[0-9]+"
                : "alphanumeric".equals(name) ? "[A-Za-z0-9]*"
                : "alphabetic".equals(name) ? "[A-Za-z]*" : name);
    }

    @Override
    public boolean accepts(String value) {
        return pattern.matcher(value).matches();
    }

    @Override
    public String getDescription() {
        return description;
    }
}
