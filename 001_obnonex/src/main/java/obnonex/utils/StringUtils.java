package obnonex.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isBlank(final String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Splits comma separated values, trimming each; blank items are dropped.
     */
    public static List<String> csvToList(final String csv) {
        final List<String> items = new ArrayList<String>();
        for (String item : csv.split(",")) {
            if (!isBlank(item)) {
                items.add(item.trim());
            }
        }
        return items;
    }

    /**
     * A value is not safe to put between JSON quotes when it holds a quote, a backslash or a control character.
     */
    public static boolean isNotSafeValueForJSON(final String value) {
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            if (c == '"' || c == '\\' || c < 0x20) {
                return true;
            }
        }
        return false;
    }

    public static String join(final String[] values, final String separator) {
        return values == null ? "null" : String.join(separator, values);
    }

    public static String toString(final Collection<Long> values, final String separator) {
        final StringBuilder sb = new StringBuilder();
        for (Long value : values) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(value);
        }
        return sb.toString();
    }
}
