// Stand-in for io.objectbox.BoxStore, used where ObjectBox's native library is not served (see stubs/objectbox).
package io.objectbox;

import io.objectbox.relation.RelationInfo;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The store: one box per entity type. Objects are kept in memory as rows of (property id, value),
 * one data set per store directory for as long as the process runs, so a store opened again on the
 * same directory finds what was put before. As with the real store, only one store may be open on a
 * directory at a time.
 */
public class BoxStore {
    private static final Map<String, Data> DATA = new HashMap<>();
    private static final Set<String> OPEN_DIRECTORIES = new HashSet<>();

    static final class Data {
        /** entity id -> object id -> row */
        final Map<Integer, TreeMap<Long, Map<Integer, Object>>> tables = new HashMap<>();
        final Map<Integer, Long> lastIds = new HashMap<>();
        /** relation id -> source object id -> target object ids, and relation id -> source entity id */
        final Map<Integer, Map<Long, List<Long>>> links = new HashMap<>();
        final Map<Integer, Integer> linkSources = new HashMap<>();
        long bytes;
    }

    final Data data;
    private final String directory;
    private final long maxSizeInKByte;
    /** entity id -> property ids of the model */
    private final Map<Integer, Set<Integer>> model = new HashMap<>();
    private final Map<Class<?>, Box<?>> boxes = new HashMap<>();
    private boolean closed;

    BoxStore(BoxStoreBuilder builder) {
        Map<Integer, String> entityNames = new HashMap<>();
        for (String line : new String(builder.model, StandardCharsets.UTF_8).split("\n")) {
            String[] part = line.split(" ");
            if (part[0].equals("E")) entityNames.put(Integer.valueOf(part[1]), part[2]);
            if (part[0].equals("P")) model.computeIfAbsent(Integer.valueOf(part[1]), k -> new HashSet<>()).add(Integer.valueOf(part[2]));
        }
        for (EntityInfo<?> info : builder.entities) {
            if (!info.getDbName().equals(entityNames.get(info.getEntityId())))
                throw new IllegalStateException("Entity " + info.getDbName() + " (id " + info.getEntityId() + ") is not in the model");
            boxes.put(info.getEntityClass(), new Box<>(this, info));
        }
        directory = builder.directory;
        maxSizeInKByte = builder.maxSizeInKByte;
        synchronized (OPEN_DIRECTORIES) {
            if (!OPEN_DIRECTORIES.add(directory))
                throw new IllegalStateException("Another BoxStore is still open for this directory: " + directory);
            data = DATA.computeIfAbsent(directory, d -> new Data());
        }
    }

    @SuppressWarnings("unchecked")
    public <T> Box<T> boxFor(Class<T> entityClass) {
        Box<T> box = (Box<T>) boxes.get(entityClass);
        if (box == null) throw new IllegalArgumentException(entityClass + " is not an entity of this store");
        return box;
    }

    /** Runs the work with no other thread reading or writing this store meanwhile. */
    public void runInTx(Runnable runnable) {
        // Here the work only holds the store's lock, and writes done before an exception stay
        // stored; the real runInTx runs in a write transaction that is rolled back when the work
        // throws.
        synchronized (data) {
            checkOpen();
            runnable.run();
        }
    }

    /** Bytes taken by the stored values. */
    public long sizeOnDisk() {
        synchronized (data) {
            return data.bytes;
        }
    }

    public void close() {
        synchronized (OPEN_DIRECTORIES) {
            if (!closed) OPEN_DIRECTORIES.remove(directory);
            closed = true;
        }
    }

    /** The store an entity read from or put into a store was attached to (its __boxStore field), or null. */
    public static BoxStore internalStoreOf(Object entity) {
        for (Class<?> c = entity.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField("__boxStore");
                field.setAccessible(true);
                return (BoxStore) field.get(entity);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }

    /** The objects a to-many relation links the source object to, in the order they were linked. */
    public <T> List<T> internalLinkedTargets(RelationInfo<?, T> relation, long sourceId) {
        List<Long> targetIds;
        synchronized (data) {
            targetIds = new ArrayList<>(data.links.getOrDefault(relation.relationId, Collections.emptyMap())
                    .getOrDefault(sourceId, Collections.emptyList()));
        }
        Box<T> targetBox = boxFor(relation.targetInfo.getEntityClass());
        List<T> targets = new ArrayList<>();
        for (long targetId : targetIds) {
            T target = targetBox.get(targetId);
            if (target != null) targets.add(target);
        }
        return targets;
    }

    void setLinks(RelationInfo<?, ?> relation, long sourceId, List<Long> targetIds) {
        synchronized (data) {
            data.linkSources.put(relation.relationId, relation.sourceInfo.getEntityId());
            data.links.computeIfAbsent(relation.relationId, k -> new HashMap<>()).put(sourceId, targetIds);
        }
    }

    void checkOpen() {
        if (closed) throw new IllegalStateException("Store is closed");
    }

    void checkProperty(EntityInfo<?> info, int propertyId) {
        if (!model.getOrDefault(info.getEntityId(), Collections.emptySet()).contains(propertyId))
            throw new IllegalArgumentException("Property id " + propertyId + " is not in the model of " + info.getDbName());
    }

    TreeMap<Long, Map<Integer, Object>> table(EntityInfo<?> info) {
        return data.tables.computeIfAbsent(info.getEntityId(), k -> new TreeMap<>());
    }

    /** Stores the row under id, or under the next free id when id is 0, and returns the id. */
    long write(EntityInfo<?> info, long id, Map<Integer, Object> row) {
        synchronized (data) {
            checkOpen();
            long lastId = data.lastIds.getOrDefault(info.getEntityId(), 0L);
            if (id == 0) id = lastId + 1;
            row.put(info.getIdProperty().id, id);
            TreeMap<Long, Map<Integer, Object>> table = table(info);
            long bytes = data.bytes + size(row) - size(table.get(id));
            // This stub throws IllegalStateException here, where the real store throws its
            // DbFullException.
            if (bytes > maxSizeInKByte * 1024)
                throw new IllegalStateException("Could not put: the store would grow past its maximum of " + maxSizeInKByte + " KB");
            table.put(id, Collections.unmodifiableMap(row));
            data.lastIds.put(info.getEntityId(), Math.max(lastId, id));
            data.bytes = bytes;
            return id;
        }
    }

    boolean remove(EntityInfo<?> info, long id) {
        synchronized (data) {
            checkOpen();
            Map<Integer, Object> row = table(info).remove(id);
            if (row == null) return false;
            data.bytes -= size(row);
            for (Map.Entry<Integer, Integer> source : data.linkSources.entrySet()) {
                if (source.getValue() == info.getEntityId()) data.links.get(source.getKey()).remove(id);
            }
            return true;
        }
    }

    private static long size(Map<Integer, Object> row) {
        if (row == null) return 0;
        long size = 16;
        for (Object value : row.values()) {
            if (value instanceof String) size += 4 + ((String) value).getBytes(StandardCharsets.UTF_8).length;
            else if (value instanceof byte[]) size += 4 + ((byte[]) value).length;
            else size += 8;
        }
        return size;
    }
}
