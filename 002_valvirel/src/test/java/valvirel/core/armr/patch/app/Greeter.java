package valvirel.core.armr.patch.app;

import java.util.List;

public class Greeter {
    private final String greeting;

    public Greeter(String greeting) {
        this.greeting = greeting;
    }

    public String greet(List<Object> log, String name) {
        String greeted = greeting + " " + name; // line 13, patched by line
        return greeted;
    }

    @Override
    public String toString() {
        return greeting;
    }

    public static String run(List<Object> log, String name) {
        return new Greeter("hello").greet(log, name);
    }
}
