// Stand-in for the host platform: entity types, built from the form metadata files.
package kd.bos.entity;

import kd.bos.host.FormMeta;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityNumber) {
        return FormMeta.get(entityNumber).getType();
    }
}
