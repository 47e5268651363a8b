/* Stand-in for the host platform: a reference to a group of a tree of base data. */
package kd.bos.entity.property;

public class GroupProp extends BasedataProp {
    public GroupProp(String name, String alias, String baseEntityId) {
        super(name, alias, baseEntityId);
    }
}
