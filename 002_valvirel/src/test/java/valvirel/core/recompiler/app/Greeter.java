package valvirel.core.recompiler.app;

/** A class whose greet() is call-hooked in the tests, a subclass inheriting it and one overriding it. */
public class Greeter {
    public String greet() {
        return "hello";
    }

    public static class Inheriting extends Greeter {
    }

    public static class Overriding extends Greeter {
        @Override
        public String greet() {
            return "own";
        }
    }
}
