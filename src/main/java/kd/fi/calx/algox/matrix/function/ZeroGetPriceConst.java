/*
 * Integer flags produced by MatrixDesignCostHelper.getNeedZeroPriceTotalInt and read by its
 * getPrice to decide zero-total price lookups.
 */
package kd.fi.calx.algox.matrix.function;

public class ZeroGetPriceConst {

    /**
     * 不需要获取价格
     */
    public static final int NOT_NEED_GET_PRICE = 0;

    /**
     * 存在非组内入库单据且成本金额不等于0
     */
    public static final int HAS_NOT_GROUP_IN_AMT_NOT_ZERO = 1;

    /**
     * 不存在非组内入库单据
     */
    public static final int NO_HAS_NOT_GROUP_IN = 2;
}
