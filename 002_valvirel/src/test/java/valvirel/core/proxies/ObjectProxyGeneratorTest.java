package valvirel.core.proxies;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.CharBuffer;

import org.junit.jupiter.api.Test;

class ObjectProxyGeneratorTest {
    /** Upper-cases what it reads from the wrapped stream. */
    public static final class UpperInputProxy extends ObjectProxy {
        private final InputStream in;

        public UpperInputProxy(InputStream in) {
            super(in, "java.io.InputStream");
            this.in = in;
        }

        @ObjectProxyMethod
        public int read() throws java.io.IOException {
            int c = in.read();
            return c < 0 ? c : Character.toUpperCase(c);
        }
    }

    /** Counts reads; read(Object) stands for Reader.read(CharBuffer). */
    public static final class CountingReaderProxy extends ObjectProxy {
        private final Reader reader;
        int reads;

        public CountingReaderProxy(Reader reader) {
            super(reader, "java.io.Reader");
            this.reader = reader;
        }

        @ObjectProxyMethod
        public int read(char[] chars, int off, int len) throws java.io.IOException {
            reads++;
            return reader.read(chars, off, len);
        }

        @ObjectProxyMethod
        public int read(Object target) throws java.io.IOException {
            reads += 100;
            return reader.read((CharBuffer) target);
        }

        @ObjectProxyMethod
        public void close() throws java.io.IOException {
            reader.close();
        }
    }

    public static class Named {
        public String name() {
            return "named";
        }

        public String title() {
            return "title";
        }
    }

    public static class FixedName extends Named {
        @Override
        public final String name() {
            return "fixed";
        }
    }

    /** Stands for name() and title(); FixedName's final name() is left as it is. */
    public static final class TitleProxy extends ObjectProxy {
        public TitleProxy(Named named) {
            super(named, FixedName.class.getName());
        }

        @ObjectProxyMethod
        public String name() {
            return "proxied";
        }

        @ObjectProxyMethod
        public String title() {
            return "proxied";
        }
    }

    @Test
    void aMethodMadeFinalBelowItsFirstDeclarationIsNotOverridden() {
        Named named = (Named) new TitleProxy(new FixedName()).getImpl();
        assertEquals("fixed", named.name());
        assertEquals("proxied", named.title());
    }

    @Test
    void inputStreamProxyCallsReachTheProxyMethods() throws Exception {
        UpperInputProxy proxy = new UpperInputProxy(new ByteArrayInputStream("ab".getBytes()));
        InputStream in = (InputStream) proxy.getImpl();

        assertTrue(in instanceof ObjectProxyImpl);
        assertTrue(in.getClass().getName().startsWith(UpperInputProxy.class.getName() + "$Proxy"));
        assertEquals('A', in.read());
        assertEquals('B', in.read());
        assertEquals(-1, in.read());
    }

    @Test
    void readerProxyOverridesTheMethodsItsProxyMethodsAccept() throws Exception {
        CountingReaderProxy proxy = new CountingReaderProxy(new StringReader("hello"));
        Reader reader = (Reader) proxy.getImpl();
        char[] chars = new char[2];

        assertEquals(2, reader.read(chars, 0, 2));
        assertEquals(3, reader.read(CharBuffer.allocate(8)));
        reader.close();
        assertEquals(101, proxy.reads);
    }
}
