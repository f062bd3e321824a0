// Stand-in for io.objectbox.query.PropertyQuery, used where ObjectBox's native library is not served (see stubs/objectbox).
package io.objectbox.query;

import io.objectbox.Property;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/** Stored values of one property over a query's results; results where the value is null are left out. */
public class PropertyQuery {
    private final Query<?> query;
    private final Property<?> property;
    private boolean distinct;

    PropertyQuery(Query<?> query, Property<?> property) {
        this.query = query;
        this.property = property;
    }

    /** Each value once; strings differing only in case count as one (the first found is kept). */
    public PropertyQuery distinct() {
        distinct = true;
        return this;
    }

    @SuppressWarnings("unchecked")
    private List<Object> values() {
        List<Object> values = new ArrayList<>();
        TreeSet<Object> seen = new TreeSet<>((a, b) -> a instanceof String
                ? String.CASE_INSENSITIVE_ORDER.compare((String) a, (String) b) : ((Comparable<Object>) a).compareTo(b));
        for (Map<Integer, Object> row : query.rows()) {
            Object value = row.get(property.id);
            if (value != null && (!distinct || seen.add(value))) values.add(value);
        }
        return values;
    }

    public String[] findStrings() {
        return values().toArray(new String[0]);
    }

    public String findString() {
        List<Object> values = values();
        return values.isEmpty() ? null : (String) values.get(0);
    }

    public long[] findLongs() {
        return values().stream().mapToLong(value -> ((Number) value).longValue()).toArray();
    }

    /** Long.MIN_VALUE when no result has a value. */
    public long max() {
        return values().stream().mapToLong(value -> ((Number) value).longValue()).max().orElse(Long.MIN_VALUE);
    }

    /** Long.MAX_VALUE when no result has a value. */
    public long min() {
        return values().stream().mapToLong(value -> ((Number) value).longValue()).min().orElse(Long.MAX_VALUE);
    }
}
