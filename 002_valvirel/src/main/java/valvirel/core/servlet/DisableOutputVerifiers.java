package valvirel.core.servlet;

import java.util.Arrays;
import java.util.List;

/**
 * com.obnonex.DisableHttpOutputVerifiers: comma-separated class names of writers whose output is not verified.
 */
public final class DisableOutputVerifiers {
    private final List<String> classNames;

    public DisableOutputVerifiers(String classNames) {
        this.classNames = Arrays.asList(classNames == null ? new String[0] : classNames.trim().split("\\s*,\\s*"));
    }

    boolean isDisabled(Object output) {
        return classNames.contains(output.getClass().getName());
    }
}
