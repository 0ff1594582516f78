package valvirel.core.tainting;

/**
 * Start-up check that the selected store really keeps taint on fresh String, StringBuilder and StringBuffer objects
 * (and arrays where the store tracks them), drops it again, and leaves String.hashCode() correct.
 */
public final class CoreClassTaintingSelfTest {

    public static void runSelfTests(TaintStore store) {
        if (!store.isStoreUsingObjectHeaderTracing() && !store.isUsingCapacityExpansion()) {
            return; // nothing is tracked
        }
        TaintData[] data = { new TaintData(TaintSource.HTTP_SERVLET, TaintDescription.UNAVAILABLE_REQUEST_DESCRIPTION), null };

        String string = new String(new char[] { 'a', 'b' });
        int hashCode = string.hashCode();
        store.setTaintData(string, data, true);
        check(store.getTaintData(string) == data && store.isTainted(string), "String");
        check(string.hashCode() == hashCode, "String.hashCode");
        store.setTaintData(string, null, true);
        check(!store.isTainted(string) && string.hashCode() == hashCode, "clear String");

        StringBuilder builder = new StringBuilder("ab");
        store.setTaintData(builder, data);
        check(store.getTaintData(builder) == data && builder.append("cd").toString().equals("abcd"), "StringBuilder");
        store.setTaintData(builder, null);
        check(!store.isTainted(builder), "clear StringBuilder");

        StringBuffer buffer = new StringBuffer("ab");
        store.setTaintData(buffer, data);
        check(store.getTaintData(buffer) == data && buffer.toString().equals("ab"), "StringBuffer");
        store.setTaintData(buffer, null);
        check(!store.isTainted(buffer), "clear StringBuffer");

        if (store.isStoreUsingObjectHeaderTracing()) {
            char[] chars = { 'a', 'b' };
            store.setTaintData(chars, data);
            check(store.getTaintData(chars)[0] == data[0], "char[]");
            chars[0] = 'x'; // an overwritten element loses its taint
            check(store.getTaintData(chars)[0] == null, "overwritten char[]");
            byte[] bytes = { 'a', 'b' };
            store.setTaintData(bytes, data);
            check(store.isTainted(bytes) && store.getTaintData(bytes)[0] == data[0], "byte[]");
        }
    }

    private static void check(boolean passed, String what) {
        if (!passed) {
            throw new AssertionError("core class tainting self test failed: " + what);
        }
    }
}
