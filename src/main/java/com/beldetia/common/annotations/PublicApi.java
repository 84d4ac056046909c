/*
 * Runtime-visible, documented marker for types, applied to itself as well as to RemovalDate and
 * SubjectToRemoval.
 */
package com.beldetia.common.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@PublicApi
public @interface PublicApi {
}
