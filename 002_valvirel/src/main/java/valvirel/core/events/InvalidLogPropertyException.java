package valvirel.core.events;

public class InvalidLogPropertyException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidLogPropertyException(String message) {
        super(message);
    }
}
