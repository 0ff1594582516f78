package valvirel.core.tainting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.EnumSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import valvirel.core.logging.VMLog;
import valvirel.core.recompiler.HookRegistry;
import valvirel.core.recompiler.InvokeHookConsumerFactory;
import valvirel.core.recompiler.Rewriting;
import valvirel.core.recompiler.logging.ClassToDisk;
import valvirel.core.tainting.data.NaiveTaintDataOperations;
import valvirel.core.tainting.data.TaintDataOperations;

class TaintPropagationTest {
    static final TaintData HTTP = new TaintData(TaintSource.HTTP_SERVLET, TaintDescription.UNAVAILABLE_REQUEST_DESCRIPTION);
    static final String APP = "valvirel.core.tainting.TaintPropagationTest$App";

    public static final class App {
        public static String replaceAll(String s, String regex, String replacement) {
            return s.replaceAll(regex, replacement);
        }

        public static String escapeQuotes(String s) {
            Matcher m = Pattern.compile("'").matcher(s);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                m.appendReplacement(sb, "\\\\'");
            }
            m.appendTail(sb);
            return sb.toString();
        }
    }

    // '^' for a tainted character, '_' for a clean one
    static String marks(TaintingService service, String s) {
        TaintData[] data = service.getTaintData(s);
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            marks.append(data != null && data[i] != null ? '^' : '_');
        }
        return marks.toString();
    }

    @Test
    void regexReplacementKeepsTaintOnTheCharactersItCameFrom() throws Exception {
        String fresh = "valvirel.core.trampolines.TaintPropagationTrampoline";
        assertEquals("a..b", new Rewriting(fresh, ClassToDisk.configure(new String[0])).loadClass(fresh)
                .getMethod("replaceAll", String.class, String.class, String.class).invoke(null, "a.b", "(\\.)", "$1$1"));

        VMLog.configureInstance(null, 0, null);
        TaintingService service = new TaintBackend(TaintStore.IMPL, null, true, 4096, EnumSet.allOf(TaintSource.class));
        TaintDataOperations ops = new NaiveTaintDataOperations(service.maxTaintSize());
        HookRegistry registry = new HookRegistry(null, null);
        registry.addLegacyTrampolineHooks(new StringBuilderTrampolineImpl(service, ops));
        registry.addLegacyTrampolineHooks(new StringBufferTrampolineImpl(service, ops));
        registry.addLegacyTrampolineHooks(new TaintPropagationTrampolineImpl(service, ops));
        Rewriting app = new Rewriting(APP, ClassToDisk.configure(new String[0]), new InvokeHookConsumerFactory(registry));

        String input = service.newTaintedString("id=x'1", new TaintData[] { null, null, null, HTTP, HTTP, HTTP });
        assertEquals("id=<x>'1", app.call(APP, "replaceAll", input, "=(\\w)", "=<$1>"));
        assertEquals("____^_^^", marks(service, (String) app.call(APP, "replaceAll", input, "=(\\w)", "=<$1>")));
        String replacement = service.newTaintedString("\\$x", HTTP);
        assertEquals("_^^_", marks(service, (String) app.call(APP, "replaceAll", "a-b", "-", replacement)));

        String escaped = (String) app.call(APP, "escapeQuotes", service.newTaintedString("a'b'c", HTTP));
        assertEquals("a\\'b\\'c", escaped);
        assertEquals("^__^__^", marks(service, escaped));
        assertFalse(service.isTainted((String) app.call(APP, "escapeQuotes", "it's")));
    }
}
