// Stand-in for io.objectbox.query.QueryBuilder, used where ObjectBox's native library is not served (see stubs/objectbox).
package io.objectbox.query;

import io.objectbox.Box;
import io.objectbox.Property;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Conditions on the stored values of properties. They all must hold, except that or() joins the
 * condition before it and the one after it into one that holds when either does.
 */
public class QueryBuilder<T> {
    public enum StringOrder {
        CASE_INSENSITIVE,
        CASE_SENSITIVE
    }

    private final Box<T> box;
    private final List<Predicate<Map<Integer, Object>>> conditions = new ArrayList<>();
    private boolean or;
    private Property<T> order;

    public QueryBuilder(Box<T> box) {
        this.box = box;
    }

    private QueryBuilder<T> add(Property<T> property, Predicate<Object> test) {
        box.internalCheckProperty(property);
        Predicate<Map<Integer, Object>> condition = row -> test.test(row.get(property.id));
        if (or) {
            condition = conditions.remove(conditions.size() - 1).or(condition);
            or = false;
        }
        conditions.add(condition);
        return this;
    }

    public QueryBuilder<T> equal(Property<T> property, String value, StringOrder order) {
        return add(property, stored -> stored instanceof String
                && (order == StringOrder.CASE_INSENSITIVE ? ((String) stored).equalsIgnoreCase(value) : stored.equals(value)));
    }

    public QueryBuilder<T> equal(Property<T> property, long value) {
        return add(property, stored -> stored instanceof Number && ((Number) stored).longValue() == value);
    }

    public QueryBuilder<T> equal(Property<T> property, boolean value) {
        return add(property, stored -> stored instanceof Number && (((Number) stored).intValue() != 0) == value);
    }

    public QueryBuilder<T> isNull(Property<T> property) {
        return add(property, stored -> stored == null);
    }

    public QueryBuilder<T> or() {
        if (conditions.isEmpty() || or) throw new IllegalStateException("or() needs a condition before and after it");
        or = true;
        return this;
    }

    /** Results by the property's value, highest first. */
    public QueryBuilder<T> orderDesc(Property<T> property) {
        box.internalCheckProperty(property);
        // A later orderDesc() replaces this property, whereas the library's QueryBuilder adds each
        // ordering call as a further sort key.
        order = property;
        return this;
    }

    public Query<T> build() {
        if (or) throw new IllegalStateException("or() needs a condition after it");
        return new Query<>(box, new ArrayList<>(conditions), order);
    }
}
