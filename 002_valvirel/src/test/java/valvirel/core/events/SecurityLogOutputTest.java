package valvirel.core.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnonex.org.apache.log4j.DailyRollingFileAppender;
import com.obnonex.org.apache.log4j.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import valvirel.core.ai.configuration.AgentIdentity;
import valvirel.core.ai.logging.Logging;
import valvirel.core.ai.logging.cef.CefEventListener;
import valvirel.core.events.cef.CefEvent;
import valvirel.core.events.cef.CefEventService;
import valvirel.core.events.cef.CefEventType;
import valvirel.core.events.cef.CefRedaction;
import valvirel.core.events.cef.CefSeverity;
import valvirel.core.events.cef.DefaultCefEventService;
import valvirel.core.events.cef.MandatoryExtensionsCefEventService;
import valvirel.core.events.engine.DefaultSystemEventService;
import valvirel.core.events.engine.EngineEvent;
import valvirel.core.events.engine.SystemEventService;
import valvirel.core.logging.ConsoleLogger;

/** Engine events written with the user's com.obnonex.log.* settings, wired as AgentInitializationSteps does. */
public class SecurityLogOutputTest {

    static final String CEF_HEAD = "CEF:0\\|ARMR:ARMR\\|Sentinel Agent\\|1\\.0\\|Engine\\|";
    static final String MANDATORY = "rt=[A-Z][a-z]{2} \\d\\d \\d{4} \\d\\d:\\d\\d:\\d\\d\\.\\d{3} [+-]\\d{4} dvchost=testhost procid=4242";
    static final String SYSLOG_HEAD = "1 \\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}([+-]\\d\\d:\\d\\d|Z) testhost java 4242 - - ";

    @TempDir
    Path dir;

    /** The CEF service as createCefEventService builds it, logging through Log4J as the settings say. */
    public static CefEventService cefService(RemoteEventLogger remote) {
        FileSystemLogger fileSystemLogger = FileSystemLogger.create(LogConfig.chooseLogConfig(), new Log4J());
        return new MandatoryExtensionsCefEventService(
            new DefaultCefEventService(remote, fileSystemLogger, "4242", "testhost", CefRedaction.NO_REDACTION),
            AgentIdentity.ANONYMOUS, "4242", "testhost");
    }

    static SystemEventService engineEvents(CefEventService cefService) {
        return new DefaultSystemEventService(cefService, "Sentinel Agent", "1.0", "Engine");
    }

    @AfterEach
    public void afterEach() throws Exception {
        resetLogging();
    }

    public static void resetLogging() throws Exception {
        for (String flag : new String[] { "file", "file.maxsize", "file.maxindex", "file.rotatedaily", "host", "mode" })
            System.clearProperty("com.obnonex.log." + flag);
        // the agent sets Log4J up once per JVM; each test starts from scratch
        for (String configured : new String[] { "remoteLoggerConfigured", "localLoggerConfigured" }) {
            Field field = Log4J.class.getDeclaredField(configured);
            field.setAccessible(true);
            field.setBoolean(null, false);
        }
        Logger.getLogger("Local_" + Log4J.class).removeAllAppenders();
        Logger.getLogger("Remote_" + Log4J.class).removeAllAppenders();
        ConsoleLogger.setRemotePeer(Logging.NOOP);
    }

    @Test
    public void sizeRollingFile() throws Exception {
        File log = dir.resolve("security.log").toFile();
        System.setProperty("com.obnonex.log.file", log.getPath());
        System.setProperty("com.obnonex.log.file.maxsize", "1KB");
        System.setProperty("com.obnonex.log.file.maxindex", "1");
        SystemEventService events = engineEvents(cefService(RemoteEventLogger.NOOP));
        for (int i = 0; i < 12; i++)
            events.processEngineEvent(CefEventType.RELOAD_RULES, CefSeverity.LOW, "event " + i);

        assertTrue(new File(log.getPath() + ".1").exists());
        assertFalse(new File(log.getPath() + ".2").exists());
        List<String> lines = Files.readAllLines(log.toPath());
        assertTrue(lines.get(lines.size() - 1).matches(CEF_HEAD + "Reload Rules\\|Low\\|" + MANDATORY + " msg=event 11"), lines.toString());
    }

