package valvirel.core.agent.config;

public final class ReloadableValue<V> extends OptionValue<V>
{
	private volatile SourceAndValue<V> sourceAndValue;

	static <T> ReloadableValue<T> make(String propertyKey, OptionSource optionSource, T value)
	{
		return new ReloadableValue<T>(propertyKey, new SourceAndValue<T>(optionSource, value));
	}

	private ReloadableValue(String propertyKey, final SourceAndValue<V> sourceAndValue)
	{
		super(propertyKey);
		this.sourceAndValue = sourceAndValue;
	}

	void setOptionValue(final SourceAndValue<V> sourceAndValue)
	{
		this.sourceAndValue = sourceAndValue;
	}

	@Override
	protected SourceAndValue<V> getSourceAndValue()
	{
		return this.sourceAndValue;
	}
}
