/*
 * Annotation kept at runtime, so a field's suggested size can be read by reflection.
 */
package com.melnodor.liveview.server.core.dashboard;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Suggested size of the annotated field.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface SuggestedSize {
    // Used when the annotation is written without a value.
    int value() default 256;
}
