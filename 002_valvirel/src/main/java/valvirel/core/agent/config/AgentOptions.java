/*
 * Builds a typed, read-only snapshot of agent options from a Properties set and collects problems
 * in what was supplied. create() drives a Builder in two passes. The first pass gives each
 * supported descriptor a parsed or default value and records deprecated and quote-wrapped inputs.
 * The second pass flags agent-looking properties that no descriptor claimed. get() looks values up
 * by key object, describe() renders them for logging, and change() later re-reads only the
 * reloadable keys. reportProblems prints the three problem maps.
 */
package valvirel.core.agent.config;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import valvirel.core.Messages;

public final class AgentOptions
{
	/**
	 * Each value is what its key's createDefaultValue or parse returned, so its runtime type
	 * matches the key's OV_T parameter.
	 */
	private final Map<OptionKey<?, ?>, Object> allValues;
	/**
	 * Keyed by full property name, holding the raw supplied text; sorted because the Builder fills
	 * TreeMaps.
	 */
	private final Map<String, String> deprecatedOptions;
	private final Map<String, String> unrecognizedOptions;
	private final Map<String, String> doubleQuotedFlags;

	public static AgentOptions create(
		Collection<OptionDescriptor<?>> supportedOptions,
		Properties properties,
		OptionSource optionSource)
	{
		final Builder builder = new Builder(optionSource);

		for (final OptionDescriptor supportedOption : supportedOptions)
			builder.addOption(supportedOption, properties);

		// Must follow every addOption call, because processSuppliedProperty needs supportedKeys
		// complete. The casts throw ClassCastException if a non-String key or value was put into
		// the Properties.
		for (final Map.Entry<?, ?> suppliedProperty : properties.entrySet())
			builder.processSuppliedProperty((String)suppliedProperty.getKey(), (String)suppliedProperty.getValue());

		final Map<OptionKey<?, ?>, Object> values = builder.values;

		// Two distinct key objects sharing a short key both fit in the identity map. For example,
		// two keys named "debug.log" give 2 keys but 1 name, so create throws.
		if (!allKeysAreUnique(values.keySet()))
			throw new IllegalArgumentException("duplicate keys");

		// Only the problem maps are wrapped read-only; the value map is reached through get alone.
		return new AgentOptions(
			values,
			Collections.unmodifiableMap(builder.deprecatedOptions),
			Collections.unmodifiableMap(builder.unrecognizedOptions),
			Collections.unmodifiableMap(builder.doubleQuotedFlags));
	}

	public static void reportProblems(final AgentOptions options)
	{
		reportProblems(options, System.err);
	}

	private AgentOptions(
		final Map<OptionKey<?, ?>, Object> allValues,
		final Map<String, String> deprecatedOptions,
		final Map<String, String> unrecognizedOptions,
		final Map<String, String> doubleQuotedFlags)
	{
		this.allValues = allValues;
		this.unrecognizedOptions = unrecognizedOptions;
		this.deprecatedOptions = deprecatedOptions;
		this.doubleQuotedFlags = doubleQuotedFlags;
	}

	/**
	 * Fixed keys are skipped and keep their startup values; each reloadable key is re-read from
	 * props.
	 */
	void change(Properties props, OptionSource optionSource)
	{
		for (OptionKey<?, ?> key : allValues.keySet())
		{
			if (key instanceof ReloadableOptionKey)
			{
				change((ReloadableOptionKey<?>)key, props, optionSource);
			}
		}
	}

	private <T> void change(ReloadableOptionKey<T> key, Properties props, OptionSource optionSource)
	{
        ReloadableValue<T> rv = get(key);

		String propValue = props.getProperty(optionSource.fullAttributeName(key.optionDefinition.getShortKey()));

		// A property now absent resets the value to its default with source DEFAULT rather than
		// keeping the previous value. Unlike create, no deprecated or quote checks run here. rv is
		// the object stored in allValues, so anyone holding it shares the update.
		rv.setOptionValue(propValue == null
			? new SourceAndValue<T>(OptionSource.DEFAULT, key.optionDefinition.createDefaultValue())
			: new SourceAndValue<T>(optionSource, key.optionDefinition.parse(propValue)));
	}

	public Map<String, String> getUnrecognizedOptions()
	{
		return this.unrecognizedOptions;
	}

	public Map<String, String> getDeprecatedOptions()
	{
		return this.deprecatedOptions;
	}

