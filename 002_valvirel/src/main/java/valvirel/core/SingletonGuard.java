package valvirel.core;

import valvirel.core.logging.BuiltInSelfTest;

/** Reports the misuse of a singleton of the core: a BIST failure, else an exception for the caller. */
public final class SingletonGuard {

    private SingletonGuard() {}

    public static void onNeverInitialized(BuiltInSelfTest bistType, String message) {
        throw bistType.failIfEnabledWithThrow(new IllegalStateException("Singleton never initialized: " + message));
    }

    public static void onAttemptToSetAgain(BuiltInSelfTest bistType, String message) {
        throw bistType.failIfEnabledWithThrow(new IllegalStateException("Singleton set again: " + message));
    }
}
