/*
 * Wraps a second string implementation so that each string operation runs twice: once on
 * java.lang.String and once on the tainting implementation. The tainting result is checked against
 * the real one with TaintDebugger.testEquals and then returned. The constructor checks that
 * getImpl() returns this instance, and test must then be called once to supply the implementation
 * under test before any operation runs. The java.lang.String result is computed outside each try
 * block, while any Throwable from the tainting call or the comparison goes through
 * TaintDebugger.testFailed, whose result is thrown. Operations that produce arrays or fill caller
 * buffers are only delegated and wrapped, not compared.
 */
package valvirel.core.tainting;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.ConsoleLogger;
import valvirel.core.trampolines.FastStringTrampoline;

/**
 * Runs the tainting string implementation and, where results are comparable, checks them against java.lang.String.
 */
public class TestStringTrampolineImpl extends FastStringTrampoline {

    /**
     * Implementation under test, null until test is called; if an operation runs before that, its
     * delegated call throws NullPointerException inside the try and is routed to
     * TaintDebugger.testFailed.
     */
    StringTrampolineImpl taintImpl;

    public TestStringTrampolineImpl() {
        // Reports a self-test failure when getImpl() does not return this very instance.
        if (getImpl() != this) {
            BuiltInSelfTest.TAINTING.fail("testing error");
        }

        ConsoleLogger.getInstance().warning("tainted java.lang.String testing is enabled");
    }

    /**
     * Accepts the implementation under test once; any second call, even with the same object, is
     * reported as a self-test failure.
     */
    public final void test(StringTrampolineImpl impl) {
        if (taintImpl != null) {
            BuiltInSelfTest.TAINTING.fail("testing error");
        }

        taintImpl = impl;
    }

    @Override
    protected final CharSequence subSequenceImpl(String string, int begin, int end) {
        // The real result is computed first and outside the try, so an out-of-range begin or end
        // throws the usual String exception to the caller without reaching the tainting code.
        CharSequence realResult = string.subSequence(begin, end);
        try {
            CharSequence taintResult = taintImpl.subSequenceImpl(string, begin, end);
            TaintDebugger.testEquals(realResult, taintResult);
            // Returns the tainting result rather than realResult, so callers receive whatever
            // taint it carries.
            return taintResult;
        } catch (Throwable failed) {
            // Any failure from the tainting call or from the comparison is handed to
            // TaintDebugger.testFailed, and what it returns is thrown.
            throw TaintDebugger.testFailed(failed);
        }
    }

    @Override
    protected final String substringImpl(String string, int begin) {
        String realResult = string.substring(begin);
        try {
            String taintResult = taintImpl.substringImpl(string, begin);
            TaintDebugger.testEquals(realResult, taintResult);
            return taintResult;
        } catch (Throwable failed) {
            throw TaintDebugger.testFailed(failed);
        }
    }

    @Override
    protected final String substringImpl(String string, int begin, int end) {
        String realResult = string.substring(begin, end);
        try {
            String taintResult = taintImpl.substringImpl(string, begin, end);
            TaintDebugger.testEquals(realResult, taintResult);
            return taintResult;
        } catch (Throwable failed) {
            throw TaintDebugger.testFailed(failed);
        }
    }

    @Override
    protected final String concatImpl(String string, String other) {
        String realResult = string.concat(other);
        try {
            String taintResult = taintImpl.concatImpl(string, other);
            TaintDebugger.testEquals(realResult, taintResult);
            return taintResult;
        } catch (Throwable failed) {
            throw TaintDebugger.testFailed(failed);
        }
    }

    @Override
    protected String replaceImpl(String string, CharSequence pattern, CharSequence replacement) {
        // Not final, unlike its neighbours, so a subclass may still override the pattern-based
        // replace.
        String realResult = string.replace(pattern, replacement);
        try {
            String taintResult = taintImpl.replaceImpl(string, pattern, replacement);
            TaintDebugger.testEquals(realResult, taintResult);
            return taintResult;
        } catch (Throwable failed) {
            throw TaintDebugger.testFailed(failed);
        }
    }

    @Override
    protected final String replaceImpl(String string, char oldChar, char newChar) {
        String realResult = string.replace(oldChar, newChar);
        try {
            String taintResult = taintImpl.replaceImpl(string, oldChar, newChar);
            TaintDebugger.testEquals(realResult, taintResult);
            return taintResult;
        } catch (Throwable failed) {
            throw TaintDebugger.testFailed(failed);
        }
    }

    @Override
    protected final String[] splitImpl(String string, String regex, int limit) {
        // Both calls get the same limit, so the zero-limit case (trailing empty strings dropped)
        // and the negative-limit case are checked the way java.lang.String applies them.
        String[] realResult = string.split(regex, limit);
        try {
            String[] taintResult = taintImpl.splitImpl(string, regex, limit);
            TaintDebugger.testEquals(realResult, taintResult);
            return taintResult;
        } catch (Throwable failed) {
            throw TaintDebugger.testFailed(failed);
        }
    }

