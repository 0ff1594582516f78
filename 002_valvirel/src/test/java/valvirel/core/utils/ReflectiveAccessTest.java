package valvirel.core.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

import valvirel.core.logging.BuiltInSelfTest;

// member symbols of ARMR patch code blocks (renlera.java.JavaField/JavaMethod) and proxied stream calls
class ReflectiveAccessTest {

    static class Target {
        private static int counter = 7;
        private final String name;

        private Target(String name) {
            this.name = name;
        }
    }

    @Test
    void symbolsReachPrivateMembers() throws Exception {
        ClassLoader loader = getClass().getClassLoader();
        String owner = ClassSlashName.convert(Target.class);
        ConstructorAccess<Target> constructor = new ConstructorAccess<>(BuiltInSelfTest.ARMR, loader, owner + ".<init>(Ljava/lang/String;)V");
        Target target = constructor.newInstance("t");
        assertEquals("t", new FieldAccess<String>(BuiltInSelfTest.ARMR, loader, owner + ".name").getString(target));
        FieldAccess<?> counter = new FieldAccess<>(BuiltInSelfTest.ARMR, loader, owner + ".counter");
        counter.setInt(null, 8);
        assertEquals(8, counter.getInt(null));
        assertFalse(new FieldAccess<>(BuiltInSelfTest.ARMR, loader, owner + ".missing").isSupported());
        assertFalse(new ConstructorAccess<>(BuiltInSelfTest.ARMR, loader, owner + ".<init>()V").isSupported());
    }

    @Test
    void megamorphicCallDispatchesAndRethrows() {
        MegamorphicMethod<Integer> read = new MegamorphicMethod<>("java/io/InputStream.read()I");
        assertEquals(5, read.invokeInt(new java.io.ByteArrayInputStream(new byte[] {5})));
        InputStream broken = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("closed");
            }
        };
        assertThrows(IOException.class, () -> read.invokeInt(broken));
    }

    @Test
    void callerClassDepth() {
        assertSame(ReflectiveAccessTest.class, Caller.callerOfCaller());
        assertTrue(ReflectionUtils.getCallerClass(1000) == null);
    }

    static class Caller {
        static Class<?> callerOfCaller() {
            return ReflectionUtils.getCallerClass(1);
        }
    }
}
