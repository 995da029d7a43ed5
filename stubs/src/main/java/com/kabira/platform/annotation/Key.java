// Stand-in for the host server's class com.kabira.platform.annotation.Key.
package com.kabira.platform.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A named key of a managed class: the fields a KeyQuery looks objects up by. This stand-in reads
 * keys from the class's KeyList only. Not inherited, so a key belongs to the class that declares it
 * and to its subclasses' extents.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Key {

    /** The key's name, as given to KeyManager.createKeyQuery. */
    String name();

    /** The names of the fields that make the key. */
    String[] fields();

    /**
     * Whether two live objects may not share the same values for the key's fields; this stand-in
     * does not check it.
     */
    boolean unique() default true;

    /** Whether the key's fields may change after creation (KeyManager.updateIndexes). */
    boolean mutable() default false;

    /** Whether the key keeps its objects ordered. */
    boolean ordered() default false;
}
