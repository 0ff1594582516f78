package valvirel.core.agent.config;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;

import valvirel.core.config.FlagFeature;

/**
 * An option key declared as a public static final field of an options class,
 * with the field's @Deprecated and @Feature annotations.
 */
public final class OptionDescriptor<T>
{
	private final OptionKey<T, ?> optionKey;
	private final boolean deprecated;
	private final FlagFeature feature;

	@SuppressWarnings("unchecked")
	public static Collection<OptionDescriptor<?>> discoverConstants(final Class<?> optionsClass)
	{
		final Collection<OptionDescriptor<?>> result = new ArrayList<OptionDescriptor<?>>();
		for (final Field field : optionsClass.getDeclaredFields())
		{
			final int modifiers = field.getModifiers();
			if (!Modifier.isStatic(modifiers) || !Modifier.isFinal(modifiers) || !OptionKey.class.isAssignableFrom(field.getType()))
				continue;
			try
			{
				final Feature feature = field.getAnnotation(Feature.class);
				result.add(new OptionDescriptor<Object>(
					(OptionKey<Object, ?>)field.get(null),
					field.isAnnotationPresent(Deprecated.class),
					// options without @Feature belong to the agent itself
					feature == null ? FlagFeature.AGENT : feature.feature()));
			} catch (final IllegalAccessException unexpected)
			{
				throw new IllegalStateException(unexpected);
			}
		}
		return result;
	}

	private OptionDescriptor(final OptionKey<T, ?> optionKey, final boolean deprecated, final FlagFeature feature)
	{
		this.optionKey = optionKey;
		this.deprecated = deprecated;
		this.feature = feature;
	}

	OptionKey<T, ?> getOptionKey()
	{
		return this.optionKey;
	}

	boolean isDeprecated()
	{
		return this.deprecated;
	}

	FlagFeature getFeature()
	{
		return this.feature;
	}
}
