/*
 * Describes one option by short key, type label and default, with an anonymous subclass per type
 * supplying the string-to-value parse. The string-array form uses Splitter, which cuts a
 * comma-separated value into trimmed, non-empty items. A backslash escapes a comma or another
 * backslash.
 */
package valvirel.core.agent.config;

import java.util.ArrayList;
import java.util.List;

abstract class OptionDefinition<T>
{
	private static final String[] EMPTY_STRING_ARRAY = new String[0];

	public static OptionDefinition<String> string(String propertyKey, String defaultValue)
	{
		return new OptionDefinition<String>(propertyKey, "string", defaultValue) {

			@Override
			String parse(final String valueProvidedByUser)
			{
				return valueProvidedByUser;
			}
		};
	}

	public static OptionDefinition<Integer> integer(String propertyKey, Integer defaultValue)
	{
		return new OptionDefinition<Integer>(propertyKey, "int", defaultValue) {

			@Override
			Integer parse(final String valueProvidedByUser)
			{
				try
				{
					// Integer.decode also accepts hex and octal, so "0x10" gives 16 and "010"
					// gives 8. Malformed text yields null instead of an exception.
					return Integer.decode(valueProvidedByUser);
				} catch (final NumberFormatException ignore)
				{
					return null;
				}
			}
		};
	}

	public static OptionDefinition<Boolean> bool(String propertyKey, Boolean defaultValue)
	{
		return new OptionDefinition<Boolean>(propertyKey, "boolean", defaultValue) {

			@Override
			Boolean parse(final String valueProvidedByUser)
			{
				// True only for "true" ignoring case; anything else, including "1", is false.
				return Boolean.valueOf(valueProvidedByUser);
			}
		};
	}

	public static OptionDefinition<String[]> stringArray(String propertyKey, String[] defaultValue)
	{
		// Uses the same "string" label as scalar strings, so describe shows both kinds alike.
		return new OptionDefinition<String[]>(propertyKey, "string", defaultValue) {

			@Override
			String[] parse(final String valueProvidedByUser)
			{
				if (valueProvidedByUser.isEmpty())
					return EMPTY_STRING_ARRAY;

				return new Splitter(valueProvidedByUser).split();
			}
		};
	}

	private final String propertyKey;
	private final T defaultValue;
	private final String typeLabel;

	private OptionDefinition(String propertyKey, String typeLabel, T defaultValue)
	{
		this.propertyKey = propertyKey;
		this.typeLabel = typeLabel;
		this.defaultValue = defaultValue;
	}

	public final String getShortKey()
	{
		return this.propertyKey;
	}

	T createDefaultValue()
	{
		return this.defaultValue;
	}

	final String getTypeLabel()
	{
		return typeLabel;
	}

	abstract T parse(final String valueProvidedByUser);

	/**
	 * Single-use parser; nextValueStart carries the cursor between readNextValue calls until the
	 * input is consumed.
	 */
	private static class Splitter
	{
		private final String target;
		private final List<String> result = new ArrayList<String>();
		private int nextValueStart;

		private Splitter(final String target)
		{
			this.target = target;
		}

		String[] split()
		{
			while (nextValueStart < target.length())
				readNextValue();

			return result.toArray(EMPTY_STRING_ARRAY);
		}

		private void readNextValue()
		{
			final StringBuilder value = new StringBuilder();
			for (int nextCharIndex = nextValueStart; nextCharIndex < target.length(); ++nextCharIndex)
			{
				final char nextChar = target.charAt(nextCharIndex);

				switch (nextChar)
				{
					// An escaped comma or backslash keeps just that character, while other escapes
					// keep the backslash. So "a\,b,c\d" yields "a,b" and "c\d".
					case '\\':
						++nextCharIndex;

						// A lone trailing backslash stays literal: "x\" yields "x\".
						if (nextCharIndex == target.length())
						{
							value.append('\\');
							nextValueStart = nextCharIndex;
							addValue(value.toString());
							return;
						}

						final char escapedChar = this.target.charAt(nextCharIndex);
						if (escapedChar != '\\' && escapedChar != ',')
							value.append('\\');
						value.append(escapedChar);
						break;

					// Consecutive commas create empty items that addValue drops, so "a,,b" yields
					// two items.
					case ',':
						addValue(value.toString());
						nextValueStart = nextCharIndex + 1;
						return;

					default:
						value.append(nextChar);
						break;
				}
			}

			nextValueStart = target.length();
			addValue(value.toString());
		}

		/**
		 * Trims each item and drops empty results: " a , b ," yields "a" and "b".
		 */
		private void addValue(String value)
		{
			value = value.trim();
			if (value.length() > 0)
				result.add(value);
		}
	}
}
