package valvirel.core.utils;

public final class StringEscapeUtils
{
    private static final char ESCAPE_CHARACTER = '\\';

    private StringEscapeUtils()
    {
    }

    // a character is escaped when an odd number of backslashes directly precede it
    public static boolean isCharEscapedAtIndex(String text, int index)
    {
        int backslashes = 0;
        for (int i = index - 1; i >= 0 && text.charAt(i) == ESCAPE_CHARACTER; i--)
        {
            backslashes++;
        }
        return (backslashes & 1) == 1;
    }
}
