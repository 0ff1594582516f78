package valvirel.core.armr.socket;

/**
 * The socket operation a socket rule governs.
 */
public enum SocketRuleType {
    CONNECT, BIND, ACCEPT
}
