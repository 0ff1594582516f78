/*
 * Runtime-retained field annotation that gives a flag's type, its default text (the sentinel means
 * no default) and its feature.
 */
package valvirel.core.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface FlagInfo {
  FlagValueType type();
  String value() default Flag.NULL_VALUE;
  FlagFeature feature();
}
