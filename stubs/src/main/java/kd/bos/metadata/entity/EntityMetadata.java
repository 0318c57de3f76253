// Stand-in for the host platform: an entity's designer metadata: its fields by key.
package kd.bos.metadata.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.commonfield.Field;

public class EntityMetadata extends AbstractMetadata {
    private final Map<String, Field> fields = new HashMap<>();

    public Map<String, Field> getFields() {
        return fields;
    }
}
