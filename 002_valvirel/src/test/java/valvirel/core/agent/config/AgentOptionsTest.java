package valvirel.core.agent.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class AgentOptionsTest {

    // as AgentInitializationSteps.getAgentOptions builds them
    private static Collection<OptionDescriptor<?>> allKeys() {
        Collection<OptionDescriptor<?>> allKeys = new ArrayList<>();
        allKeys.addAll(OptionDescriptor.discoverConstants(UserOptionsAgentConfig.class));
        allKeys.addAll(OptionDescriptor.discoverConstants(DebugOptionsAgentConfig.class));
        return allKeys;
    }

    private static AgentOptions create(Properties properties) {
        return AgentOptions.create(allKeys(), properties, OptionSource.OBNONEX_PROPERTIES_FILE);
    }

    @Test
    void defaultsWhenNothingIsSet() {
        AgentOptions options = create(new Properties());
        assertEquals(49150, options.get(UserOptionsAgentConfig.COMPACT_CONSTANT_POOL_THRESHOLD).getValue());
        assertEquals("javax", options.get(UserOptionsAgentConfig.SERVLET_API_VERSION).getValue());
        assertEquals(0, options.get(UserOptionsAgentConfig.DISABLE_MODULES).getValue().length);
        assertNull(options.get(UserOptionsAgentConfig.TAINT_HASHED_STRINGS).getValue());
        assertSame(OptionSource.DEFAULT, options.get(UserOptionsAgentConfig.HIDE_OBNONEX_CLASS_PATH).getSource());
        assertTrue(options.getUnrecognizedOptions().isEmpty());
    }

    @Test
    void userValuesAreParsedAndProblemsCollected() {
        Properties properties = new Properties();
        properties.setProperty("com.obnonex.DisableModules", " TAINT, ,SQL ");
        properties.setProperty("com.obnonex.AllowSQLiPayloads", "a\\,b,c\\d");
        properties.setProperty("com.obnonex.MaxEventsPerRule", "0x10");
        properties.setProperty("com.obnonex.rules.autoreload", "TRUE");
        properties.setProperty("com.obnonex.servlet", "\"jakarta\"");
        properties.setProperty("com.obnonex.NoSuchOption", "1");
        properties.setProperty("java.home", "/jdk");
        AgentOptions options = create(properties);

        assertArrayEquals(new String[] {"TAINT", "SQL"}, options.get(UserOptionsAgentConfig.DISABLE_MODULES).getValue());
        assertArrayEquals(new String[] {"a,b", "c\\d"}, options.get(UserOptionsAgentConfig.ALLOWED_SQLI_PAYLOADS).getValue());
        assertEquals(16, options.get(UserOptionsAgentConfig.MAX_EVENTS_PER_RULE).getValue());
        assertEquals(true, options.get(UserOptionsAgentConfig.RULES_AUTORELOAD_ENABLED).getValue());
        assertEquals("com.obnonex.rules.autoreload", options.get(UserOptionsAgentConfig.RULES_AUTORELOAD_ENABLED).getFullPropertyName());
        assertEquals("\"jakarta\"", options.getDoubleQuotedFlags().get("com.obnonex.servlet"));
        assertEquals("1", options.getUnrecognizedOptions().get("com.obnonex.NoSuchOption"));
        assertEquals(1, options.getUnrecognizedOptions().size());
    }

    @Test
    void reloadableValueFollowsAChangeAndFallsBackToTheDefault() {
        Properties properties = new Properties();
        properties.setProperty("com.obnonex.SessionCookieName", "JSESSIONID");
        AgentOptions options = create(properties);
        ReloadableValue<String> cookieName = options.get(UserOptionsAgentConfig.SESSION_COOKIE_NAME);
        assertEquals("JSESSIONID", cookieName.getValue());

        Properties portal = new Properties();
        portal.setProperty("SessionCookieName", "SID");
        options.change(portal, OptionSource.PORTAL);
        assertEquals("SID", cookieName.getValue());
        assertSame(OptionSource.PORTAL, cookieName.getSource());

        options.change(new Properties(), OptionSource.PORTAL);
        assertEquals("", cookieName.getValue());
        assertSame(OptionSource.DEFAULT, cookieName.getSource());
    }
}
