/*
 * Group reducer that removes one cost adjustment bill during outbound costing. Each group's rows
 * are expected to belong to a single bill. The first row is checked for an existing voucher and
 * supplies the bill id, status and costing org, while every row adds its entry id. The bill is
 * then loaded and the deleteprecostadj app parameter is read. When the entry running modes and
 * that parameter allow it, the bill is walked back from audited or submitted and deleted inside
 * its own new transaction. The balance calculator and running mode map come from the constructor.
 */
package kd.fi.calx.algox.function;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.calx.algox.accounttype.AccountTypeEnum;
import kd.fi.calx.algox.balance.BalanceCalculator;
import kd.fi.calx.algox.constant.CostAdjustBilCreateTypeEnum;

/**
 * 删除成本调整单
 */
public class CostAdjustDeleteFunction extends GroupReduceFunction {
    private static final long serialVersionUID = 4519087883057217029L;

    private static final Log logger = LogFactory.getLog(CostAdjustDeleteFunction.class);
    private RowMeta srcRowMeta;
    private BalanceCalculator calculator;

    private Map<String, Integer> runningModeMap;

    public CostAdjustDeleteFunction(RowMeta srcRowMeta, BalanceCalculator calculator,
        Map<String, Integer> runningModeMap) {
        this.srcRowMeta = srcRowMeta;
        this.calculator = calculator;
        this.runningModeMap = runningModeMap;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.srcRowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> it, Collector collector) {
        Iterator<RowX> iterator = it.iterator();
        Set<Object> entryIdSet = new HashSet<>();
        Long billId = null;
        String status = null;
        Long calOrgId = null;
        while (iterator.hasNext()) {
            RowX paramRowX = iterator.next();
            // Only the first row is checked and read. A voucher flag on later rows of the group is
            // not seen, and the bill id, status and org come from that row alone.
            if (billId == null) {
                // 先校验
                if (isVoucher(paramRowX)) {
                    String msg = String.format(ResManager.loadKDString("成本账簿“%1$s”存在已生成凭证的前期出库成本调整或成组成本调整类型的成本调整单“%2$s”，请处理后再进行出库核算。",
                        "CostAdjustDeleteFunction_6", "fi-calx-algox", new Object[0]),
                        getCostAccountName(paramRowX), getBillno(paramRowX));
                    throw new KDBizException(msg);
                }
                billId = getBillId(paramRowX);
                status = getBillStatus(paramRowX);
                calOrgId = paramRowX.getLong(srcRowMeta.getFieldIndex("calorg"));
            }
            // 收集需要处理的分录id
            entryIdSet.add(getBillEntryId(paramRowX));
        }
        // A load failure is logged and rethrown. If no bill is found it stays null, and the
        // condition below then skips deletion.
        DynamicObject costAdjustBill = null;
        try {
            costAdjustBill = BusinessDataServiceHelper.loadSingle(billId, "cal_costadjust_subentity");
        } catch (Exception e) {
            logger.error("CostAdjustDeleteFunction reduce",e);
            throw e;
        }
        // The parameter is read for the org of the group's first row; below, a null result counts
        // the same as true.
        AppParam appParam = new AppParam("/KIUHEXROK3D", "10", calOrgId, 0L);
        // 取核算参数：删除上期成本调整单
        Boolean deleteprecostadj = (Boolean)SystemParamServiceHelper.loadAppParameterFromCache(appParam, "deleteprecostadj");

        // Deletion needs a loaded bill with at least one entry in running mode 1 or 2. It then
        // also needs one of these: MOVEDAVG_INTIME, WEIGHTAVG and SPPRICE all at mode 0; the
        // parameter not false; or a createtype that is empty or not CAL_OUT_BEFORE_PERIOD.
        // Example: modes not all 0, parameter false and createtype CAL_OUT_BEFORE_PERIOD skip the
        // bill; change only the createtype and the bill is deleted. The map must hold all three
        // keys, since each value is unboxed.
        String createtype = costAdjustBill == null ? null: costAdjustBill.getString("createtype");
        // 分录存在覆盖或累加运行模式时，按运行模式与参数决定是否删除
        if ( costAdjustBill != null
                && isCoverOrIncrementRun(costAdjustBill)&&(0==runningModeMap.get(AccountTypeEnum.MOVEDAVG_INTIME.getValue())
                   &&0==runningModeMap.get(AccountTypeEnum.WEIGHTAVG.getValue())
                   &&0==runningModeMap.get(AccountTypeEnum.SPPRICE.getValue())
                || ( deleteprecostadj == null || deleteprecostadj || StringUtils.isEmpty(createtype)||
                !CostAdjustBilCreateTypeEnum.CAL_OUT_BEFORE_PERIOD.getValue().equals(createtype)))) {
            // requiresNew gives the bill's operations their own transaction, so they commit or
            // roll back together, apart from the caller's transaction.
            TXHandle handler = TX.requiresNew();
            Throwable e = null;
            try {
                // An audited bill (C) is unaudited and its entries' balances are updated, and a
                // submitted bill (B) is unsubmitted. A bill in any status then reaches delete.
                if ("C".equals(status)) {
                    doOperation("unaudit", costAdjustBill);
                    // 更新分录对应的余额
                    calculator.updateBalance4CostAdjustDel(entryIdSet.toArray());
                }
                if ("B".equals(status)) {
                    doOperation("unsubmit", costAdjustBill);
                }
                costAdjustBill.set("billstatus", "A");
                doOperation("delete", costAdjustBill);
            }catch (Throwable e1){
                e = e1;
                // Marking rollback before rethrowing undoes the unaudit, balance update and
                // unsubmit if a later step fails.
                handler.markRollback();
                throw e1;
            } finally {
                // After a failure, an exception thrown by close is attached to the original as
                // suppressed, so the original error is the one that propagates.
                if (handler != null){
                    if (e != null){
                        try {
                            handler.close();
                        } catch (Throwable throwable) {
                            e.addSuppressed(throwable);
                        }
                    }else {
                        handler.close();
                    }
                }
            }

        }
    }

