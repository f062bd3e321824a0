// Stand-in for io.objectbox.internal.ToOneGetter, used where ObjectBox's native library is not served (see stubs/objectbox).
package io.objectbox.internal;

import io.objectbox.relation.ToOne;

/** Hands out the ToOne field of a source entity. */
public interface ToOneGetter<SOURCE, TARGET> {
    ToOne<TARGET> getToOne(SOURCE object);
}
