// Stand-in for io.objectbox.Box, used where ObjectBox's native library is not served (see stubs/objectbox).
package io.objectbox;

import io.objectbox.converter.PropertyConverter;
import io.objectbox.query.QueryBuilder;
import io.objectbox.relation.RelationInfo;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The objects of one entity type. put writes through the entity's generated cursor, so an object
 * with id 0 gets the next id written back into its id field and one with an id replaces that
 * object. Reads build a new object from the stored row, field by field (Property.name), through
 * the property's converter where it has one.
 */
public class Box<T> {
    final BoxStore store;
    final EntityInfo<T> info;
    private final Map<String, Field> fields = new HashMap<>();
    private final Map<Property<T>, PropertyConverter<Object, Object>> converters = new HashMap<>();

    Box(BoxStore store, EntityInfo<T> info) {
        this.store = store;
        this.info = info;
    }

    public long put(T entity) {
        synchronized (store.data) {
            store.checkOpen();
            Cursor<T> cursor = Cursor.open(new Transaction(store), info);
            try {
                return cursor.put(entity);
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Each object gets its own write, so if one put fails (for example on the size limit), the
     * objects before it stay stored; the real putMany runs in one transaction and keeps none of
     * them.
     */
    public void put(Collection<T> entities) {
        synchronized (store.data) {
            for (T entity : entities) put(entity);
        }
    }

    public T get(long id) {
        Map<Integer, Object> row;
        synchronized (store.data) {
            store.checkOpen();
            row = store.table(info).get(id);
        }
        return row == null ? null : internalRead(row);
    }

    public boolean remove(long id) {
        return store.remove(info, id);
    }

    public void remove(T entity) {
        remove(info.getIdGetter().getId(entity));
    }

    public void remove(Collection<T> entities) {
        synchronized (store.data) {
            for (T entity : entities) remove(entity);
        }
    }

    public void removeAll() {
        synchronized (store.data) {
            for (Map<Integer, Object> row : internalRows()) remove(((Long) row.get(info.getIdProperty().id)).longValue());
        }
    }

    public QueryBuilder<T> query() {
        return new QueryBuilder<>(this);
    }

    /** The stored rows, ordered by id. */
    public List<Map<Integer, Object>> internalRows() {
        synchronized (store.data) {
            store.checkOpen();
            return new ArrayList<>(store.table(info).values());
        }
    }

    public void internalCheckProperty(Property<T> property) {
        store.checkProperty(info, property.id);
    }

    /** A new object holding the row's values; it is attached to this store (__boxStore). */
    @SuppressWarnings("unchecked")
    public T internalRead(Map<Integer, Object> row) {
        try {
            // Only a no-argument constructor is used here, so an entity without one fails with
            // IllegalStateException; the real box can also build entities through a constructor
            // that takes all properties.
            Constructor<T> constructor = info.getEntityClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            T entity = constructor.newInstance();
            for (Property<T> property : info.getAllProperties()) {
                Object value = row.get(property.id);
                if (property.isVirtual) {
                    toOneRelation(property).toOneGetter.getToOne(entity).setTargetId(value == null ? 0 : ((Number) value).longValue());
                    continue;
                }
                Field field = field(property.name);
                if (field == null) continue;
                if (property.converterClass != null) {
                    value = converter(property).convertToEntityProperty(adapt(value, property.type));
                } else {
                    value = adapt(value, field.getType());
                }
                if (value != null || !field.getType().isPrimitive()) field.set(entity, value);
            }
            Field boxStore = field("__boxStore");
            if (boxStore != null) boxStore.set(entity, store);
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot read " + info.getEntityName(), e);
        }
    }

    private static Object adapt(Object value, Class<?> type) {
        if (value == null || type == String.class) return value;
        if (type == byte[].class) return ((byte[]) value).clone();
        Number number = (Number) value;
        if (type == Date.class) return new Date(number.longValue());
        if (type == boolean.class || type == Boolean.class) return number.intValue() != 0;
        if (type == long.class || type == Long.class) return number.longValue();
        if (type == int.class || type == Integer.class) return number.intValue();
        if (type == short.class || type == Short.class) return number.shortValue();
        if (type == byte.class || type == Byte.class) return number.byteValue();
        if (type == float.class || type == Float.class) return number.floatValue();
        if (type == double.class || type == Double.class) return number.doubleValue();
        throw new IllegalStateException("Cannot read a value of " + type);
    }

    private Field field(String name) {
        synchronized (fields) {
            if (!fields.containsKey(name)) {
                Field found = null;
                for (Class<?> c = info.getEntityClass(); c != null && found == null; c = c.getSuperclass()) {
                    try {
                        found = c.getDeclaredField(name);
                        found.setAccessible(true);
                    } catch (NoSuchFieldException e) {
                        // look in the superclass
                    }
                }
                fields.put(name, found);
            }
            return fields.get(name);
        }
    }

    @SuppressWarnings("unchecked")
    private PropertyConverter<Object, Object> converter(Property<T> property) throws ReflectiveOperationException {
        synchronized (converters) {
            PropertyConverter<Object, Object> converter = converters.get(property);
            if (converter == null) {
                Constructor<? extends PropertyConverter> constructor = property.converterClass.getDeclaredConstructor();
                constructor.setAccessible(true);
                converter = constructor.newInstance();
                converters.put(property, converter);
            }
            return converter;
        }
    }

    /** The to-one relation, among the RelationInfo fields of the X_ class, whose target id the property holds. */
    @SuppressWarnings("unchecked")
    private RelationInfo<T, Object> toOneRelation(Property<T> property) throws IllegalAccessException {
        for (Field field : info.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == RelationInfo.class) {
                field.setAccessible(true);
                RelationInfo<T, Object> relation = (RelationInfo<T, Object>) field.get(null);
                if (relation.targetIdProperty == property) return relation;
            }
        }
        throw new IllegalStateException("No relation of " + info.getEntityName() + " keeps its target id in " + property.name);
    }
}