    @Override
    protected final String[] splitImpl(String string, String regex) {
        String[] realResult = string.split(regex);
        try {
            String[] taintResult = taintImpl.splitImpl(string, regex);
            TaintDebugger.testEquals(realResult, taintResult);
            return taintResult;
        } catch (Throwable failed) {
            throw TaintDebugger.testFailed(failed);
        }
    }

    @Override
    protected final String trimImpl(String string) {
        String realResult = string.trim();
        try {
            String taintResult = taintImpl.trimImpl(string);
            TaintDebugger.testEquals(realResult, taintResult);
            return taintResult;
        } catch (Throwable failed) {
            throw TaintDebugger.testFailed(failed);
        }
    }

    @Override
    protected final String toLowerCaseImpl(String string) {
        // String.toLowerCase() here uses the JVM default locale, so the tainting result must match
        // default-locale casing.
        String realResult = string.toLowerCase();
        try {
            String taintResult = taintImpl.toLowerCaseImpl(string);
            TaintDebugger.testEquals(realResult, taintResult);
            return taintResult;
        } catch (Throwable failed) {
            throw TaintDebugger.testFailed(failed);
        }
    }

    @Override
    protected final String toUpperCaseImpl(String string) {
        String realResult = string.toUpperCase();
        try {
            String taintResult = taintImpl.toUpperCaseImpl(string);
            TaintDebugger.testEquals(realResult, taintResult);
            return taintResult;
        } catch (Throwable failed) {
            throw TaintDebugger.testFailed(failed);
        }
    }

    @Override
    protected final String toLowerCaseImpl(String string, Object locale) {
        // A non-Locale argument is reported to TaintDebugger here, before the cast below needs a
        // Locale.
        if (!(locale instanceof Locale)) {
            TaintDebugger.testFailed("param is not instanceof Locale");
        }
        String realResult = string.toLowerCase((Locale) locale);
        try {
            String taintResult = taintImpl.toLowerCaseImpl(string, locale);
            TaintDebugger.testEquals(realResult, taintResult);
            return taintResult;
        } catch (Throwable failed) {
            throw TaintDebugger.testFailed(failed);
        }
    }

    @Override
    protected final String toUpperCaseImpl(String string, Object locale) {
        if (!(locale instanceof Locale)) {
            TaintDebugger.testFailed("param is not instanceof Locale");
        }
        String realResult = string.toUpperCase((Locale) locale);
        try {
            String taintResult = taintImpl.toUpperCaseImpl(string, locale);
            TaintDebugger.testEquals(realResult, taintResult);
            return taintResult;
        } catch (Throwable failed) {
            throw TaintDebugger.testFailed(failed);
        }
    }

    /**
     * No comparison is made for these array and buffer operations; the tainting result is returned
     * as is, and only failures are wrapped.
     */
    @Override
    protected char[] toCharArrayImpl(String string) {
        try {
            return taintImpl.toCharArrayImpl(string);
        } catch (Throwable failed) {
            throw TaintDebugger.testFailed(failed);
        }
    }

    @Override
    protected byte[] getBytesImpl(String string) {
        try {
            return taintImpl.getBytesImpl(string);
        } catch (Throwable failed) {
            throw TaintDebugger.testFailed(failed);
        }
    }

    @Override
    protected byte[] getBytesImpl(String string, String charset) throws UnsupportedEncodingException {
        try {
            return taintImpl.getBytesImpl(string, charset);
        } catch (UnsupportedEncodingException e) {
            throw e;
        } catch (Throwable failed) {
            throw TaintDebugger.testFailed(failed);
        }
    }

    @Override
    protected byte[] RI_getBytes(String string, Object charset) {
        try {
            return taintImpl.RI_getBytes(string, charset);
        } catch (Throwable failed) {
            throw TaintDebugger.testFailed(failed);
        }
    }

    @Override
    protected byte[] getBytesImpl(String string, Object charset) {
        try {
            return taintImpl.getBytesImpl(string, charset);
        } catch (Throwable failed) {
            throw TaintDebugger.testFailed(failed);
        }
    }

    @Override
    protected void getBytesImpl(String string, int srcBegin, int srcEnd, byte[] dst, int dstBegin) {
        // Fills the caller's dst directly; there is no java.lang.String result alongside it to
        // compare against.
        try {
            taintImpl.getBytesImpl(string, srcBegin, srcEnd, dst, dstBegin);
        } catch (Throwable failed) {
            throw TaintDebugger.testFailed(failed);
        }
    }

    @Override
    protected void getCharsImpl(String string, int srcBegin, int srcEnd, char[] dst, int dstBegin) {
        try {
            taintImpl.getCharsImpl(string, srcBegin, srcEnd, dst, dstBegin);
        } catch (Throwable failed) {
            throw TaintDebugger.testFailed(failed);
        }
    }

    /**
     * Only the tainting implementation runs here, so even an exception that String.valueOf would
     * also throw is reported through testFailed.
     */
    @Override
    protected String valueOfImpl(char[] chars, int offset, int count) {
        try {
            return taintImpl.valueOfImpl(chars, offset, count);
        } catch (Throwable failed) {
            throw TaintDebugger.testFailed(failed);
        }
    }
}
