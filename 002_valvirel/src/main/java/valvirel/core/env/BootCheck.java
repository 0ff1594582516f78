package valvirel.core.env;

/** Tells whether the agent has finished its start-up. */
public interface BootCheck {

    boolean isBooted();

    boolean isNotBooted();
}
