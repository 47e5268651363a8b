/* Stand-in for the host platform: BalanceFieldMapItem, one field map of a balance update rule
 * (convert type "0" maps the source field directly). */
package kd.bos.metadata.balance.policy;

public class BalanceFieldMapItem {
    private final String sourceField;
    private final String targetField;

    public BalanceFieldMapItem(String sourceField, String targetField) {
        this.sourceField = sourceField;
        this.targetField = targetField;
    }

    public String getConvertType() {
        return "0";
    }

    public String getSourceField() {
        return sourceField;
    }

    public String getTargetField() {
        return targetField;
    }
}
