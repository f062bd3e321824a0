// Stand-in for io.objectbox.relation.ToMany, used where ObjectBox's native library is not served (see stubs/objectbox).
package io.objectbox.relation;

import io.objectbox.BoxStore;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * List of TARGET objects linked to one source entity. A stored source reads its list from the store
 * on first use; changes are written as links when the source is put again.
 */
public class ToMany<TARGET> extends AbstractList<TARGET> {
    private final Object entity;
    private final RelationInfo<Object, TARGET> relationInfo;
    private List<TARGET> entities;
    private boolean changed;

    @SuppressWarnings("unchecked")
    public ToMany(Object sourceEntity, RelationInfo<?, TARGET> relationInfo) {
        this.entity = sourceEntity;
        this.relationInfo = (RelationInfo<Object, TARGET>) relationInfo;
    }

    private List<TARGET> list() {
        if (entities == null) {
            entities = new ArrayList<>();
            BoxStore store = BoxStore.internalStoreOf(entity);
            long sourceId = relationInfo.sourceInfo.getIdGetter().getId(entity);
            // A source that has an id but no store starts with an empty list here, whereas the
            // library's ToMany throws DbDetachedException for an entity that is not attached to a
            // store.
            if (store != null && sourceId != 0) entities.addAll(store.internalLinkedTargets(relationInfo, sourceId));
        }
        return entities;
    }

    @Override
    public TARGET get(int index) {
        return list().get(index);
    }

    @Override
    public int size() {
        return list().size();
    }

    @Override
    public TARGET set(int index, TARGET element) {
        changed = true;
        return list().set(index, element);
    }

    @Override
    public void add(int index, TARGET element) {
        changed = true;
        list().add(index, element);
    }

    @Override
    public TARGET remove(int index) {
        changed = true;
        return list().remove(index);
    }

    /** Source id to link from, or -1 when nothing changed since the list was read or last applied. */
    public long internalChangedSourceId() {
        return changed ? relationInfo.sourceInfo.getIdGetter().getId(entity) : -1;
    }

    public RelationInfo<Object, TARGET> internalRelationInfo() {
        return relationInfo;
    }

    public void internalChangesApplied() {
        changed = false;
    }
}
