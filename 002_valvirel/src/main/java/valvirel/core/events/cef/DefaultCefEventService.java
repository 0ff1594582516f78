package valvirel.core.events.cef;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import valvirel.core.events.FileSystemLogger;
import valvirel.core.events.RemoteEventLogger;

/**
 * Turns an event into one CEF line: the bare line goes to the controller and the log file, and syslog gets it
 * after an RFC 5424 header.
 */
public class DefaultCefEventService implements CefEventService {

    private static final String CEF_PREFIX = "CEF:0|ARMR:ARMR|";
    private static final DateTimeFormatter SYSLOG_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
    private static final int USER_FACILITY = 1;

    private final RemoteEventLogger remoteEventLogger;
    private final FileSystemLogger fileSystemLogger;
    private final String syslogPid;
    private final String syslogHost;

    public DefaultCefEventService(RemoteEventLogger remoteEventLogger, FileSystemLogger fileSystemLogger, String pid,
                                  String host, CefRedaction cefRedaction) {
        this.remoteEventLogger = remoteEventLogger;
        this.fileSystemLogger = fileSystemLogger;
        // the syslog header must not show what the redacted extensions hide
        this.syslogPid = cefRedaction.isRedacted("procid") ? "-" : pid;
        this.syslogHost = cefRedaction.isRedacted("dvchost") ? "-" : host;
    }

    @Override
    public void processEvent(CefEvent event, boolean isHighFrequency) {
        String line = toCefLine(event);
        if (!isHighFrequency)
            remoteEventLogger.log(line, event.getHeaders(), toArray(event.getExtensions()));
        fileSystemLogger.log(syslogHeader(event.getSeverity()), line);
    }

    private static String toCefLine(CefEvent event) {
        StringBuilder line = new StringBuilder(CEF_PREFIX);
        for (String header : event.getHeaders())
            line.append(CefLogUtils.encodeHeader(String.valueOf(header))).append('|');
        String separator = "";
        for (Map.Entry<String, String> extension : event.getExtensions().entrySet()) {
            line.append(separator).append(extension.getKey()).append('=')
                .append(CefLogUtils.encodeSpecialCharacters(extension.getValue()));
            separator = " ";
        }
        return line.toString();
    }

    private String syslogHeader(CefSeverity severity) {
        return "<" + (USER_FACILITY * 8 + severity.syslogSeverity) + ">1 " + SYSLOG_TIME.format(ZonedDateTime.now())
            + " " + syslogHost + " java " + syslogPid + " - - ";
    }

    private static String[][] toArray(Map<String, String> extensions) {
        String[][] pairs = new String[extensions.size()][];
        int i = 0;
        for (Map.Entry<String, String> extension : extensions.entrySet())
            pairs[i++] = new String[] { extension.getKey(), extension.getValue() };
        return pairs;
    }
}
