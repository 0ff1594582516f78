package valvirel.core.security.sanitize;

public enum SanitizerResult {
    ATTACK,
    SAFE
}
