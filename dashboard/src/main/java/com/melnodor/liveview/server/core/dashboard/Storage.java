package com.melnodor.liveview.server.core.dashboard;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>Gives the Persistent Store name of the annotated type</p>
 */
@Documented
@Inherited
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = ElementType.TYPE)
public @interface Storage {

    /**
     * The Persistent Store name
     */
    String name();

    /**
     * (Optional) the name used after migration; empty by default.
     */
    String postMigrationName() default "";
}
