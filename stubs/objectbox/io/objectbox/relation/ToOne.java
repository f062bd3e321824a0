// Stand-in for io.objectbox.relation.ToOne, used where ObjectBox's native library is not served (see stubs/objectbox).
package io.objectbox.relation;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;

/**
 * Link from one entity to one object of TARGET. The stored value is the target's id; the target
 * itself is read from the store of the source entity (its __boxStore field) when first asked for.
 */
public class ToOne<TARGET> {
    private final Object entity;
    private final RelationInfo<?, TARGET> relationInfo;
    private TARGET target;
    private long targetId;

    public ToOne(Object sourceEntity, RelationInfo<?, TARGET> relationInfo) {
        this.entity = sourceEntity;
        this.relationInfo = relationInfo;
    }

    public TARGET getTarget() {
        if (target == null && targetId != 0) {
            BoxStore store = BoxStore.internalStoreOf(entity);
            // With no store, the target stays null here, whereas the library's ToOne throws
            // DbDetachedException when it resolves a target for a detached source.
            if (store != null) target = store.boxFor(relationInfo.targetInfo.getEntityClass()).get(targetId);
        }
        return target;
    }

    public void setTarget(TARGET target) {
        this.target = target;
        this.targetId = target == null ? 0 : relationInfo.targetInfo.getIdGetter().getId(target);
    }

    public long getTargetId() {
        return target != null ? relationInfo.targetInfo.getIdGetter().getId(target) : targetId;
    }

    /** Sets the stored id; a target read before for another id is dropped. */
    public void setTargetId(long targetId) {
        if (targetId != getTargetId()) target = null;
        this.targetId = targetId;
    }

    public boolean isNull() {
        return getTargetId() == 0 && target == null;
    }

    /** True when the target is new (id 0) and must be put before the source. */
    public boolean internalRequiresPutTarget() {
        return target != null && relationInfo.targetInfo.getIdGetter().getId(target) == 0;
    }

    public void internalPutTarget(Cursor<TARGET> targetCursor) {
        targetId = targetCursor.put(target);
    }
}
