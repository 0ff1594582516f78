package valvirel.core.agent.config;

public enum OptionSource
{
	DEFAULT,
	PORTAL,

	OBNONEX_PROPERTIES_FILE
	{

		// Options in a properties file must carry this prefix. "com.obnonex.debug.log" maps to the
		// short key "debug.log".
		private static final String OBNONEX_PREFIX = "com.obnonex.";

		/**
		 * Full option name, including the properties-file prefix
		 */
		@Override
		String fullAttributeName(final String propertyShortKey)
		{
			return OBNONEX_PREFIX + propertyShortKey;
		}

		/**
		 * Check if option carries the properties-file prefix
		 */
		@Override
		boolean isAgentOption(final String attributeName)
		{
			return attributeName.startsWith(OBNONEX_PREFIX);
		}
	};


	/**
	 * Full-name for default & portal option source
	 */
	String fullAttributeName(final String propertyShortKey)
	{
		return propertyShortKey;
	}

	boolean isAgentOption(final String attributeName)
	{
		// For DEFAULT and PORTAL every supplied property counts as an agent option, so any
		// property that is not supported is reported as unrecognized.
		return true;
	}
}
