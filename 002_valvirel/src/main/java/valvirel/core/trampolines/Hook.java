package valvirel.core.trampolines;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public static entry point of a trampoline base as the stand-in for a JDK or library method.
 * value = internal name of the hooked class; the hooked method's name is the entry's name up to the first '_'.
 * Call hooks (body=false) replace each call site: parameters are (receiver if its type is the hooked class, args...),
 * the return type is the hooked method's. Body hooks (body=true) run at each return of the hooked method itself:
 * parameters are (this if instance, args..., result), the result returned replaces it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Hook {
    String value();

    boolean body() default false;

    /** The hooked instance method's descriptor when it names types the bootstrap loader cannot load (java.sql): the
     * entry then takes the receiver and those types as Object. */
    String desc() default "";
}