    @Test
    public void dailyFileWithEscapedLine() throws Exception {
        File log = dir.resolve("daily.log").toFile();
        System.setProperty("com.obnonex.log.file", log.getPath());
        System.setProperty("com.obnonex.log.file.rotatedaily", "true");
        EngineEvent event = new EngineEvent(CefEventType.SYNTAX_ERROR, CefSeverity.VERY_HIGH);
        event.addExtension("msg", "expected ')'\nat a=b");
        event.addExtension("file", "C:\\rules|x.armr");
        new DefaultSystemEventService(cefService(RemoteEventLogger.NOOP), "Sentinel|Agent", "1.0", "Engine").processEngineEvent(event);

        assertTrue(Logger.getLogger("Local_" + Log4J.class).getAppender("fileAppender") instanceof DailyRollingFileAppender);
        List<String> lines = Files.readAllLines(log.toPath());
        assertEquals(1, lines.size());
        assertTrue(lines.get(0).matches("CEF:0\\|ARMR:ARMR\\|Sentinel\\\\\\|Agent\\|1\\.0\\|Engine\\|Syntax Error\\|Very-High\\|"
            + MANDATORY + " msg=expected '\\)'\\\\nat a\\\\=b file=C:\\\\\\\\rules\\|x\\.armr"), lines.get(0));
    }

    @Test
    public void udpSyslog() throws Exception {
        try (DatagramSocket syslog = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            syslog.setSoTimeout(5000);
            System.setProperty("com.obnonex.log.mode", "remote");
            System.setProperty("com.obnonex.log.host", "127.0.0.1:" + syslog.getLocalPort());
            engineEvents(cefService(RemoteEventLogger.NOOP)).processEngineEvent(CefEventType.RELOAD_RULES, CefSeverity.HIGH, "over udp");

            DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
            syslog.receive(packet);
            String line = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            assertTrue(line.matches("<12>" + SYSLOG_HEAD + CEF_HEAD + "Reload Rules\\|High\\|" + MANDATORY + " msg=over udp\n"), line);
        }
    }

