/* Stand-in for the host platform: entity types by name, read from the metadata files. */
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.host.Meta;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String name) {
        return Meta.entity(name);
    }
}
