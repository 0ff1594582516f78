/*
 * Option key for values that AgentOptions.change may replace after startup. The factories mirror
 * FixedOptionKey's, but defaults and parsed strings are wrapped in ReloadableValue objects, which
 * change later updates through setOptionValue.
 */
package valvirel.core.agent.config;

import valvirel.core.config.FlagFeature;

final class ReloadableOptionKey<T> extends OptionKey<T, ReloadableValue<T>>
{
	static ReloadableOptionKey<String> reloadableString(String propertyKey, String defaultValue)
	{
		return new ReloadableOptionKey<String>(OptionDefinition.string(propertyKey, defaultValue));
	}

	static ReloadableOptionKey<Integer> reloadableInteger(String propertyKey, Integer defaultValue)
	{
		return new ReloadableOptionKey<Integer>(OptionDefinition.integer(propertyKey, defaultValue));
	}

	static ReloadableOptionKey<Boolean> reloadableBool(String propertyKey, Boolean defaultValue)
	{
		return new ReloadableOptionKey<Boolean>(OptionDefinition.bool(propertyKey, defaultValue));
	}

	static ReloadableOptionKey<String[]> reloadableStringArray(String propertyKey,
		FlagFeature feature,
		String[] defaultValue)
	{
		return new ReloadableOptionKey<String[]>(OptionDefinition.stringArray(propertyKey, defaultValue));
	}

	private ReloadableOptionKey(final OptionDefinition<T> optionDefinition)
	{
		super(optionDefinition);
	}

	/**
	 * Used only at create time. On reload, change builds its default pair directly from the
	 * definition, also tagged DEFAULT.
	 */
	@Override
	ReloadableValue<T> createDefaultValue()
	{
		return ReloadableValue.make(getShortKey(), OptionSource.DEFAULT, this.optionDefinition.createDefaultValue());
	}

	/**
	 * change bypasses this method, calling the definition's parse directly and pairing the result
	 * with the new source.
	 */
	@Override
	ReloadableValue<T> parse(final OptionSource optionSource, final String strValue)
	{
		return ReloadableValue.make(getShortKey(), optionSource, this.optionDefinition.parse(strValue));
	}
}
