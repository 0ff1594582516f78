package valvirel.core.recompiler.app;

/** Application code the recompiler tests rewrite (loaded child-first by Rewriting). */
public class HookedApp {
    public static String strings(String s) {
        String t = s.trim().substring(1).toLowerCase();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 2; i++) {
            sb.append(t).append(i);
        }
        return "[" + sb.toString() + "]";
    }

    public static String buffer(String s) {
        StringBuffer b = new StringBuffer(s);
        b.append('x').insert(0, 42).reverse();
        return b.length() > 3 ? b.toString() : b.substring(1);
    }

    public static String uncatchable(Runnable r) {
        try {
            r.run();
            return "ran";
        } catch (Throwable t) {
            return "caught " + t.getMessage();
        }
    }

    public static String greetings() {
        Greeter.Inheriting inheriting = new Greeter.Inheriting();
        Greeter.Overriding overriding = new Greeter.Overriding();
        return inheriting.greet() + " " + overriding.greet();
    }

    public static String bodyHooked(boolean b) {
        if (b) {
            return "one";
        }
        return "two";
    }
}
