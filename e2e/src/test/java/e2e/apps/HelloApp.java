package e2e.apps;

/**
 * The protected program of the boot run: prints a line and ends.
 */
public final class HelloApp {

    public static void main(final String[] args) {
        System.out.println("hello from the application");
    }
}
