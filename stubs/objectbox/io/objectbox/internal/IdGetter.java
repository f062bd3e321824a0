// Stand-in for io.objectbox.internal.IdGetter, used where ObjectBox's native library is not served (see stubs/objectbox).
package io.objectbox.internal;

/** Reads the id field of an entity. */
public interface IdGetter<T> {
    long getId(T object);
}
