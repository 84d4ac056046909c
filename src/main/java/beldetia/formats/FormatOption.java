/*
 * Runtime annotation on a field of an option class that describes one option of the format string:
 * its name, description, written form and order.
 */
package beldetia.formats;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a field of an option class as an option of the format string.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface FormatOption {

    String name();

    String description();

    /** The option as written: a pattern such as "b%s" or a literal flag such as "nosource". */
    String string();

    int order();
}
