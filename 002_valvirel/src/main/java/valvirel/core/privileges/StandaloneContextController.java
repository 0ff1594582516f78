package valvirel.core.privileges;

/** Privileged context of the core alone (no boot agent capability): a per-thread nesting counter. */
public final class StandaloneContextController implements PrivilegedContextController {

    private final ThreadLocal<int[]> depth = new ThreadLocal<int[]>() {
        @Override
        protected int[] initialValue() {
            return new int[1];
        }
    };

    @Override
    public boolean isInsidePrivilegedContext() {
        return depth.get()[0] > 0;
    }

    @Override
    public void startPrivilegedContext() {
        depth.get()[0]++;
    }

    @Override
    public void endPrivilegedContext() {
        depth.get()[0]--;
    }
}
