/* Stand-in for the host platform: the reference of a tree node to its parent; long numbers join with ".". */
package kd.bos.entity.property;

public class ParentBasedataProp extends GroupProp {
    public ParentBasedataProp(String name, String alias, String baseEntityId) {
        super(name, alias, baseEntityId);
    }

    public String getLongNumberDLM() {
        return ".";
    }
}