    /**
     * 分录中是否存在覆盖或累加运行模式的核算类型
     *
     * @param costAdjustBill 成本调整单
     */
    private boolean isCoverOrIncrementRun(DynamicObject costAdjustBill) {
        // 删除不是覆盖，累加的单据不做处理
        DynamicObjectCollection adjustEntrys = costAdjustBill.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : adjustEntrys) {
            // A running mode missing from runningModeMap for an entry's accounttype makes the
            // unboxing throw NullPointerException, so the map must cover every account type in
            // use. An empty entry list returns false.
            if (runningModeMap.get(entry.getString("accounttype")) != 1
                    && runningModeMap.get(entry.getString("accounttype")) != 2) {
                continue;
            }
            return true;
        }
        return false;
    }

    private String getCostAccountName(RowX row) {
        return row.getString(srcRowMeta.getFieldIndex("costaccountname"));
    }

    private boolean isVoucher(RowX row) {
        return row.getBoolean(srcRowMeta.getFieldIndex("isvoucher"));
    }

    private String getBillStatus(RowX row) {
        return row.getString(srcRowMeta.getFieldIndex("billstatus"));
    }

    private Long getBillId(RowX row) {
        return row.getLong(srcRowMeta.getFieldIndex("id"));
    }

    private Long getBillEntryId(RowX row) {
        return row.getLong(srcRowMeta.getFieldIndex("entryid"));
    }

    private String getBillno(RowX row) {
        return row.getString(srcRowMeta.getFieldIndex("billno"));
    }

    /**
     * Runs one operation on the bill with the permission, operation, write-off and validation skip
     * flags set. Any failure of a non-delete operation becomes a KDBizException listing the
     * summary and then each error message on its own line.
     */
    private void doOperation(String operateKey, DynamicObject costAdjustBill) {
        OperateOption option = OperateOption.create();

        option.setVariableValue("ishasright", "true"); // 已校验过权限
        option.setVariableValue("ignoreop", "true");
        option.setVariableValue("unwriteoff", "true");
        option.setVariableValue("ignoreValidation", "true");
        // Delete goes straight through DeleteServiceHelper with a filter on the bill id, so the
        // options above and the in-memory billstatus do not reach it.
        if ("delete".equals(operateKey)){
            Long id = costAdjustBill.getLong("id");
            QFilter qFilter = new QFilter("id", "=" ,id);
            DeleteServiceHelper.delete("cal_costadjust_subentity", new QFilter[]{qFilter});
        }else {
            OperationResult result = OperationServiceHelper.executeOperate(operateKey,
                    "cal_costadjust_subentity", new DynamicObject[] {costAdjustBill}, option);
            if (result.isSuccess()) {
                return;
            }

            StringBuilder errorMsg = new StringBuilder();
            String msg =  String.format(ResManager.loadKDString("出库核算失败：%1$s", "CostAdjustDeleteFunction_2",
                    "fi-calx-algox", new Object[0]), result.getMessage());
            errorMsg.append(msg).append('\n');

            for (IOperateInfo error : result.getAllErrorOrValidateInfo()) {
                OperateInfo operror = (OperateInfo)error;
                errorMsg.append(operror.getMessage()).append('\n');
            }
            throw new KDBizException(errorMsg.toString());
        }

    }
}
