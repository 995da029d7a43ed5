// Stand-in for the host server's class com.kabira.platform.annotation.Managed.
package com.kabira.platform.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class whose instances live in the transactional object store: constructing one inside a
 * transaction registers it, and a rollback of that transaction removes it again. The mark is
 * looked up on the class and its superclasses.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Managed {
}
