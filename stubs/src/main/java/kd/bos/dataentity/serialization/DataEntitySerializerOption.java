/* Stand-in for the host platform: DataEntitySerializerOption. */
package kd.bos.dataentity.serialization;

public class DataEntitySerializerOption {
}
