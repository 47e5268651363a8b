/*
 * Holds one cost sub-element, its parent cost element, name and type code, and turns the type code
 * into a fixed cost name.
 */
package kd.fi.calx.algox;

import java.io.Serializable;

/**
 * 分录类型对应成本项目
 *
 */
public class CostSubElement implements Serializable {
    private static final long serialVersionUID = 4516988109111144177L;
    private Long id;
    private Long costElementId;
    private String name;
    private String type;
    private String entryCostName;

    /**
     * type must not be null, since a switch on a null String throws NullPointerException; a code
     * outside 001 to 005 leaves entryCostName null.
     */
    public CostSubElement(Long id, Long costElementId, String name, String type) {
        this.id = id;
        this.costElementId = costElementId;
        this.name = name;
        this.type = type;
        // 001-材料成本 002-费用 003-制造费用 004-资源 005-工序成本
        switch (type) {
            case "001":
                entryCostName = "materialcost";
                break;
            case "002":
                entryCostName = "fee";
                break;
            case "003":
                entryCostName = "manufacturecost";
                break;
            case "004":
                entryCostName = "resource";
                break;
            case "005":
                entryCostName = "processcost";
                break;
            default:
                break;
        }
    }

    public Long getId() {
        return id;
    }

    public Long getCostElementId() {
        return costElementId;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    /**
     * Null for type codes the constructor does not map.
     */
    public String getEntryCostName() {
        return entryCostName;
    }
}
