package valvirel.core.agent.config;

final class SourceAndValue<T>
{
	final OptionSource optionSource;
	final T value;

	SourceAndValue(final OptionSource optionSource, final T value)
	{
		this.optionSource = optionSource;
		this.value = value;
	}
}
