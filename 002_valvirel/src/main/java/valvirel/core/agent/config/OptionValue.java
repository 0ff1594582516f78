/*
 * Read-only view whose subclasses supply the source-and-value pair. The full name is rebuilt from
 * that pair's source, so only the properties-file source adds its prefix.
 */
package valvirel.core.agent.config;

abstract class OptionValue<T>
{
	private final String propertyKey;

	OptionValue(final String propertyKey)
	{
		this.propertyKey = propertyKey;
	}

	protected abstract SourceAndValue<T> getSourceAndValue();

	public final String getFullPropertyName()
	{
		return getSourceAndValue().optionSource.fullAttributeName(this.propertyKey);
	}

	public final T getValue()
	{
		return getSourceAndValue().value;
	}

	public final OptionSource getSource()
	{
		return getSourceAndValue().optionSource;
	}
}
