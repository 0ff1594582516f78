package valvirel.core.recompiler.app;

/** Merging two application types at a branch: frames need their common superclass. */
public class Shapes {
    public static class Shape {
        public String name() {
            return "shape";
        }
    }

    public static class Square extends Shape {
        @Override
        public String name() {
            return "square";
        }
    }

    public static class Circle extends Shape {
        @Override
        public String name() {
            return "circle";
        }
    }

    public static String pick(boolean square) {
        Shape shape = square ? new Square() : new Circle();
        return shape.name();
    }
}
