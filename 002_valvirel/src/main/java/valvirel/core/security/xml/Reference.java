package valvirel.core.security.xml;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An entity referenced by name (&name; or %name;) and how often.
 */
public final class Reference {
    private static final Pattern REFERENCE = Pattern.compile("([&%])([A-Za-z_:][-A-Za-z0-9._:]*);");
    private static final List<String> PREDEFINED = Arrays.asList("&lt", "&gt", "&amp", "&apos", "&quot");

    private final String name;
    private long count;

    private Reference(String name) {
        this.name = name;
    }

    // "&name" or "%name"
    String getName() {
        return name;
    }

    public long getCount() {
        return count;
    }

    static Collection<Reference> scan(String text, boolean parameters) {
        Map<String, Reference> references = new LinkedHashMap<>();
        Matcher m = REFERENCE.matcher(text);
        while (m.find()) {
            String name = m.group(1) + m.group(2);
            if ((parameters || name.charAt(0) == '&') && !PREDEFINED.contains(name)) {
                references.computeIfAbsent(name, Reference::new).count++;
            }
        }
        return references.values();
    }
}
