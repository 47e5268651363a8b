/* Stand-in for the host platform: entity types by name, read from the metadata files. */
package kd.bos.entity;

import kd.bos.host.Meta;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String name) {
        return Meta.entity(name);
    }
}
