package valvirel.core.trampolines;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.StringConcatException;
import java.lang.invoke.StringConcatFactory;

/** Bootstrap methods that rewritten invokedynamic string concatenations use instead of StringConcatFactory's. */
public abstract class StringConcatFactoryTrampoline {
    private static StringConcatFactoryTrampoline impl;

    protected StringConcatFactoryTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    protected static StringConcatFactoryTrampoline getImpl() {
        return impl;
    }

    public static CallSite makeConcatWithConstants(MethodHandles.Lookup lookup, String name, MethodType concatType,
            String recipe, Object... constants) throws StringConcatException {
        StringConcatFactoryTrampoline i = impl;
        return i == null ? StringConcatFactory.makeConcatWithConstants(lookup, name, concatType, recipe, constants)
                : i.makeConcatWithConstantsImpl(lookup, name, concatType, recipe, constants);
    }

    public static CallSite makeConcat(MethodHandles.Lookup lookup, String name, MethodType concatType)
            throws StringConcatException {
        StringConcatFactoryTrampoline i = impl;
        return i == null ? StringConcatFactory.makeConcat(lookup, name, concatType)
                : i.makeConcatImpl(lookup, name, concatType);
    }

    public static String concatWithConstants(MethodHandle realMethod, String recipe, Object[] constants,
            MethodType concatType, Object[] args) throws Throwable {
        StringConcatFactoryTrampoline i = impl;
        return i == null ? (String) realMethod.invokeExact(args)
                : i.concatWithConstantsImpl(realMethod, recipe, constants, concatType, args);
    }

    public static String concat(MethodHandle realMethod, MethodType concatType, Object[] args) throws Throwable {
        StringConcatFactoryTrampoline i = impl;
        return i == null ? (String) realMethod.invokeExact(args) : i.concatImpl(realMethod, concatType, args);
    }

    protected abstract String concatWithConstantsImpl(MethodHandle realMethod, String recipe, Object[] constants,
            MethodType concatType, Object[] args) throws Throwable;

    protected abstract CallSite makeConcatWithConstantsImpl(MethodHandles.Lookup lookup, String name,
            MethodType concatType, String recipe, Object[] constants) throws StringConcatException;

    protected abstract String concatImpl(MethodHandle realMethod, MethodType concatType, Object[] args)
            throws Throwable;

    protected abstract CallSite makeConcatImpl(MethodHandles.Lookup lookup, String name, MethodType concatType)
            throws StringConcatException;
}
