/*
 * Runtime-visible annotation naming the RemovalDate by which the annotated element is due to go,
 * as used on CallbackIface.
 */
package com.beldetia.common.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@PublicApi
public @interface SubjectToRemoval {

    RemovalDate date();
}
