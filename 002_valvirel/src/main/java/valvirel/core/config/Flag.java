/*
 * Reads configuration flags from system properties and checks them against known flags. Flags with
 * the prefix are looked up in maps of FlagInfo-annotated constant fields, gathered from
 * UserOptions and DebugOptions, and fall back to the annotation's default text when the property
 * is unset. Unprefixed flags are plain system property reads. checkFlags scans every system
 * property and reports unknown, quoted or deprecated prefixed flags on standard error. It can then
 * print a table of user flags through OptionsTableBuffer.
 */
package valvirel.core.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import valvirel.core.Messages;
import valvirel.core.utils.ReflectionUtils;
import valvirel.core.utils.StringEscapeUtils;

/**
 *
 * Class that wraps Java property access in order to verify that used properties are known
 * flags and are not deprecated etc...
 *
 */
@Deprecated
public class Flag {

  private static final String DOUBLE_QUOTE = "\"";
  static final String NULL_VALUE = "null";
  private static final String OBNONEX_PREFIX = "com.obnonex.";
  private static final String[] EMPTY_STRING_ARRAY = new String[]{};
  private static final char ESCAPE_CHARACTER = '\\';
  private static final String ESCAPE_CHARACTER_STRING = String.valueOf(ESCAPE_CHARACTER);
  private static final String ESCAPED_ESCAPE_CHARACTER = "\\\\";
  
  /**
   * Static initializers run in textual order, so this map must be declared before ALL_VALID_FLAGS,
   * which copies it.
   */
  private static final Map<String, FlagInfo> USER_OPTIONS_VALID_FLAGS = Collections.
      unmodifiableMap(ReflectionUtils.getAnnotatedConstantFields( FlagInfo.class,
        UserOptions.class));
  /**
   * Debug entries are added after user entries, so a debug key equal to a user key replaces the
   * user entry.
   */
  private static final Map<String, FlagInfo> ALL_VALID_FLAGS = Collections
      .unmodifiableMap(new HashMap<String, FlagInfo>() {{
        putAll(USER_OPTIONS_VALID_FLAGS);
        putAll(ReflectionUtils.getAnnotatedConstantFields( FlagInfo.class,  DebugOptions.class));
      }});

  private static Map<String, Deprecated> getDeprecatedOptions(Class optionsClass) {
    return ReflectionUtils.getAnnotatedConstantFields( Deprecated.class, optionsClass);
  }

  public static String getValue(String flag) {
    return getValue( flag,  null);
  }

  /**
   * A prefixed flag never accepts a caller default and takes its default only from FlagInfo. For
   * an unprefixed "x" with no property, getValue("x", "5") returns "5".
   */
  static String getValue(String flag, String defaultValue) {
    String      value   = null;
    if ( isValidObnonexPrefix( flag)) {
      if (defaultValue != null) throw new IllegalStateException("no default values allowed for Valvirel flags");
      return getObnonexFlagValue( flag);
    }
    else {
      value = System.getProperty( flag);
      return (value != null) ? value : defaultValue;
    }
  }

  /**
   * A null flag fails in startsWith with a NullPointerException, and an empty one makes
   * System.getProperty throw IllegalArgumentException; both yield false. Boolean.parseBoolean is
   * true only for "true" in any case, and false for null.
   */
  public static boolean getBoolean(String flag) {
    String propertyValue = null;
    try {
      propertyValue = getValue(flag);
    } catch (NullPointerException ignore) {
      return false;
    } catch (IllegalArgumentException ignore) {
      return false;
    }
    return Boolean.parseBoolean(propertyValue);
  }

