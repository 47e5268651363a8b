/*
 * Flat map that checks each cost adjustment row against the status checks chosen in the
 * constructor and passes the row on unchanged when it clears them. A row in status A fails when
 * the save check is on, and a row in status B fails when the submit check is on. The
 * KDBizException names the row's cost account and bill number, so the job stops at the first such
 * row.
 */
package kd.fi.calx.algox.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.FlatMapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 成本调整单状态校验，含暂存、已提交
 *
 */
public class CostAdjustStatusCheckFunction extends FlatMapFunction {
    private static final long serialVersionUID = 3885069635533078762L;
    private RowMeta srcRowMeta;
    private boolean isCheckSave;
    private boolean isCheckSubmit;

    public CostAdjustStatusCheckFunction(RowMeta srcRowMeta, boolean isCheckSave, boolean isCheckSubmit) {
        this.srcRowMeta = srcRowMeta;
        this.isCheckSave = isCheckSave;
        this.isCheckSubmit = isCheckSubmit;
    }

    public RowMeta getResultRowMeta() {
        return srcRowMeta;
    }

    @Override
    public void flatMap(RowX paramRowX, Collector paramCollector) {
        String status = getBillStatus(paramRowX);
        // With both checks off every row passes; status C or any other value is never rejected
        // here.
        if (isCheckSave && "A".equals(status)) {
            String msg = String.format(
                ResManager.loadKDString("成本账簿“%1$s”下存在暂存的成本调整单，单号为：%2$s。", "CostAdjustStatusCheckFunction_3",
                    "fi-calx-algox", new Object[0]),
                getCostAccountName(paramRowX), getBillno(paramRowX));
            throw new KDBizException(msg);
        }
        if (isCheckSubmit && "B".equals(status)) {
            String msg =
                String.format(
                    ResManager.loadKDString("成本账簿“%1$s”下存在提交的成本调整单，单号为：%2$s。", "CostAdjustStatusCheckFunction_4",
                        "fi-calx-algox", new Object[0]),
                    getCostAccountName(paramRowX), getBillno(paramRowX));
            throw new KDBizException(msg);
        }
        // Rows are forwarded unchanged, which matches getResultRowMeta returning the source
        // layout.
        paramCollector.collect(paramRowX);
    }

    private String getBillStatus(RowX row) {
        return row.getString(srcRowMeta.getFieldIndex("billstatus"));
    }

    private String getCostAccountName(RowX row) {
        return row.getString(srcRowMeta.getFieldIndex("costaccountname"));
    }

    private String getBillno(RowX row) {
        return row.getString(srcRowMeta.getFieldIndex("billno"));
    }
}
