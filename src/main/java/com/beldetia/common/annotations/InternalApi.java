/*
 * Source-only type annotation carrying an optional note; it is discarded by the compiler and has
 * no runtime effect.
 */
package com.beldetia.common.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.SOURCE)
public @interface InternalApi {

    String note() default "";
}
