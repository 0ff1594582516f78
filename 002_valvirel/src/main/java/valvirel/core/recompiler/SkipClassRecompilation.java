package valvirel.core.recompiler;

/** Classes (dot names or name prefixes such as "com.example.") the recompiler leaves alone. */
public final class SkipClassRecompilation {
    private final String[] prefixes;

    private SkipClassRecompilation(String[] prefixes) {
        this.prefixes = prefixes;
    }

    public static SkipClassRecompilation make(String[] dotNamesOrPrefixes) {
        return new SkipClassRecompilation(dotNamesOrPrefixes == null ? new String[0] : dotNamesOrPrefixes);
    }

    public boolean shouldSkipClassRecompilation(String dotName) {
        for (String prefix : prefixes) {
            if (!prefix.isEmpty() && dotName.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
