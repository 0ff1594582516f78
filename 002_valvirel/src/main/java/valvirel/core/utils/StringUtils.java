package valvirel.core.utils;

import java.util.Arrays;

public final class StringUtils
{
    private StringUtils()
    {
    }

    public static boolean isNullOrEmpty(String text)
    {
        return text == null || text.isEmpty();
    }

    public static boolean isNotNullAndNotEmpty(String text)
    {
        return !isNullOrEmpty(text);
    }

    public static boolean isBlank(String text)
    {
        return text == null || text.trim().isEmpty();
    }

    public static boolean isUnsignedInteger(String text)
    {
        if (isNullOrEmpty(text))
        {
            return false;
        }
        for (int i = 0; i < text.length(); i++)
        {
            if (text.charAt(i) < '0' || text.charAt(i) > '9')
            {
                return false;
            }
        }
        return true;
    }

    // the part before the first separator, or the whole text when there is none
    public static String substringTo(String text, String separator)
    {
        int index = text.indexOf(separator);
        return index < 0 ? text : text.substring(0, index);
    }

    // strips every leading and trailing occurrence of the character
    public static String trimCharacter(String text, char character)
    {
        int start = 0;
        int end = text.length();
        while (start < end && text.charAt(start) == character)
        {
            start++;
        }
        while (end > start && text.charAt(end - 1) == character)
        {
            end--;
        }
        return text.substring(start, end);
    }

    // lower-cases the array elements in place
    public static void toLowerCase(String[] texts)
    {
        for (int i = 0; i < texts.length; i++)
        {
            if (texts[i] != null)
            {
                texts[i] = texts[i].toLowerCase();
            }
        }
    }

    public static String join(Iterable<?> values, String separator)
    {
        StringBuilder joined = new StringBuilder();
        String next = "";
        for (Object value : values)
        {
            joined.append(next).append(value);
            next = separator;
        }
        return joined.toString();
    }

    public static String join(Object[] values, String separator)
    {
        return values == null ? "" : join(Arrays.asList(values), separator);
    }

    public static String join(String separator, String... values)
    {
        return join(values, separator);
    }

    public static String joinNoEmptyValues(String[] values, String separator)
    {
        StringBuilder joined = new StringBuilder();
        for (String value : values)
        {
            if (isNotNullAndNotEmpty(value))
            {
                joined.append(joined.length() > 0 ? separator : "").append(value);
            }
        }
        return joined.toString();
    }
}
