/* Stand-in for the host platform: a flexible (auxiliary) reference; the column holds its id. */
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {
    public FlexProp(String name, String alias, String baseEntityId) {
        super(name, alias, baseEntityId);
    }
}
