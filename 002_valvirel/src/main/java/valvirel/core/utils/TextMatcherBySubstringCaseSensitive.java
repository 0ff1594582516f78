package valvirel.core.utils;

import java.util.ArrayList;

/**
 * Matches a text that contains any of the given substrings (case-sensitive); null or empty ones are ignored
 */
public final class TextMatcherBySubstringCaseSensitive
{
    private final String[] substrings;

    private TextMatcherBySubstringCaseSensitive(String[] substrings)
    {
        this.substrings = substrings;
    }

    public static TextMatcherBySubstringCaseSensitive make(String[] substrings)
    {
        ArrayList<String> kept = new ArrayList<String>();
        for (String next : substrings)
        {
            if (StringUtils.isNotNullAndNotEmpty(next))
            {
                kept.add(next);
            }
        }
        return new TextMatcherBySubstringCaseSensitive(kept.toArray(new String[0]));
    }

    public boolean matches(String text)
    {
        for (String substring : substrings)
        {
            if (text.contains(substring))
            {
                return true;
            }
        }
        return false;
    }
}
