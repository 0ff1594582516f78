package valvirel.core.tainting;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.StringConcatException;

import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.ConsoleLogger;
import valvirel.core.trampolines.StringConcatFactoryTrampoline;

/**
 * Runs the tainting string concatenation and checks its result against the JDK's concatenation.
 */
public class TestStringConcatFactoryTrampolineImpl extends StringConcatFactoryTrampoline {

    StringConcatFactoryTrampolineImpl taintImpl;

    public TestStringConcatFactoryTrampolineImpl() {
        if (getImpl() != this) {
            BuiltInSelfTest.TAINTING.fail("testing error");
        }

        ConsoleLogger.getInstance().warning("tainted string concatenation testing is enabled");
    }

    public final void test(StringConcatFactoryTrampolineImpl impl) {
        if (taintImpl != null) {
            BuiltInSelfTest.TAINTING.fail("testing error");
        }

        taintImpl = impl;
    }

    @Override
    protected final String concatWithConstantsImpl(MethodHandle realMethod, String recipe, Object[] constants,
            MethodType concatType, Object[] args) throws Throwable {
        String realResult = (String) realMethod.invokeExact(args);
        String taintResult = taintImpl.concatWithConstantsImpl(realMethod, recipe, constants, concatType, args);
        TaintDebugger.testEquals(realResult, taintResult);
        return taintResult;
    }

    @Override
    protected final CallSite makeConcatWithConstantsImpl(MethodHandles.Lookup lookup, String name,
            MethodType concatType, String recipe, Object[] constants) throws StringConcatException {
        return taintImpl.makeConcatWithConstantsImpl(lookup, name, concatType, recipe, constants);
    }

    @Override
    protected final String concatImpl(MethodHandle realMethod, MethodType concatType, Object[] args) throws Throwable {
        String realResult = (String) realMethod.invokeExact(args);
        String taintResult = taintImpl.concatImpl(realMethod, concatType, args);
        TaintDebugger.testEquals(realResult, taintResult);
        return taintResult;
    }

    @Override
    protected final CallSite makeConcatImpl(MethodHandles.Lookup lookup, String name, MethodType concatType)
            throws StringConcatException {
        return taintImpl.makeConcatImpl(lookup, name, concatType);
    }
}
