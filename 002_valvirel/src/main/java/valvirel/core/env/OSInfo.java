/*
 * Classifies the host operating system from the operating-system MXBean's name and caches the
 * result. It also offers helpers built around that result: a per-constant compatibility test, a
 * host-name lookup with several fallbacks, and the process id. The compatibility relation is
 * neither symmetric nor transitive: LINUX accepts OSX and AIX, but AIX rejects OSX, and SOLARIS
 * accepts only itself and ANY. getHostName consults getHostInfo only in its last fallback.
 */
package valvirel.core.env;

import java.lang.management.ManagementFactory;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Enumeration;

import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;
import valvirel.core.utils.StringUtils;

public enum OSInfo {
    ANY {
        @Override public boolean isCompatible(OSInfo o) {
            return true;
        }
    },
    LINUX {
        @Override public boolean isCompatible(OSInfo o) {
            return this == o || ANY == o || AIX == o || OSX == o;
        }
    },
    SOLARIS {
        @Override public boolean isCompatible(OSInfo o) {
            return this == o || ANY == o;
        }
    },
    AIX {
        @Override public boolean isCompatible(OSInfo o) {
            return this == o || ANY == o || LINUX == o;
        }
    },
    WINDOWS {
        @Override public boolean isCompatible(OSInfo o) {
            return this == o || ANY == o;
        }
    },
    OSX {
        @Override public boolean isCompatible(OSInfo o) {
            return this == o || ANY == o || LINUX == o;
        }
    };

    public boolean isCompatible(String o) {
        // The string must match a constant name exactly, such as "LINUX". Enum.valueOf throws
        // IllegalArgumentException for any other name and NullPointerException for null.
        return isCompatible(valueOf(OSInfo.class, o));
    }

    public abstract boolean isCompatible(OSInfo o);

    public static boolean isWindows() {
        return getHostInfo() == WINDOWS;
    }

    /**
     * Filled lazily by getHostInfo and never reset. It is not volatile, so concurrent first calls
     * may each run the detection.
     */
    private static OSInfo hostInfo;

    public static OSInfo getHostInfo() {
        if (hostInfo == null) {
            String osname;
            try {
                osname = ManagementFactory.getOperatingSystemMXBean().getName();
            } catch (Throwable t) {
                VMLog.info(LogCategory.JMX, "Exception thrown by ManagementFactory.getOperatingSystemMXBean(), applying workaround for OS name");
                osname = JVMBugs.getOsName();
            }
            // A null name becomes "<unknown>", which matches no branch and reaches the exception
            // below.
            osname = (osname != null) ? osname.toLowerCase() : "<unknown>";
            if (osname.contains("linux")) {
                hostInfo = LINUX;
            } else if (osname.contains("solaris") || osname.contains("sunos")) {
                hostInfo = SOLARIS;
            } else if (osname.contains("aix")) {
                hostInfo = AIX;
            } else if (osname.contains("windows") || osname.contains("winnt")) {
                hostInfo = WINDOWS;
            } else if ("mac os x".equals(osname)) {
                hostInfo = OSX;
            } else {
                // The cache stays null, so every later call repeats detection and throws again.
                throw new UnsupportedOperationException("Unknown OS '" + osname + "'");
            }
        }
        return hostInfo;
    }

    /**
     * Tries, in order: the local address routed toward domainNameHost, the local host name, the
     * first non-loopback interface address, then an OS-specific environment variable. It may
     * return null.
     */
    public static String getHostName(String domainNameHost) {
        if (!StringUtils.isNullOrEmpty(domainNameHost)) {
            // connecting a UDP socket picks the local address used to reach that host
            try (DatagramSocket soc = new DatagramSocket()) {
                soc.connect(new InetSocketAddress(domainNameHost, 0));
                return soc.getLocalAddress().getHostName();
            } catch (Throwable t) {
                VMLog.info(LogCategory.LOGGING, "unable to resolve hostname from domainNameHost=" + domainNameHost);
                VMLog.info(LogCategory.LOGGING, t);
            }
        }
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e0) {
            try {
                Enumeration<NetworkInterface> nics = NetworkInterface.getNetworkInterfaces();
                while (nics.hasMoreElements()) {
                    NetworkInterface nic = nics.nextElement();
                    Enumeration<InetAddress> addresses = nic.getInetAddresses();
                    while (addresses.hasMoreElements()) {
                        InetAddress address = addresses.nextElement();
                        if (!address.isLoopbackAddress()) {
                            String host = address.getHostName();
                            if (host != null) {
                                return host;
                            }
                        }
                    }
                }
            } catch (Exception e1) {
                VMLog.info(LogCategory.LOGGING, "unable to resolve hostname from a network interface");
                VMLog.info(LogCategory.LOGGING, e1);
            }
            VMLog.info(LogCategory.LOGGING, "Hostname could not be determined from DNS and local " +
                    "configuration - falling back to " +
                    "environment variables");
            // getHostInfo can throw here for an unrecognised OS. OSX takes the final branch and
            // yields null, and getenv yields null when the variable is unset.
            if (getHostInfo() == LINUX || getHostInfo() == AIX || getHostInfo() == SOLARIS) {
                return System.getenv("HOSTNAME");
            } else if (getHostInfo() == WINDOWS) {
                return System.getenv("COMPUTERNAME");
            } else {
                VMLog.error(LogCategory.LOGGING, "could not find hostname from environment " +
                        "variables, giving up");
                return null;
            }
        }
    }

    /**
     * Captured once at class initialization, so every failed lookup returns the same value: a
     * load-time millisecond count, not a real id.
     */
    private static final String FAKE_PID = Long.toString(System.currentTimeMillis());

    public static String getProcessID() {
        try {
            return Integer.toString(getPidFromManagementBean());
        } catch (Exception e) {
            VMLog.info(LogCategory.JMX, "Could not determine Process ID, returning a random " +
                    "number...");
            VMLog.info(LogCategory.JMX, e);
            return FAKE_PID;
        }
    }

    private static int getPidFromManagementBean() throws Exception {
        // Expects the runtime name to have the form pid@host; for example "12345@build01" gives
        // 12345. Any other form throws NumberFormatException, which getProcessID catches.
        return Integer.parseInt(ManagementFactory.getRuntimeMXBean().getName().split("@")[0]);
    }
}
