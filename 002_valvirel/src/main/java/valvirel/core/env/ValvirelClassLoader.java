package valvirel.core.env;

/** Marks the class loaders that the core itself creates (their classes belong to the agent). */
public interface ValvirelClassLoader {
}
