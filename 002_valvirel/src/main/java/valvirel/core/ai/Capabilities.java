package valvirel.core.ai;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import valvirel.core.ai.apip.ApiDiscoveryCallback;
import valvirel.core.ai.apip.ApiDiscoveryRequestStatus;
import valvirel.core.ai.configuration.AgentIdentity;
import valvirel.core.ai.configuration.RuleConfigurationFile;
import valvirel.core.ai.logging.Logging;
import valvirel.core.ai.logging.cef.CefEventListener;
import valvirel.core.ai.privileges.AgentPrivilegedContext;

/**
 * The capabilities published by the boot agent (ids as in obnonex.safezone.Loader.initCapabilities).
 * Required ones are those whose users have no fallback when they are missing.
 */
public final class Capabilities {

    private Capabilities() {}

    public static final Capability<Logging> CONSOLE_LOGGING =
            new Capability<Logging>( "console.logging", Logging.class, true );
    public static final Capability<int[][]> ARMR_SUPPORTED_VERSIONS =
            new Capability<int[][]>( "armr.supportedArmrVersions", int[][].class, false );
    public static final Capability<CefEventListener> COMMON_EVENTS =
            new Capability<CefEventListener>( "events.common", CefEventListener.class, true );
    public static final Capability<ApiDiscoveryCallback> APIP_API_DISCOVERY_CALLBACK =
            new Capability<ApiDiscoveryCallback>( "apip.discovery.callback", ApiDiscoveryCallback.class, false );
    public static final Capability<ApiDiscoveryRequestStatus> APIP_API_DISCOVERY_REQUEST_STATUS =
            new Capability<ApiDiscoveryRequestStatus>( "apip.discovery.request", ApiDiscoveryRequestStatus.class, false );
    public static final Capability<RuleConfigurationFile> RULE_CONFIGURATION_FILE =
            new Capability<RuleConfigurationFile>( "configuration.ruleFile", RuleConfigurationFile.class, false );
    public static final Capability<Long> AGENT_BOOT_TIMESTAMP =
            new Capability<Long>( "configuration.agentBootTimestamp", Long.class, false );
    public static final Capability<AgentIdentity> AGENT_IDENTITY =
            new Capability<AgentIdentity>( "configuration.agentIdentity", AgentIdentity.class, false );
    public static final Capability<AgentPrivilegedContext> AGENT_PRIVILEGED_CONTEXT =
            new Capability<AgentPrivilegedContext>( "privileges.agentPrivilegedContext", AgentPrivilegedContext.class, false );

    public static final List<Capability<?>> ALL_CAPABILITIES = Collections.unmodifiableList( Arrays.<Capability<?>>asList(
            CONSOLE_LOGGING,
            ARMR_SUPPORTED_VERSIONS,
            COMMON_EVENTS,
            APIP_API_DISCOVERY_CALLBACK,
            APIP_API_DISCOVERY_REQUEST_STATUS,
            RULE_CONFIGURATION_FILE,
            AGENT_BOOT_TIMESTAMP,
            AGENT_IDENTITY,
            AGENT_PRIVILEGED_CONTEXT ) );
}
