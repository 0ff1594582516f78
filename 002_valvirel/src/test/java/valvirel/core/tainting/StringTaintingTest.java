package valvirel.core.tainting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.EnumSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

import valvirel.core.logging.VMLog;
import valvirel.core.tainting.data.NaiveTaintDataOperations;
import valvirel.core.tainting.data.TaintDataOperations;
import valvirel.core.trampolines.FastStringBuilderTrampoline;
import valvirel.core.trampolines.FastStringTrampoline;
import valvirel.core.trampolines.StringConcatFactoryTrampoline;

class StringTaintingTest {

    static TaintingService service;
    static final TaintData HTTP = new TaintData(TaintSource.HTTP_SERVLET, TaintDescription.UNAVAILABLE_REQUEST_DESCRIPTION);

    @BeforeAll
    static void installTrampolines() {
        VMLog.configureInstance(null, 0, null);
        service = new TaintBackend(TaintStore.IMPL, null, true, 4096, EnumSet.allOf(TaintSource.class));
        TaintDataOperations ops = new NaiveTaintDataOperations(service.maxTaintSize());
        new StringTrampolineImpl(service, ops);
        new StringBuilderTrampolineImpl(service, ops);
        new StringConcatFactoryTrampolineImpl();
        new StringConstructorTrampolineImpl(service, ops);
    }

    // '^' for a tainted character, '_' for a clean one
    static String marks(String s) {
        TaintData[] data = service.getTaintData(s);
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            marks.append(data != null && data[i] != null ? '^' : '_');
        }
        return marks.toString();
    }

    @Test
    void requestInputStaysTaintedOnItsOwnCharacters() throws Throwable {
        Tainter tainter = new Tainter(service, TaintSource.HTTP_SERVLET,
                source -> new TaintData(source, TaintDescription.fromKeyValuePair("remoteIpAddress", "127.0.0.1")));
        String input = tainter.taint("x' OR 1=1");
        assertEquals("^^^^^^^^^", marks(input));

        String sql = (String) StringConcatFactoryTrampoline.makeConcatWithConstants(MethodHandles.lookup(), "concat",
                MethodType.methodType(String.class, int.class, String.class), "n=\u0001 and a='\u0001'")
                .getTarget().invoke(7, FastStringTrampoline.substring(input, 1));
        assertEquals("n=7 and a='' OR 1=1'", sql);
        assertEquals("___________^^^^^^^^_", marks(sql));

        StringBuilder builder = new StringBuilder("id=");
        FastStringBuilderTrampoline.append_String(builder, FastStringTrampoline.replace(input, "'", "''"));
        String built = FastStringBuilderTrampoline.toString(builder);
        assertEquals("id=x'' OR 1=1", built);
        assertEquals("___^__^^^^^^^", marks(built)); // the quotes come from the clean replacement
        assertEquals("remoteIpAddress", TaintDataUtils.hasAnyOfTaintSouces(service.getTaintData(built), EnumSet.of(TaintSource.HTTP_SERVLET))
                ? service.getTaintData(built)[3].taintDescription.getExtensions().keySet().iterator().next() : null);

        String clean = FastStringTrampoline.concat("id=", "7");
        assertFalse(service.isTainted(clean));
        assertFalse(TaintDataUtils.hasAnyOfTaintSouces(service.getTaintData(built), EnumSet.of(TaintSource.DATABASE)));
    }

    @Test
    void replaceKeepsTaintAligned() {
        String input = service.newTaintedString("ab", new TaintData(TaintSource.HTTP_SERVLET, TaintDescription.UNAVAILABLE_REQUEST_DESCRIPTION));
        assertEquals("-a-b-", FastStringTrampoline.replace(input, "", "-"));
        assertEquals("_^_^_", marks(FastStringTrampoline.replace(input, "", "-")));

        StringBuilder replacement = new StringBuilder(64); // taint array sized by capacity, longer than the text
        FastStringBuilderTrampoline.append_String(replacement, input);
        assertEquals("^^^", marks(FastStringTrampoline.replace(input, "a", replacement)));

        assertEquals(input, FastStringTrampoline.replace(input, 'x', 'y'));
        assertEquals("^^", marks(input)); // an unchanged string keeps its taint
    }

    public static final class Copier {
        public static String copy(char[] chars, int offset) {
            return new String(chars, offset, chars.length - offset);
        }
    }

    @Test
    void recompiledStringConstructorCarriesTheTaintOfItsChars() throws Exception {
        ClassNode copier = new ClassNode();
        new ClassReader(Copier.class.getResourceAsStream("StringTaintingTest$Copier.class")).accept(copier, 0);
        for (MethodNode method : copier.methods) {
            new StringConstructorConsumerFactory().process(null, method);
        }
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        copier.accept(writer);
        byte[] bytes = writer.toByteArray();
        Class<?> recompiled = new ClassLoader(StringTaintingTest.class.getClassLoader()) {
            Class<?> define() {
                return defineClass(Copier.class.getName(), bytes, 0, bytes.length);
            }
        }.define();

        char[] chars = "a=1;b".toCharArray();
        service.setTaintData(chars, new TaintData[] { null, null, HTTP, HTTP, null });
        String copy = (String) recompiled.getDeclaredMethod("copy", char[].class, int.class).invoke(null, chars, 1);
        assertEquals("=1;b", copy);
        assertEquals("_^^_", marks(copy));
    }
}