	public Map<String, String> getDoubleQuotedFlags()
	{
		return this.doubleQuotedFlags;
	}

	/**
	 * Returns null for a key that had no descriptor at create time.
	 */
	@SuppressWarnings("unchecked")
	public <T, VALUE> VALUE get(final OptionKey<T, VALUE> key)
	{
		return (VALUE)this.allValues.get(key);
	}

	public Collection<ConfigurationParameter> describe(final Collection<OptionDescriptor<?>> descriptors)
	{
		Collection<ConfigurationParameter> result = new ArrayList<ConfigurationParameter>();

		for (final OptionDescriptor descriptor : descriptors)
		{
			final OptionDefinition<?> optionDefinition = descriptor.getOptionKey().getOptionDefinition();

			final ConfigurationParameter paramDescription = new ConfigurationParameter(
				optionDefinition.getTypeLabel(),
				optionDefinition.getShortKey(),
				String.valueOf((Object)get(descriptor.getOptionKey())),
				descriptor.getFeature().toString());

			result.add(paramDescription);
		}

		return result;
	}

	private static boolean allKeysAreUnique(final Set<OptionKey<?, ?>> allKeys)
	{
		final Set<String> keys = new HashSet<String>();
		for (final OptionKey<?, ?> option : allKeys)
			keys.add(option.getShortKey());
		return allKeys.size() == keys.size();
	}

	/**
	 * Output is grouped as unrecognized, then double-quoted, then deprecated, each sorted by
	 * property name.
	 */
	private static void reportProblems(final AgentOptions options, final PrintStream stream)
	{
		for (final Map.Entry<String, String> unrecognized : options.getUnrecognizedOptions().entrySet())
			stream.println(Messages.unrecognizedObnonexFlag(unrecognized.getKey(), unrecognized.getValue()));

		for (Map.Entry<String, String> doubleQuoted : options.getDoubleQuotedFlags().entrySet())
			stream.println(Messages.doubleQuotedFlag(doubleQuoted.getKey()));

		for (Map.Entry<String, String> deprecated : options.getDeprecatedOptions().entrySet())
			stream.println(Messages.deprecatedObnonexFlag(deprecated.getKey(), deprecated.getValue()));
	}

	private static final String DOUBLE_QUOTE = "\"";

	private static class Builder
	{
		private final OptionSource optionSource;
		/**
		 * Identity keys make each key constant its own entry, even when two keys share a short
		 * key.
		 */
		final Map<OptionKey<?, ?>, Object> values = new IdentityHashMap<OptionKey<?, ?>, Object>();
		final Map<String, String> deprecatedOptions = new TreeMap<String, String>();
		final Map<String, String> unrecognizedOptions = new TreeMap<String, String>();
		final Map<String, String> doubleQuotedFlags = new TreeMap<String, String>();

		private final Set<String> supportedKeys = new HashSet<String>();

		Builder(final OptionSource optionSource)
		{
			this.optionSource = optionSource;
		}

		void addOption(final OptionDescriptor supportedOption, final Properties properties)
		{
			final OptionKey<?, ?> key = supportedOption.getOptionKey();
			final String property = this.optionSource.fullAttributeName(key.getShortKey());
			this.supportedKeys.add(property);
			final String userSuppliedValue = properties.getProperty(property);

			// An option left unset is never reported as deprecated or quoted.
			if (userSuppliedValue == null)
			{
				this.values.put(key, key.createDefaultValue());
				return;
			}

			if (supportedOption.isDeprecated())
			{
				this.deprecatedOptions.put(property, userSuppliedValue);
			}

			// One quote at either end is enough: "\"abc" counts. The quotes are not stripped
			// before parse.
			if (userSuppliedValue.startsWith(DOUBLE_QUOTE)
				|| userSuppliedValue.endsWith(DOUBLE_QUOTE))
			{
				this.doubleQuotedFlags.put(property, userSuppliedValue);
			}

			this.values.put(key, key.parse(this.optionSource, userSuppliedValue));
		}

		/**
		 * With the properties-file source, keys lacking its prefix are ignored. With DEFAULT or
		 * PORTAL every key counts as an agent option, so any property outside the supported set is
		 * reported.
		 */
		void processSuppliedProperty(final String key, final String value)
		{
			if (!this.optionSource.isAgentOption(key))
				return;

			if (this.supportedKeys.contains(key))
				return;

			this.unrecognizedOptions.put(key, value);
		}
	}
}
