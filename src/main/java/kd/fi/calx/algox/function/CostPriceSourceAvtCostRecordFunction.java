/*
 * Clears weighted-queue markers from some rows when outbound costs are weighted separately by
 * designated cost or by voucher. Each row keeps the input row meta. Nothing is changed unless
 * either switch in CommonInfo is on, the account type is WEIGHTAVG or SPPRICE, and the row type is
 * "1" or "2". Matching rows get queuetype "0" and signnum -1, and every row is returned.
 */
package kd.fi.calx.algox.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.calx.algox.accounttype.AccountTypeEnum;

/**
 * 调整业务，指定出库成本/凭证单独加权，最小单元为出库行，故需要指定按指定出库成本/凭证单独加权后处理组合分拆后的行：
 * 1、去除分拆后设置的队列类型、出队数量
 *
 */
public class CostPriceSourceAvtCostRecordFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private RowMeta rowMeta;
    private CommonInfo commonInfo;
    
    public CostPriceSourceAvtCostRecordFunction(RowMeta rowMeta, CommonInfo commonInfo) {
        this.rowMeta = rowMeta;
        this.commonInfo = commonInfo;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }
    
    @Override
    public RowX map(RowX rowX) {
        
        // Both switches come from the shared CommonInfo and are read again for each row.
        boolean desigoutweightedavgat = commonInfo.isDesigoutweightedavgat();
        boolean voucherdutweightedavgat = commonInfo.isVoucherdutweightedavgat();

        // Field indexes are looked up by name on every call, so the row meta must contain each
        // field used here.
        int accounttypeIndex = this.rowMeta.getFieldIndex("accounttype");
        String accounttype = rowX.getString(accounttypeIndex);
        int rowtypeIndex = this.rowMeta.getFieldIndex("rowtype");
        String rowtype = rowX.getString(rowtypeIndex);
        int groupidIndex = this.rowMeta.getFieldIndex("groupid");
        String groupid = rowX.getString(groupidIndex);
        if ((desigoutweightedavgat || voucherdutweightedavgat) 
                && (AccountTypeEnum.WEIGHTAVG.getValue().equals(accounttype) || AccountTypeEnum.SPPRICE.getValue().equals(accounttype)) 
                && ("1".equals(rowtype) || "2".equals(rowtype))) {
            
            int calbilltypeIndex = this.rowMeta.getFieldIndex("calbilltype");
            String calbilltype = rowX.getString(calbilltypeIndex);
            int designatedcostIndex = this.rowMeta.getFieldIndex("designatedcost");
            Boolean designatedcost = rowX.getBoolean(designatedcostIndex);
            int isvoucherIndex = this.rowMeta.getFieldIndex("isvoucher");
            Boolean isvoucher = rowX.getBoolean(isvoucherIndex);
            int queuetypeIndex = this.rowMeta.getFieldIndex("queuetype");
            int signnumIndex = this.rowMeta.getFieldIndex("signnum");
            
            // 指定成本出库行
            if (desigoutweightedavgat && "1".equals(rowtype) && designatedcost && "OUT".equals(calbilltype) && !isvoucher) {
            	if (StringUtils.isEmpty(groupid)) {
            		// 重置为非加权出库记录
                    rowX.set(queuetypeIndex, "0");
                    rowX.set(signnumIndex, -1);
            	}
            }
            // 指定出库凭证行
            if (voucherdutweightedavgat && "OUT".equals(calbilltype) && isvoucher) {
                // A voucher row of type "1" is reset only when it has no groupid, while a row of
                // type "2" is reset whatever its groupid. For example, rowtype "2" with groupid
                // "G1" still gets queuetype "0" and signnum -1.
                if ("1".equals(rowtype)) {
                    if (StringUtils.isEmpty(groupid)) {
                        // 重置为非加权出库记录
                        rowX.set(queuetypeIndex, "0");
                        rowX.set(signnumIndex, -1);
                    }
                } else {
                    // 重置为非加权出库记录
                    rowX.set(queuetypeIndex, "0");
                    rowX.set(signnumIndex, -1);
                }
                
            }
        }
        
        // Changed or not, the same row object is always passed on.
        return rowX;
    }
}
