// Stand-in for io.objectbox.Cursor, used where ObjectBox's native library is not served (see stubs/objectbox).
package io.objectbox;

import io.objectbox.relation.ToMany;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Base of the generated XCursor classes. Their put(entity) hands the values to the collect calls
 * below as (property id, value) pairs, id 0 meaning "leave out"; the call carrying PUT_FLAG_COMPLETE
 * writes the collected row into the store and returns the object's id (a new one for id 0).
 */
public abstract class Cursor<T> {
    protected static final int PUT_FLAG_FIRST = 1;
    protected static final int PUT_FLAG_COMPLETE = 1 << 1;

    private static final AtomicLong HANDLES = new AtomicLong();
    private static final Map<Long, Cursor<?>> OPEN = new ConcurrentHashMap<>();

    protected final long cursor;
    protected final BoxStore boxStoreForEntities;
    private final Transaction tx;
    private final EntityInfo<T> entityInfo;
    private Map<Integer, Object> row;

    protected Cursor(Transaction tx, long cursor, EntityInfo<T> entityInfo, BoxStore boxStore) {
        this.tx = tx;
        this.cursor = cursor;
        this.entityInfo = entityInfo;
        this.boxStoreForEntities = boxStore;
        OPEN.put(cursor, this);
    }

    static <T> Cursor<T> open(Transaction tx, EntityInfo<T> info) {
        return info.getCursorFactory().createCursor(tx, HANDLES.incrementAndGet(), tx.store);
    }

    protected abstract long getId(T entity);

    public abstract long put(T entity);

    public synchronized void close() {
        OPEN.remove(cursor);
    }

    protected <TARGET> Cursor<TARGET> getRelationTargetCursor(Class<TARGET> targetClass) {
        return open(tx, boxStoreForEntities.boxFor(targetClass).info);
    }

    /** Puts the new objects (id 0) of a changed ToMany, then stores its links from the source. */
    @SuppressWarnings("unchecked")
    protected <TARGET> void checkApplyToManyToDb(List<TARGET> list, Class<TARGET> targetClass) {
        if (!(list instanceof ToMany)) return;
        ToMany<TARGET> toMany = (ToMany<TARGET>) list;
        long sourceId = toMany.internalChangedSourceId();
        if (sourceId < 0) return;
        List<Long> targetIds = new ArrayList<>();
        Cursor<TARGET> targetCursor = getRelationTargetCursor(targetClass);
        try {
            for (TARGET target : toMany) {
                long targetId = targetCursor.getId(target);
                targetIds.add(targetId != 0 ? targetId : targetCursor.put(target));
            }
        } finally {
            targetCursor.close();
        }
        boxStoreForEntities.setLinks(toMany.internalRelationInfo(), sourceId, targetIds);
        toMany.internalChangesApplied();
    }

    private static Cursor<?> collect(long handle, int flags) {
        Cursor<?> c = OPEN.get(handle);
        if (c == null) throw new IllegalStateException("Cursor is closed");
        if ((flags & PUT_FLAG_FIRST) != 0 || c.row == null) c.row = new HashMap<>();
        return c;
    }

    private Cursor<T> value(int propertyId, Object value) {
        if (propertyId != 0) {
            boxStoreForEntities.checkProperty(entityInfo, propertyId);
            row.put(propertyId, value instanceof byte[] ? ((byte[]) value).clone() : value);
        }
        return this;
    }

    private long done(long id, int flags) {
        if ((flags & PUT_FLAG_COMPLETE) == 0) return 0;
        Map<Integer, Object> complete = row;
        row = null;
        // The row is stored as soon as the complete call arrives, and nothing undoes it if a later
        // step of the same put fails; the real cursor writes inside a transaction that is
        // discarded on failure.
        return boxStoreForEntities.write(entityInfo, id, complete);
    }

    protected static long collect313311(long cursor, long keyOrId, int flags,
                                        int idStr1, String valueStr1, int idStr2, String valueStr2,
                                        int idStr3, String valueStr3, int idBytes, byte[] valueBytes,
                                        int idLong1, long valueLong1, int idLong2, long valueLong2, int idLong3, long valueLong3,
                                        int idInt1, int valueInt1, int idInt2, int valueInt2, int idInt3, int valueInt3,
                                        int idFloat, float valueFloat, int idDouble, double valueDouble) {
        return collect(cursor, flags).value(idStr1, valueStr1).value(idStr2, valueStr2).value(idStr3, valueStr3)
                .value(idBytes, valueBytes).value(idLong1, valueLong1).value(idLong2, valueLong2).value(idLong3, valueLong3)
                .value(idInt1, valueInt1).value(idInt2, valueInt2).value(idInt3, valueInt3)
                .value(idFloat, valueFloat).value(idDouble, valueDouble).done(keyOrId, flags);
    }

    protected static long collect430000(long cursor, long keyOrId, int flags,
                                        int idStr1, String valueStr1, int idStr2, String valueStr2,
                                        int idStr3, String valueStr3, int idStr4, String valueStr4,
                                        int idBytes1, byte[] valueBytes1, int idBytes2, byte[] valueBytes2, int idBytes3, byte[] valueBytes3) {
        return collect(cursor, flags).value(idStr1, valueStr1).value(idStr2, valueStr2).value(idStr3, valueStr3)
                .value(idStr4, valueStr4).value(idBytes1, valueBytes1).value(idBytes2, valueBytes2).value(idBytes3, valueBytes3)
                .done(keyOrId, flags);
    }

    protected static long collect400000(long cursor, long keyOrId, int flags,
                                        int idStr1, String valueStr1, int idStr2, String valueStr2,
                                        int idStr3, String valueStr3, int idStr4, String valueStr4) {
        return collect(cursor, flags).value(idStr1, valueStr1).value(idStr2, valueStr2).value(idStr3, valueStr3)
                .value(idStr4, valueStr4).done(keyOrId, flags);
    }

    protected static long collect002033(long cursor, long keyOrId, int flags,
                                        int idLong1, long valueLong1, int idLong2, long valueLong2,
                                        int idFloat1, float valueFloat1, int idFloat2, float valueFloat2, int idFloat3, float valueFloat3,
                                        int idDouble1, double valueDouble1, int idDouble2, double valueDouble2, int idDouble3, double valueDouble3) {
        return collect(cursor, flags).value(idLong1, valueLong1).value(idLong2, valueLong2)
                .value(idFloat1, valueFloat1).value(idFloat2, valueFloat2).value(idFloat3, valueFloat3)
                .value(idDouble1, valueDouble1).value(idDouble2, valueDouble2).value(idDouble3, valueDouble3).done(keyOrId, flags);
    }

    protected static long collect004000(long cursor, long keyOrId, int flags,
                                        int idLong1, long valueLong1, int idLong2, long valueLong2,
                                        int idLong3, long valueLong3, int idLong4, long valueLong4) {
        return collect(cursor, flags).value(idLong1, valueLong1).value(idLong2, valueLong2).value(idLong3, valueLong3)
                .value(idLong4, valueLong4).done(keyOrId, flags);
    }
}
