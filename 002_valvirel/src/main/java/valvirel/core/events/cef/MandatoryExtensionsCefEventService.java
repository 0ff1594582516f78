package valvirel.core.events.cef;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import valvirel.core.ai.configuration.AgentIdentity;

/**
 * Puts the extensions every event carries (time, host, process, agent name) in front of the event's own.
 */
public class MandatoryExtensionsCefEventService implements CefEventService {

    private static final DateTimeFormatter RT_FORMAT = DateTimeFormatter.ofPattern("MMM dd yyyy HH:mm:ss.SSS Z", Locale.ENGLISH);

    private final CefEventService peer;
    private final AgentIdentity agentIdentity;
    private final String pid;
    private final String host;

    public MandatoryExtensionsCefEventService(CefEventService peer, AgentIdentity agentIdentity, String pid, String host) {
        this.peer = peer;
        this.agentIdentity = agentIdentity;
        this.pid = pid;
        this.host = host;
    }

    @Override
    public void processEvent(CefEvent event, boolean isHighFrequency) {
        Map<String, String> mandatory = new LinkedHashMap<String, String>();
        mandatory.put("rt", RT_FORMAT.format(ZonedDateTime.now()));
        mandatory.put("dvchost", host);
        mandatory.put("procid", pid);
        // the controller may rename the agent at any time
        String agentName = agentIdentity.getName();
        if (agentName != null && agentName.length() != 0)
            mandatory.put("agentName", agentName);
        event.addExtensionsFirst(mandatory);
        peer.processEvent(event, isHighFrequency);
    }
}