    @Test
    public void udpSplitsLongEventsIntoPacketsOf1024Bytes() throws Exception {
        try (DatagramSocket syslog = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            syslog.setSoTimeout(5000);
            System.setProperty("com.obnonex.log.mode", "remote");
            System.setProperty("com.obnonex.log.host", "127.0.0.1:" + syslog.getLocalPort());
            String msg = new String(new char[1500]).replace('\0', '\u00e9'); // 2 bytes each
            engineEvents(cefService(RemoteEventLogger.NOOP)).processEngineEvent(CefEventType.RELOAD_RULES, CefSeverity.LOW, msg);

            StringBuilder joined = new StringBuilder();
            String part;
            do { // each packet: syslog header, part of the line, "..." where it goes on
                DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
                syslog.receive(packet);
                assertTrue(packet.getLength() <= 1024, "packet of " + packet.getLength() + " bytes");
                part = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).trim();
                joined.append(part.substring(part.indexOf(" - - ") + 5));
            } while (part.endsWith("..."));
            assertTrue(joined.toString().replace("......", "").endsWith(" msg=" + msg));
        }
    }

    @Test
    public void tcpSyslogAndLocalFile() throws Exception {
        File log = dir.resolve("both.log").toFile();
        try (ServerSocket syslog = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            syslog.setSoTimeout(5000);
            System.setProperty("com.obnonex.log.mode", "both");
            System.setProperty("com.obnonex.log.host", "tcp:127.0.0.1:" + syslog.getLocalPort());
            System.setProperty("com.obnonex.log.file", log.getPath());
            SystemEventService events = engineEvents(cefService(RemoteEventLogger.NOOP));
            events.processEngineEvent(CefEventType.RELOAD_RULES, CefSeverity.LOW, "first");
            events.processEngineEvent(CefEventType.RELOAD_RULES, CefSeverity.MEDIUM, "second");

            try (Socket client = syslog.accept()) {
                client.setSoTimeout(5000);
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                assertTrue(in.readLine().matches("<14>" + SYSLOG_HEAD + CEF_HEAD + "Reload Rules\\|Low\\|" + MANDATORY + " msg=first"));
                assertTrue(in.readLine().matches("<13>" + SYSLOG_HEAD + CEF_HEAD + "Reload Rules\\|Medium\\|" + MANDATORY + " msg=second"));
            }
        }
        assertTrue(Files.readAllLines(log.toPath()).get(1).matches(CEF_HEAD + "Reload Rules\\|Medium\\|" + MANDATORY + " msg=second"));
    }

    @Test
    public void remoteEventsReachTheBootAgentUnlessHighFrequency() {
        final List<Object[]> received = new ArrayList<Object[]>();
        CefEventListener hostEvents = new CefEventListener() {
            @Override
            public void cefEvent(String message, String[] headers, String[][] extensions) {
                received.add(new Object[] { message, headers, extensions });
            }
        };
        CefEventService cefService = cefService(new AgentRemoteEventLogger(hostEvents));
        engineEvents(cefService).processEngineEvent(CefEventType.RELOAD_RULES, CefSeverity.LOW, "to the portal");
        cefService.processEvent(new CefEvent("mod", "2.8", "rule", CefEventType.EXECUTE_RULE, CefSeverity.HIGH), true);

        assertEquals(1, received.size());
        assertTrue(((String) received.get(0)[0]).matches(CEF_HEAD + "Reload Rules\\|Low\\|" + MANDATORY + " msg=to the portal"));
        assertEquals("[Sentinel Agent, 1.0, Engine, Reload Rules, Low]", Arrays.toString((String[]) received.get(0)[1]));
        String[][] extensions = (String[][]) received.get(0)[2];
        assertEquals("msg=to the portal", extensions[3][0] + "=" + extensions[3][1]);
    }

    @Test
    public void badSettingIsReported() {
        final List<String> warnings = new ArrayList<String>();
        ConsoleLogger.setRemotePeer((Logging) Proxy.newProxyInstance(Logging.class.getClassLoader(), new Class<?>[] { Logging.class },
            (proxy, method, args) -> method.getName().equals("warning") ? warnings.add((String) args[0]) : null));
        System.setProperty("com.obnonex.log.host", "127.0.0.1:70000");
        System.setProperty("com.obnonex.log.mode", "remote");

        assertNull(LogConfig.chooseLogConfig());
        assertEquals("[Security events logging properties are invalid: 127.0.0.1:70000 is not a valid value for "
            + "com.obnonex.log.host. Reason: port number must be in the range 1-65535]", warnings.toString());
    }

    @ParameterizedTest
    @CsvSource(delimiter = ';', value = {
        "mode=local,host=h:514,file=x.log; com.obnonex.log.host should not be defined when LogMode is set to local",
        "mode=remote,file=x.log; com.obnonex.log.host should be defined when LogMode is set to remote",
        "mode=udp,file=x.log; udp is not a valid value for com.obnonex.log.mode. Reason: Allowed values are [local, remote, both]",
        "mode=remote,host=localhost; localhost is not a valid value for com.obnonex.log.host. Reason: hostname and port must be separated by a colon (:)",
        "mode=remote,host=ftp:127.0.0.1:514; ftp:127.0.0.1:514 is not a valid value for com.obnonex.log.host. Reason: prefix must match 'tcp'",
        "file=x.log,file.rotatedaily=true,file.maxsize=1MB; com.obnonex.log.file.maxsize should not be defined when com.obnonex.log.file.rotatedaily is set to true",
        "file=x.log,file.maxsize=10XB; 10XB is not a valid value for com.obnonex.log.file.maxsize",
        "file=x.log,file.maxindex=0; 0 is not a valid value for com.obnonex.log.file.maxindex" })
    public void invalidSettings(String settings, String problem) {
        for (String setting : settings.split(","))
            System.setProperty("com.obnonex.log." + setting.split("=")[0], setting.split("=")[1]);
        LogConfigPropsImpl config = new LogConfigPropsImpl();
        assertTrue(config.arePropertiesSpecifiedByUser());
        assertEquals(problem, assertThrows(InvalidLogPropertyException.class, config::validate).getMessage());
    }
}
