// Stand-in for io.objectbox.ModelBuilder, used where ObjectBox's native library is not served (see stubs/objectbox).
package io.objectbox;

import java.nio.charset.StandardCharsets;

/**
 * Records the model that MyObjectBox describes. build() gives it as lines "E entityId name" and
 * "P entityId propertyId name", which BoxStore checks its entities and every written or queried
 * property against. Uids, flags, indexes and relation ids are taken and not used.
 */
public class ModelBuilder {
    private final StringBuilder model = new StringBuilder();

    public ModelBuilder lastEntityId(int id, long uid) {
        return this;
    }

    public ModelBuilder lastIndexId(int id, long uid) {
        return this;
    }

    public ModelBuilder lastRelationId(int id, long uid) {
        return this;
    }

    public EntityBuilder entity(String name) {
        return new EntityBuilder(name);
    }

    /**
     * Gives plain UTF-8 text lines, where the library's ModelBuilder gives the model as a
     * FlatBuffers byte array for the native store, so only a BoxStore that reads these lines can
     * use the result.
     */
    public byte[] build() {
        return model.toString().getBytes(StandardCharsets.UTF_8);
    }

    public class EntityBuilder {
        private final String name;
        private final StringBuilder properties = new StringBuilder();
        private int id;

        EntityBuilder(String name) {
            this.name = name;
        }

        public EntityBuilder id(int id, long uid) {
            this.id = id;
            return this;
        }

        public EntityBuilder lastPropertyId(int id, long uid) {
            return this;
        }

        public EntityBuilder flags(int flags) {
            return this;
        }

        public PropertyBuilder property(String name, int type) {
            return new PropertyBuilder(name);
        }

        /** A to-one relation's target id column. */
        public PropertyBuilder property(String name, String targetEntityName, String virtualTarget, int type) {
            return new PropertyBuilder(name);
        }

        public EntityBuilder relation(String name, int relationId, long relationUid, int targetEntityId, long targetEntityUid) {
            return this;
        }

        public ModelBuilder entityDone() {
            model.append("E ").append(id).append(' ').append(name).append('\n').append(properties);
            return ModelBuilder.this;
        }

        public class PropertyBuilder {
            private final String name;

            PropertyBuilder(String name) {
                this.name = name;
            }

            public PropertyBuilder id(int id, long uid) {
                properties.append("P ").append(EntityBuilder.this.id).append(' ').append(id).append(' ').append(name).append('\n');
                return this;
            }

            public PropertyBuilder flags(int flags) {
                return this;
            }

            public PropertyBuilder indexId(int id, long uid) {
                return this;
            }
        }
    }
}
