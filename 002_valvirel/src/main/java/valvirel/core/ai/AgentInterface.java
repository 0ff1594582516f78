package valvirel.core.ai;

/** Static access of core code to the capabilities of the hosting agent. */
public final class AgentInterface {

    private static volatile AgentInterfaceSpi spi;

    private AgentInterface() {}

    public static boolean hasSpiInstalled() {
        return spi != null;
    }

    public static void setFallbackSpi( AgentInterfaceSpi fallbackSpi ) {
        spi = fallbackSpi;
    }

    /** @return the capability, or null when there is no SPI or the agent does not provide it */
    public static <T> T getCapability( Capability<T> capability ) {
        AgentInterfaceSpi current = spi;
        return current == null ? null : current.getCapability( capability );
    }

    public static <T> T getCapability( Capability<T> capability, T defaultValue ) {
        T value = getCapability( capability );
        return value == null ? defaultValue : value;
    }
}
