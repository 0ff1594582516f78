package obnonex.controller;

import obnonex.properties.ObnonexProperties;

public final class AgentNamer {
    private static final String NO_NAME = "";

    /**
     * Returns the agent name if it was specified by the user.
     * <p>
     * Otherwise the empty string "".
     */
    public static String makeAgentName(ObnonexProperties obnonexProperties) {
        // Only a value the user set explicitly counts. Any other value of the property yields the
        // empty name.
        if (obnonexProperties.isSpecifiedByUser("com.obnonex.agent.name")) {
            return obnonexProperties.getProperty("com.obnonex.agent.name");
        }
        return NO_NAME;
    }
}