  /**
   * Integer.decode accepts hex and octal forms, so "0x10" gives 16 and "010" gives 8. An
   * unparsable user value throws NumberFormatException, which is an IllegalArgumentException, so
   * the result is null.
   */
  public static Integer getInteger(String flag) {
    String propertyValue = null;
    try {
      propertyValue = System.getProperty(flag);
      if (propertyValue != null) {
        return Integer.decode(propertyValue);
      }
    } catch (NullPointerException ignore) {
      return null;
    } catch (IllegalArgumentException ignore) {
      return null;
    }

    // Reached only when the property is unset, so the annotation default applies.
    Integer integer = null;

    //if the flag was not explicitly set, then check if a valid default is available
    if ( isValidObnonexPrefix( flag)) {
      propertyValue = getDefaultObnonexFlagValue( flag);
      if (propertyValue != null) {
        try {
          integer = Integer.decode( propertyValue);
        }
        catch ( NumberFormatException invalid) {
          // An unparsable annotation default fails loudly, unlike an unparsable user value.
          throw new IllegalStateException("value=" + propertyValue + " of Valvirel flag [" + flag + "] is not a valid integer",
                                          invalid);
        }
      }
    }

    return integer;
  }

  /**
   * This also absorbs the IllegalStateException for a bad default, so every failure becomes 0.
   */
  public static int getIntOrZero(String flag) {
    try {
      Integer integer = getInteger(flag);
      if (integer == null) {
        return 0;
      }
      return integer;
    } catch (Exception invalidValue) {
      return 0;
    }
  }

  /**
   * The value " a, ,b " splits into " a", " ", "b " and trims to ["a", "b"].
   */
  public static String[] getArrayValue(String flag) {
    String value = getValue(flag);
    if (isNullOrEmpty(value)) {
      return EMPTY_STRING_ARRAY;
    }
    return trimArrayValues(split(value, ','));
  }

  private static String[] trimArrayValues(String[] values) {
    ArrayList<String> trimmedValues = new ArrayList<String>(values.length);
    for (int i = 0; i < values.length; i++) {
      String value = values[i].trim();
      if (value.length() > 0) {
        trimmedValues.add(value);
      }
    }
    return trimmedValues.toArray(new String[]{});
  }

  /**
   * Only an unrecognized prefixed flag makes the result false; quoted and deprecated flags only
   * print warnings. The final table is printed even when the scan is skipped.
   */
  public static boolean checkFlags() {
    boolean allFlagsValid = true;
    if (!getBoolean( "com.obnonex.HideStart")) {
      Properties props = System.getProperties();
      Enumeration<?> propertyNames = props.propertyNames();
      Set<String> deprecatedFlags = new HashSet<String>(getDeprecatedOptions(UserOptions.class).keySet());
      deprecatedFlags.addAll( getDeprecatedOptions(DebugOptions.class).keySet());
      while (propertyNames.hasMoreElements()) {
        String prop = (String) propertyNames.nextElement();
        if (isValidObnonexPrefix(prop)) {
          if ( !isSupportedObnonexFlag( prop)) {
            allFlagsValid = false;
            String value = props.getProperty(prop, "");
            System.err.println( Messages.unrecognizedObnonexFlag(prop, value));
          }
          else {
            String value = props.getProperty(prop, "");
            // A quote at either end is enough to warn, since the quotes then become part of the
            // value.
            if (value.startsWith(DOUBLE_QUOTE) || value.endsWith(DOUBLE_QUOTE))
              System.err.println( Messages.doubleQuotedFlag(prop));
            if (deprecatedFlags.contains(prop))
              System.err.println( Messages. deprecatedObnonexFlag(prop,value));
          }
        }
      }
    }
    if ( getBoolean( "com.obnonex.PrintFlagsFinal"))
      printFlagsFinal();
    return allFlagsValid;
  }

  private static boolean isSupportedObnonexFlag(String flag) {
    return ALL_VALID_FLAGS.containsKey(flag);
  }

  /**
   * Strips the prefix and anything from '=' on, so "<prefix>Foo=1" gives "Foo". An unprefixed name
   * is returned whole, '=' included.
   */
  private static String getFlagName(String flag) {
    int valueIndex = flag.indexOf('=');
    if (valueIndex < 0) valueIndex = flag.length();
    if (isValidObnonexPrefix(flag))
      flag = flag.substring( OBNONEX_PREFIX.length(), valueIndex);
    return flag;
  }

