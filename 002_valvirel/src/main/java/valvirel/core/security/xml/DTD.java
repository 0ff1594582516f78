package valvirel.core.security.xml;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The DOCTYPE of an XML text: its external subset (if any) and the entities of its internal subset.
 */
public final class DTD implements Externable {
    private static final String QUOTED = "(\"[^\"]*\"|'[^']*')";
    private static final Pattern DOCTYPE = Pattern.compile("<!DOCTYPE\\s+[^\\s\\[>]+\\s*(?:SYSTEM\\s*" + QUOTED
            + "|PUBLIC\\s*" + QUOTED + "\\s*" + QUOTED + ")?\\s*");
    private static final Pattern ENTITY = Pattern.compile("<!ENTITY\\s+(%\\s+)?([^\\s%\"'>]+)\\s+(?:" + QUOTED
            + "|SYSTEM\\s*" + QUOTED + "|PUBLIC\\s*" + QUOTED + "\\s*" + QUOTED + ")");
    private static final Pattern COMMENT = Pattern.compile("<!--.*?(-->|$)", Pattern.DOTALL);

    private final Source source;
    private final Map<String, Entity> entities = new LinkedHashMap<>();
    final int end;

    private DTD(Source source, int end) {
        this.source = source;
        this.end = end;
    }

    // the DOCTYPE starting at start (none when start < 0)
    static DTD parse(String text, int start) {
        Matcher m = DOCTYPE.matcher(text);
        if (start < 0 || !m.region(start, text.length()).lookingAt()) {
            return new DTD(null, 0);
        }
        int close = m.end();
        String subset = "";
        if (close < text.length() && text.charAt(close) == '[') {
            close = closingBracket(text, close + 1);
            subset = text.substring(m.end() + 1, close);
        }
        int gt = text.indexOf('>', close);
        DTD dtd = new DTD(source(m.group(1), m.group(2), m.group(3)), gt < 0 ? text.length() : gt + 1);
        Matcher e = ENTITY.matcher(COMMENT.matcher(subset).replaceAll(""));
        while (e.find()) {
            Entity entity = new Entity(e.group(2), e.group(1) != null, e.group(3) == null ? "" : unquote(e.group(3)),
                    source(e.group(4), e.group(5), e.group(6)));
            dtd.entities.putIfAbsent(entity.getKey(), entity);
        }
        return dtd;
    }

    private static int closingBracket(String text, int i) {
        while (i < text.length() && text.charAt(i) != ']') {
            char c = text.charAt(i);
            if (text.startsWith("<!--", i)) {
                int endComment = text.indexOf("-->", i + 4);
                i = endComment < 0 ? text.length() : endComment + 3;
            } else if (c == '"' || c == '\'') {
                int endQuote = text.indexOf(c, i + 1);
                i = endQuote < 0 ? text.length() : endQuote + 1;
            } else {
                i++;
            }
        }
        return i;
    }

    private static Source source(String system, String publicId, String publicUri) {
        if (system != null) {
            return new Source(unquote(system), "SYSTEM " + system);
        }
        return publicUri == null ? null : new Source(unquote(publicUri), "PUBLIC " + publicId + " " + publicUri);
    }

    private static String unquote(String quoted) {
        return quoted.substring(1, quoted.length() - 1);
    }

    @Override
    public Source getSource() {
        return source;
    }

    public Iterable<Entity> getEntities() {
        return entities.values();
    }

    // true when the entity's expansion comes back to itself
    public boolean isCircular(Entity entity) {
        return reaches(entity, entity.getKey(), new HashSet<String>());
    }

    private boolean reaches(Entity from, String key, Set<String> seen) {
        for (Reference ref : from.getReferences()) {
            Entity next = entities.get(ref.getName());
            if (ref.getName().equals(key) || (next != null && seen.add(next.getKey()) && reaches(next, key, seen))) {
                return true;
            }
        }
        return false;
    }

    // references made when the entity is fully expanded (billion laughs)
    public long getActualEntityReferenceCount(Entity entity) {
        return expand(entity, new HashMap<String, long[]>(), new HashSet<String>())[0];
    }

    // length of the entity's fully expanded text
    public long getActualEntityStringLength(Entity entity) {
        return expand(entity, new HashMap<String, long[]>(), new HashSet<String>())[1];
    }

    // {reference count, expanded length}; saturates at Long.MAX_VALUE, a cycle counts as nothing more
    private long[] expand(Entity entity, Map<String, long[]> done, Set<String> path) {
        long[] result = done.get(entity.getKey());
        if (result != null) {
            return result;
        }
        if (!path.add(entity.getKey())) {
            return new long[2];
        }
        long refs = 0;
        long length = entity.getValue().length();
        for (Reference ref : entity.getReferences()) {
            Entity next = entities.get(ref.getName());
            long[] sub = next == null ? new long[2] : expand(next, done, path);
            refs = add(refs, multiply(ref.getCount(), add(1, sub[0])));
            length = add(length - ref.getCount() * (ref.getName().length() + 1), multiply(ref.getCount(), sub[1]));
        }
        path.remove(entity.getKey());
        result = new long[] {refs, Math.max(0, length)};
        done.put(entity.getKey(), result);
        return result;
    }

    private static long add(long a, long b) {
        long sum = a + b;
        return sum < 0 ? Long.MAX_VALUE : sum;
    }

    private static long multiply(long a, long b) {
        return a != 0 && b > Long.MAX_VALUE / a ? Long.MAX_VALUE : a * b;
    }
}
