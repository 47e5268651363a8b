/* Stand-in for the host platform: DataEntitySerializer, DynamicObjects as JSON texts (as DcJsonSerializer). */
package kd.bos.dataentity.serialization;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DataEntitySerializer {
    public static String[] serializerToListString(IDataEntityType type, List<DynamicObject> objects, DataEntitySerializerOption option) {
        String[] out = new String[objects.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = DcJsonSerializer.tree(objects.get(i)).toString();
        }
        return out;
    }

    public static void deserializerFromListString(List<DynamicObject> into, IDataEntityType type, String[] texts) {
        DcJsonSerializer reader = new DcJsonSerializer(new DynamicObjectSerializationBinder(type));
        for (String s : texts) {
            into.add((DynamicObject) reader.deserializeFromString(s, null));
        }
    }
}
