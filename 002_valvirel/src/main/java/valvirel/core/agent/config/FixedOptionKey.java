/*
 * Option key whose value is decided once at create time. Each factory wraps a typed
 * OptionDefinition, and the key turns the default or a parsed string into a FixedOptionValue
 * tagged with its source and short key.
 */
package valvirel.core.agent.config;

public final class FixedOptionKey<T> extends OptionKey<T, FixedOptionValue<T>>
{
	static FixedOptionKey<String> fixedString(String propertyKey, String defaultValue)
	{
		return new FixedOptionKey<String>(OptionDefinition.string(propertyKey, defaultValue));
	}

	static FixedOptionKey<Integer> fixedInteger(String propertyKey, Integer defaultValue)
	{
		return new FixedOptionKey<Integer>(OptionDefinition.integer(propertyKey, defaultValue));
	}

	static FixedOptionKey<Boolean> fixedBool(String propertyKey, Boolean defaultValue)
	{
		return new FixedOptionKey<Boolean>(OptionDefinition.bool(propertyKey, defaultValue));
	}

	static FixedOptionKey<String[]> fixedStringArray(String propertyKey, String[] defaultValue)
	{
		return new FixedOptionKey<String[]>(OptionDefinition.stringArray(propertyKey, defaultValue));
	}

	private FixedOptionKey(OptionDefinition<T> optionDefinition)
	{
		super(optionDefinition);
	}

	/**
	 * Defaults are always tagged DEFAULT, whatever source the other options came from.
	 */
	@Override
	FixedOptionValue<T> createDefaultValue()
	{
		return FixedOptionValue.make(getShortKey(), OptionSource.DEFAULT, this.optionDefinition.createDefaultValue());
	}

	/**
	 * A malformed integer parses to null, and that null becomes the stored value.
	 */
	@Override
	FixedOptionValue<T> parse(OptionSource optionSource, String strValue)
	{
		return FixedOptionValue.make(getShortKey(), optionSource, this.optionDefinition.parse(strValue));
	}

}
