/*
 * Source-only annotation pairing a RemovalDate with a task string; having no @Target, it fits any
 * declaration.
 */
package com.beldetia.common.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface NeedsCustomRemoval {
    RemovalDate date();
    String task();
}
