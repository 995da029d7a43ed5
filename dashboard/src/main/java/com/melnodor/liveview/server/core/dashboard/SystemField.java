package com.melnodor.liveview.server.core.dashboard;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a model field that the stores keep as a column of its own rather than inside the content.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface SystemField {

    /**
     * (Optional) the stored name; blank means the field's own name.
     */
    String name() default "";

    /**
     * Whether the field is the primary key of its storage.
     */
    boolean primary() default false;

    /**
     * Whether the field is the identity key of its storage.
     */
    boolean identity() default false;
}