  private static boolean isValidObnonexPrefix(String flag) {
    return flag.startsWith( OBNONEX_PREFIX);
  }

  private static String getObnonexFlagValue(String flag) {
    String value = System.getProperty(flag);
    if (value != null) return value;
    return getDefaultObnonexFlagValue( flag);
  }

  private static String getDefaultObnonexFlagValue(String flag) {
    FlagInfo flagInfo = ALL_VALID_FLAGS.get( flag);
    // The NULL_VALUE sentinel means the flag has no default, and unknown flags have none either.
    if (flagInfo == null || flagInfo.value().equals(NULL_VALUE)) return null;
    return flagInfo.value();
  }

  private static void printFlagsFinal() {
    OptionsTableBuffer tableBuffer = new OptionsTableBuffer( "Release Flags");
    // Only user options are listed, not debug options.
    for (Iterator<String> iterator = USER_OPTIONS_VALID_FLAGS.keySet().iterator(); iterator.hasNext();) {
      String flag = iterator.next();
      FlagInfo flagInfo = USER_OPTIONS_VALID_FLAGS.get( flag);
      String flagValue = getValue(flag);
      // For a flag with no default, getValue returns null and this falls back to the literal
      // sentinel text "null".
      if (flagValue == null) flagValue = flagInfo.value();
      tableBuffer.addOptionTableInfo(
          flagInfo.type(),
          getFlagName(flag),
          flagValue,
          flagInfo.feature().toString()
      );
    }
    tableBuffer.logInfo();
  }
  
  /**
   * Only presence counts, so an empty value still counts as specified.
   */
  public static boolean isSpecifiedByUser(String flag) {
    return (System.getProperty(flag) != null);
  }

  public static String removeObnonexPrefix(String flag) {
    // Null and empty input are returned unchanged.
    if (flag == null || flag.isEmpty()) return flag;
    if (flag.startsWith(Flag.OBNONEX_PREFIX)) flag = flag.substring(OBNONEX_PREFIX.length(), flag.length());
    return flag;
  }

  private static boolean isNullOrEmpty(CharSequence text) {
    return ((text == null) || (text.length() == 0));
  }

  /**
   * A delimiter that StringEscapeUtils reports as escaped is kept inside the piece. Each piece
   * then turns a doubled backslash into one backslash and a backslash before the delimiter into
   * the bare delimiter. If the comma in "a\,b,c" is reported escaped, the result is ["a,b", "c"].
   * A trailing delimiter yields a trailing empty piece, and "" yields [""].
   */
  static String[] split(final String target, char delimiter) {
    // The escape character cannot also be the delimiter, since escaped and unescaped delimiters
    // could not be told apart.
    if (delimiter == ESCAPE_CHARACTER) {
      throw new IllegalArgumentException("Only a single character is supported as delimiter that's not '" + ESCAPE_CHARACTER + "'");
    }

    int start = 0;
    int end = 0;
    ArrayList<String> splits = new ArrayList<String>();
    do {
      end = target.indexOf(delimiter, end);
      if (end == -1) {
        end = target.length();
      } else {
        if (StringEscapeUtils.isCharEscapedAtIndex(target, end)) {
          end++;
          // In a do-while, continue jumps to the loop condition, so the search resumes after the
          // escaped delimiter.
          continue;
        }
      }
      // Replace '\\' represented with "\\\\" back to a single '\'
      splits.add(target.substring(start, end).replace(ESCAPED_ESCAPE_CHARACTER, ESCAPE_CHARACTER_STRING).replace(ESCAPE_CHARACTER_STRING + delimiter, String.valueOf(delimiter)));
      // Steps past the delimiter. After the last piece, end becomes target.length() + 1, which
      // ends the loop.
      end++;
      start = end;
    } while (end <= target.length());
    return splits.toArray(new String[]{});
  }
}
