package valvirel.core.tainting;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.StringConcatException;
import java.lang.invoke.StringConcatFactory;

import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.trampolines.FastStringBuilderTrampoline;
import valvirel.core.trampolines.FastStringTrampoline;
import valvirel.core.trampolines.StringConcatFactoryTrampoline;

public class StringConcatFactoryTrampolineImpl extends StringConcatFactoryTrampoline {

    public StringConcatFactoryTrampolineImpl() {
        if(getImpl() instanceof TestStringConcatFactoryTrampolineImpl)
        {
            ((TestStringConcatFactoryTrampolineImpl)getImpl()).test(this);
        }
    }

    @Override
    protected String concatWithConstantsImpl( MethodHandle realMethod,
                                              String recipe,
                                              Object[] constants,
                                              MethodType concatType,
                                              Object[] args ) throws Throwable
    {
        final int recipeLength = recipe.length();
        StringBuilder builder = new StringBuilder(Math.min(recipeLength*2, 1024));
        int i = 0, constConsume = 0, argConsume = 0;

        for (int j = 0; j < recipeLength; ++j) {
            char c = recipe.charAt(j);
            // recipe tag 1 marks an argument, tag 2 a constant
            if (c == '\u0001' ||
                c    == '\u0002') {
                FastStringBuilderTrampoline.append_String(builder,
                        recipe, i, j);
                if (c == '\u0001') {
                    FastStringBuilderTrampoline.append_String(builder, FastStringTrampoline.valueOf(args[argConsume++]));
                } else {
                    FastStringBuilderTrampoline.append_String(builder, FastStringTrampoline.valueOf(constants[constConsume++]));
                }
                i = j + 1;
            }
        }
        if (i < recipeLength) {
            FastStringBuilderTrampoline.append_String(builder, recipe, i, recipeLength);
        }
        return FastStringBuilderTrampoline.toString(builder);
    }

    @Override
    protected CallSite makeConcatWithConstantsImpl(MethodHandles.Lookup lookup,
                                                   String name,
                                                   MethodType concatType,
                                                   String recipe,
                                                   Object[] constants) throws StringConcatException {
        CallSite site = StringConcatFactory.makeConcatWithConstants(lookup, name, concatType, recipe, constants);
        try {
            final MethodHandle realMethod = site.getTarget().asSpreader(Object[].class, concatType.parameterCount());

            MethodHandle traps = MethodHandles.publicLookup().findStatic(StringConcatFactoryTrampoline.class, "concatWithConstants",
                    MethodType.methodType(String.class, MethodHandle.class, String.class, Object[].class, MethodType.class, Object[].class));
            traps = traps.bindTo(realMethod);
            traps = traps.bindTo(recipe);
            traps = traps.bindTo(constants);
            traps = traps.bindTo(concatType);
            traps = traps.asCollector(Object[].class, concatType.parameterCount());
            traps = traps.asType(concatType);
            return new ConstantCallSite(traps);
        }
        catch(Throwable fail) {
            throw BuiltInSelfTest.TAINTING.failWithThrow(fail);
        }
    }

    @Override
    protected String concatImpl(MethodHandle realMethod,
                                MethodType concatType,
                                Object[] args ) throws Throwable {
        StringBuilder builder = new StringBuilder();
        for (int argConsume = 0; argConsume < args.length; ++argConsume) {
            FastStringBuilderTrampoline.append_String(builder, FastStringTrampoline.valueOf(args[argConsume]));
        }
        return FastStringBuilderTrampoline.toString(builder);
    }

    @Override
    protected CallSite makeConcatImpl(MethodHandles.Lookup lookup,
                                      String name,
                                      MethodType concatType ) throws StringConcatException {
        CallSite site = StringConcatFactory.makeConcat(lookup, name, concatType);
        try {
            final MethodHandle realMethod = site.getTarget().asSpreader(Object[].class, concatType.parameterCount());
            MethodHandle traps = MethodHandles.publicLookup().findStatic(StringConcatFactoryTrampoline.class, "concat",
                    MethodType.methodType(String.class, MethodHandle.class, MethodType.class, Object[].class));
            traps = traps.bindTo(realMethod);
            traps = traps.bindTo(concatType);
            traps = traps.asCollector(Object[].class, concatType.parameterCount());
            traps = traps.asType(concatType);
            return new ConstantCallSite(traps);
        }
        catch(Throwable fail) {
            throw BuiltInSelfTest.TAINTING.failWithThrow(fail);
        }
    }

}
