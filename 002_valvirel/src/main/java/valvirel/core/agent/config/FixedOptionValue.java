/*
 * Option value with no setter: make pairs the source and value once, and getSourceAndValue returns
 * that same pair on every call.
 */
package valvirel.core.agent.config;

public class FixedOptionValue<V> extends OptionValue<V>
{
	private final SourceAndValue<V> sourceAndValue;

	public static <T> FixedOptionValue<T> make(String propertyKey, OptionSource optionSource, T value)
	{
		return new FixedOptionValue<T>(propertyKey, new SourceAndValue<T>(optionSource, value));
	}

	private FixedOptionValue(String propertyKey, final SourceAndValue<V> sourceAndValue)
	{
		super(propertyKey);
		this.sourceAndValue = sourceAndValue;
	}

	@Override
	protected SourceAndValue<V> getSourceAndValue()
	{
		return this.sourceAndValue;
	}
}
