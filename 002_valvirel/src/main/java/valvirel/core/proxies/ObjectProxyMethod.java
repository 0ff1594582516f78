package valvirel.core.proxies;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method of an ObjectProxy that the generated proxy subclass calls for the super type's method(s) it stands
 * for: those given as "name(desc)" in value, or else those of the same name whose parameters it accepts.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ObjectProxyMethod {
    String[] value() default {};
}
