/*
 * Labels the operations that act as sources of a balance change: cost-record creation and
 * deletion, opening bills, fee estimates and splits and their cancellations, cost calculation,
 * cost adjustments and write-off. Each one is bound to a distinct single-letter code from "A"
 * through "N", which getValue returns.
 */
package kd.fi.calx.algox.balance;

public enum BalanceSourceEnum {

    /**
     * 核算成本表生成
     */
    COSTRECORD_CREATE("A"),

    /**
     * 期初单初始化
     */
    INITBILL_CREATE("B"),

    /**
     * 费用估计
     */
    FEE_ESTIMATE("C"),

    /**
     * 费用分摊
     */
    FEE_DIVIDE("D"),

    /**
     * 异常成本核算
     */
    DEAL_ABNORMAL_COST("E"),

    /**
     * 入库成本
     */
    CAL_INCOST("F"),

    /**
     * 出库成本
     */
    CAL_OUTCOST("G"),

    /**
     * 成本调整审核
     */
    COSTADJUST_AUDIT("H"),

    /**
     * 核算成本表删除
     */
    COSTRECORD_DELETE("I"),

    /**
     * 成本调整单反审核
     */
    COSTADJUST_UNAUDIT("J"),

    /**
     * 结账按当期发出平均单价结转成本
     */
    WRITE_OFF("K"),

    /**
     * 期初单删除更新余额表
     */
    INITBILL_DELETE("L"),

    /**
     * 费用估计撤销
     */
    FEE_ESTIMATE_CANCEL("M"),

    /**
     * 费用分摊撤销
     */
    FEE_DIVIDE_CANCEL("N");

    private String value;

    BalanceSourceEnum(String value) {
        this.value = value;
    }

    /**
     * Returns the letter given in the constant's declaration, for example FEE_DIVIDE_CANCEL gives
     * "N" and WRITE_OFF gives "K".
     */
    public String getValue() {
        return value;
    }
}
