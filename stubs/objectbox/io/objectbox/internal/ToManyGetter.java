// Stand-in for io.objectbox.internal.ToManyGetter, used where ObjectBox's native library is not served (see stubs/objectbox).
package io.objectbox.internal;

import java.util.List;

/** Hands out the ToMany field of a source entity. */
public interface ToManyGetter<SOURCE, TARGET> {
    List<TARGET> getToMany(SOURCE object);
}
