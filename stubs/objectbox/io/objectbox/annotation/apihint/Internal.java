// Stand-in for io.objectbox.annotation.apihint.Internal, used where ObjectBox's native library is not served (see stubs/objectbox).
package io.objectbox.annotation.apihint;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks members meant for generated code only. */
@Retention(RetentionPolicy.CLASS)
public @interface Internal {
}
