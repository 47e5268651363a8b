/* Stand-in for the host platform: DynamicObjectSerializationBinder, the entity type a serializer reads into. */
package kd.bos.dataentity.serialization;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectSerializationBinder {
    private final IDataEntityType type;

    public DynamicObjectSerializationBinder(IDataEntityType type) {
        this.type = type;
    }

    public IDataEntityType getType() {
        return type;
    }
}
