/*
 * Base for option keys pairing an OptionDefinition with a value wrapper type OV_T. Subclasses
 * choose fixed or reloadable wrappers.
 */
package valvirel.core.agent.config;

abstract class OptionKey<T, OV_T>
{
	protected final OptionDefinition<T> optionDefinition;

	protected OptionKey(final OptionDefinition<T> optionDefinition)
	{
		this.optionDefinition = optionDefinition;
	}

	public String getShortKey()
	{
		return this.optionDefinition.getShortKey();
	}

	OptionDefinition<T> getOptionDefinition()
	{
		return this.optionDefinition;
	}

	abstract OV_T createDefaultValue();

	abstract OV_T parse(final OptionSource optionSource, final String strValue);
}
