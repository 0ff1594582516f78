package e2e.apps;

import java.io.File;

/**
 * Loads native libraries in the four ways a program can: System and Runtime loadLibrary by name, load by full path.
 */
public final class LibraryApp {

    public static void main(final String[] args) {
        final String jdkLib = System.getProperty("java.home") + File.separator + "lib" + File.separator;
        final String pkcs11 = jdkLib + System.mapLibraryName("j2pkcs11");
        final String attach = jdkLib + System.mapLibraryName("attach");
        load("j2pkcs11", () -> System.loadLibrary("j2pkcs11"));
        load(pkcs11, () -> System.load(pkcs11));
        load("attach", () -> Runtime.getRuntime().loadLibrary("attach"));
        load(attach, () -> Runtime.getRuntime().load(attach));
        load("own", () -> System.loadLibrary("own"));
    }

    private static void load(final String library, final Runnable load) {
        try {
            load.run();
            System.out.println("loaded " + library);
        } catch (SecurityException | UnsatisfiedLinkError refused) {
            System.out.println("refused " + library + ": " + refused.getMessage());
        }
    }
}
