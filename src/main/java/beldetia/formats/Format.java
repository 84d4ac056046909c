/*
 * Runtime annotation on an option class that gives its format name and the separator that splits
 * its options, a comma unless set.
 */
package beldetia.formats;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the file format of an option class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Format {

    String name();

    /** The separator of the options in a format string. */
    String separator() default ",";
}
