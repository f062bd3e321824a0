// Stand-in for io.objectbox.query.Query, used where ObjectBox's native library is not served (see stubs/objectbox).
package io.objectbox.query;

import io.objectbox.Box;
import io.objectbox.Property;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** The stored objects meeting all conditions, by id or by the ordering property. */
public class Query<T> {
    private final Box<T> box;
    private final List<Predicate<Map<Integer, Object>>> conditions;
    private final Property<T> orderDesc;

    Query(Box<T> box, List<Predicate<Map<Integer, Object>>> conditions, Property<T> orderDesc) {
        this.box = box;
        this.conditions = conditions;
        this.orderDesc = orderDesc;
    }

    @SuppressWarnings("unchecked")
    List<Map<Integer, Object>> rows() {
        List<Map<Integer, Object>> rows = new ArrayList<>();
        for (Map<Integer, Object> row : box.internalRows()) {
            if (conditions.stream().allMatch(condition -> condition.test(row))) rows.add(row);
        }
        if (orderDesc != null) {
            Comparator<Map<Integer, Object>> byValue = Comparator.comparing(row -> (Comparable<Object>) row.get(orderDesc.id),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            rows.sort(byValue.reversed());
        }
        return rows;
    }

    public List<T> find() {
        return find(0, 0);
    }

    /** Skips offset results and returns at most limit of the rest; limit 0 returns all of them. */
    public List<T> find(long offset, long limit) {
        List<T> found = new ArrayList<>();
        List<Map<Integer, Object>> rows = rows();
        for (long i = offset; i < rows.size() && (limit == 0 || i < offset + limit); i++) {
            found.add(box.internalRead(rows.get((int) i)));
        }
        return found;
    }

    /** The only result, or null; more than one result throws. */
    public T findUnique() {
        List<Map<Integer, Object>> rows = rows();
        // Throws IllegalStateException here, whereas the library's findUnique throws its
        // NonUniqueResultException, so a caller that catches only that type will not catch this.
        if (rows.size() > 1) throw new IllegalStateException("Query does not have a unique result (" + rows.size() + " found)");
        return rows.isEmpty() ? null : box.internalRead(rows.get(0));
    }

    public PropertyQuery property(Property<T> property) {
        box.internalCheckProperty(property);
        return new PropertyQuery(this, property);
    }
}
