/*
 * Immutable record of one option's type label, name, rendered value and feature text, formatted as
 * one fixed-width line for the console log.
 */
package valvirel.core.agent.config;

import java.util.Collection;
import java.util.Formatter;

import valvirel.core.logging.ConsoleLogger;

final class ConfigurationParameter
{
	/**
	 * Type is right-aligned in 9 columns, name left-aligned in 41 and value in 17. Description
	 * goes in braces, ending with the platform line separator. Widths are minimums, so longer text
	 * pushes the columns right rather than being cut.
	 */
	private static final String PARAMETER_FORMAT = "%9s %-41s = %-17s {%s} %n";

	private final String typeLabel;
	private final String name;
	private final String value;
	private final String description;

	ConfigurationParameter(final String typeLabel, final String name, final String value, final String description)
	{
		this.typeLabel = typeLabel;
		this.name = name;
		this.value = value;
		this.description = description;
	}

	public String getTypeLabel()
	{
		return this.typeLabel;
	}

	public String getName()
	{
		return this.name;
	}

	public String getValue()
	{
		return this.value;
	}

	public String getDescription()
	{
		return this.description;
	}

	/**
	 * Formats ConfigurationParameter as a single string
	 * @return formatted configuration parameter
	 */
	public String format()
	{
		return new Formatter()
			.format(PARAMETER_FORMAT, getTypeLabel(), getName(), getValue(), getDescription())
			.toString();
	}

	/**
	 * Logs a bracketed title line, then one info line per parameter in the collection's iteration
	 * order.
	 */
	public static void logConfigurationInfo(final ConsoleLogger logger,
		final String title,
		final Collection<ConfigurationParameter> parameters)
	{
		logger.info("[Valvirel " + title + "]");

		for (ConfigurationParameter parameter : parameters)
			logger.info(parameter.format());
	}
}
