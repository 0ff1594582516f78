package valvirel.core.http.validation.predicate;

public interface Predicate<T> {
    boolean accepts(T value);

    String getDescription();
}
