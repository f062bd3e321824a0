// Stand-in for io.objectbox.converter.PropertyConverter, used where ObjectBox's native library is not served (see stubs/objectbox).
package io.objectbox.converter;

/** Turns a field of type P into the value of type D that the store keeps, and back. */
public interface PropertyConverter<P, D> {
    P convertToEntityProperty(D databaseValue);

    D convertToDatabaseValue(P entityProperty);
}
