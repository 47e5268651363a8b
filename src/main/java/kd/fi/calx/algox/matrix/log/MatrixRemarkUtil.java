/*
 * Produces localized remark text for documents in a multi-cost-domain calculation. Each single
 * getter loads one resource string by key from the "fi-calx-algox" project through
 * ResManager.loadKDString, passing the Chinese text as the default. The two combining methods join
 * the remarks for the flags that are set, separated by commas, in a fixed order.
 */
package kd.fi.calx.algox.matrix.log;

import kd.bos.dataentity.resource.ResManager;

/**
 * 多成本域计算的单据备注文本
 */
public class MatrixRemarkUtil {

    /**
     * Remarks are appended in this order: voucher, prior period, inbound queue, rework, zero-cost
     * group. For example, if only isSrcVoucher and isRework are true, the result is getSrcVou() +
     * "," + getSrcReWork(). The Boolean arguments are unboxed, so passing null throws.
     */
    public static String getFixedBySrcBill(boolean isSrcBeforePeriod, Boolean isSrcVoucher, boolean isSrcInQueue,
                                           Boolean isRework, boolean isZeroOutSrcGroup) {
        StringBuilder remarkSb = new StringBuilder();
        if (isSrcVoucher){
            remarkSb.append(getSrcVou()).append(",");
        }
        if (isSrcBeforePeriod) {
            remarkSb.append(getSrcBeforePeriod()).append(",");
        }
        if (isSrcInQueue) {
            remarkSb.append(getSrcInQueue()).append(",");
        }
        if (isRework) {
            remarkSb.append(getSrcReWork()).append(",");
        }
        if (isZeroOutSrcGroup) {
            remarkSb.append(getZeroOutSrcGroup()).append(",");
        }
        // Each remark is followed by a comma, so deleting the last character removes only the
        // trailing separator. When no flag is set, the builder is empty and "" is returned.
        String remark = remarkSb.length() <= 0 ? "" : remarkSb.deleteCharAt(remarkSb.length() - 1).toString();
        return remark;
    }

    /**
     * Follows the same joining rule as getFixedBySrcBill, but has no prior-period flag and uses
     * the shorter labels from getHasVou, getInQueue, getReWork and getZeroFixedOut.
     */
    public static String getFixedSrcBill(Boolean isSrcVoucher, boolean isSrcInQueue, Boolean isRework,
                                         boolean isZeroOutSrcGroup) {
        StringBuilder remarkSb = new StringBuilder();
        if (isSrcVoucher) {
            remarkSb.append(getHasVou()).append(",");
        }
        if (isSrcInQueue) {
            remarkSb.append(getInQueue()).append(",");
        }
        if (isRework) {
            remarkSb.append(getReWork()).append(",");
        }
        if (isZeroOutSrcGroup) {
            remarkSb.append(getZeroFixedOut()).append(",");
        }
        String remark = remarkSb.length() <= 0 ? "" : remarkSb.deleteCharAt(remarkSb.length() - 1).toString();
        return remark;
    }

    public static String getSrcVou() {
        String msg = ResManager.loadKDString("源单生成凭证", "RemarkUtil_1", "fi-calx-algox");
        return msg;
    }

    public static String getSrcBeforePeriod() {
        String msg = ResManager.loadKDString("源单为往期单据", "RemarkUtil_2", "fi-calx-algox");
        return msg;
    }

    public static String getSrcInQueue() {
        String msg = ResManager.loadKDString("源单为入库序列", "RemarkUtil_3", "fi-calx-algox");
        return msg;
    }

    public static String getInQueue() {
        String msg = ResManager.loadKDString("入库序列", "RemarkUtil_15", "fi-calx-algox");
        return msg;
    }

    public static String getSrcReWork() {
        String msg = ResManager.loadKDString("源单为返工单据", "RemarkUtil_4", "fi-calx-algox");
        return msg;
    }

    public static String getNotCalEleFixedFee() {
        String msg = ResManager.loadKDString("非分项固定费用", "RemarkUtil_5", "fi-calx-algox");
        return msg;
    }

    public static String getHasVou() {
        String msg = ResManager.loadKDString("生成凭证", "RemarkUtil_6", "fi-calx-algox");
        return msg;
    }

    public static String getGroupSrcBill(String billNo) {
        // The bill number fills the %1$s placeholder of the loaded pattern. This text uses a
        // resource key outside the RemarkUtil_ series.
        String msg = String.format(ResManager.loadKDString("(对应库存单据号：%1$s)", "CalculateOutCostPlugin_31",
                "fi-calx-algox"), billNo);
        return msg;
    }

    public static String getCalEleApWf() {
        String msg = ResManager.loadKDString("分项发票核销", "RemarkUtil_7", "fi-calx-algox");
        return msg;
    }

    public static String getSumOut() {
        // The returned text still contains its %1$s placeholder, so the caller must format it
        // before display.
        String msg = ResManager.loadKDString("出库总成本-出库数量*成本域单价调差(%1$s)", "RemarkUtil_8", "fi-calx-algox");
        return msg;
    }

    public static String getReWork() {
        String msg = ResManager.loadKDString("返工", "RemarkUtil_9", "fi-calx-algox");
        return msg;
    }

    public static String getDesignOut() {
        String msg = ResManager.loadKDString("指定成本出库", "RemarkUtil_10", "fi-calx-algox");
        return msg;
    }

    public static String getDesignAsInQueue() {
        String msg = ResManager.loadKDString("手工指定的出库单据参与加权计算", "RemarkUtil_11", "fi-calx-algox");
        return msg;
    }

    public static String getVouOutAsInQueue() {
        String msg = ResManager.loadKDString("已生成凭证的出库单据参与加权计算", "RemarkUtil_12", "fi-calx-algox");
        return msg;
    }

    public static String getZeroFixedOut() {
        String msg = ResManager.loadKDString("零成本出库", "RemarkUtil_13","fi-calx-algox");
        return msg;
    }

    public static String getZeroOutSrcGroup() {
        String msg = ResManager.loadKDString("源单零成本出库", "RemarkUtil_14","fi-calx-algox");
        return msg;
    }
}
