// Stand-in for io.objectbox.annotation.Id, used where ObjectBox's native library is not served (see stubs/objectbox).
package io.objectbox.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks the long field holding an object's id; 0 means not stored yet. */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.FIELD)
public @interface Id {
    /** True when the app sets ids itself. */
    boolean assignable() default false;
}
