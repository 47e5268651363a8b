/*
 * Clears a small residual end-of-period cost left on a cost domain whose ending quantity is zero.
 * It does this by posting and auditing a cost adjustment against one entry of the given cost
 * record, then moving the end cost into the out cost in the report info. Parameters, element
 * definitions and the balance calculator all come from `commonInfo`, which must be set through
 * `setCommonInfo` before `dealEndDiff` is called. The adjustment is saved, reloaded, audited and
 * then applied to balances grouped by period; an audit failure raises `KDBizException`.
 */
package kd.fi.calx.algox.matrix;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.calx.algox.CostSubElement;
import kd.fi.calx.algox.ParamCache;
import kd.fi.calx.algox.accounttype.CostAdjustInfo;
import kd.fi.calx.algox.function.CommonInfo;
import kd.fi.calx.algox.matrix.obj.MatrixAfterCalDomainInfo;

public class MatrixEndCostDiffAdjHelper {
    private CommonInfo commonInfo;

    /**
     * Only when `dealDiff` actually built and flushed an adjustment is the end cost shifted into
     * the out cost totals and per-element maps. Otherwise `matrixRptInfo` is left untouched.
     */
    public void dealEndDiff(MatrixAfterCalDomainInfo matrixRptInfo, Long billId) {
        boolean isAdjEndDiff = dealDiff(matrixRptInfo, billId);
        if (isAdjEndDiff) {
            // 转出成本，加上期末成本
            matrixRptInfo.setTotalOutCost(matrixRptInfo.getTotalOutCost().add(matrixRptInfo.getTotalEndCost()));

            // 转出成本按元素，加上期末成本，期末成本清零
            for (Map.Entry<Long, BigDecimal> eleIdEndCost : matrixRptInfo.getEleIdEndCostMap().entrySet()) {
                // An element with end cost but no out-cost entry is treated as out cost zero. Its
                // out cost becomes exactly its end cost.
                BigDecimal outCost = (BigDecimal)matrixRptInfo.getEleIdOutCostMap().get(eleIdEndCost.getKey());
                outCost = this.getBigDecimalNotNull(outCost);
                outCost = outCost.add(eleIdEndCost.getValue());
                matrixRptInfo.getEleIdOutCostMap().put(eleIdEndCost.getKey(), outCost);
                eleIdEndCost.setValue(BigDecimal.ZERO);
            }
            // Called after the per-element maps change so the summed costs are recalculated from
            // them.
            matrixRptInfo.calEleCost2SumCost();
        }
    }

    private boolean dealDiff(MatrixAfterCalDomainInfo matrixRptInfo, Long billId) {
        // Without a real cost record bill there is nothing to attach an adjustment to.
        if(billId == null || billId.equals(0L)){
            return false;
        }

        Map<Long, BigDecimal> eleIdEndCostMap = matrixRptInfo.getEleIdEndCostMap();
        Long calOrgId = matrixRptInfo.getCalOrgId();
        BigDecimal currentTotalQty = matrixRptInfo.getTotalEndQty();
        BigDecimal currentTotalCost = matrixRptInfo.getTotalEndCost();
        Long accountId = matrixRptInfo.getAccountId();
        String domainKey = matrixRptInfo.getDomainKey();

        boolean hasEleNotZero = false;
        for (BigDecimal subCost : eleIdEndCostMap.values()) {
            // 存在非零计价元素
            if(BigDecimal.ZERO.compareTo(subCost) != 0){
                hasEleNotZero = true;
                break;
            }
        }

        boolean isAdjEndDiff = false;
        BigDecimal diffRange = this.getDiffRange(calOrgId);

        // Example: with diffrange 0.05, end qty 0 and element end costs 0.01 and -0.04 (total
        // -0.03), |-0.03| ≤ 0.05 and an element is non-zero, so an adjustment is made. If all
        // elements are zero, nothing is done even though the range check would pass.
        boolean isAdj = BigDecimal.ZERO.compareTo(currentTotalQty) == 0 && (hasEleNotZero
                && currentTotalCost.abs().compareTo(diffRange) <= 0);

        String adjDiff = this.getCreateDiffBillType(calOrgId);
        // Only the exact value "no" disables the adjustment; any other value, including null,
        // enables it.
        boolean enableAdjDiff = !"no".equals(adjDiff);
        if (enableAdjDiff && isAdj && billId != null && !billId.equals(0L)) {
            QFilter billIdf = new QFilter("id", "=", billId);
            billIdf.and("entry.costdomainkey", "=", domainKey);
            Long entryId = null;

            DataSet costRecBillDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                    "entry.id as entryid", billIdf.toArray(), null);

            // If the bill has several entries for this domain key, the last entry the query yields
            // is used.
            for (Row row : costRecBillDs) {
                entryId = row.getLong("entryid");
            }
            costRecBillDs.close();

            if (entryId == null) {
                return isAdjEndDiff;
            }

            CostAdjustInfo adjustInfo = CostAdjustInfo.createCostAdjustByRecord(billId, entryId, "B", "N", null);

            for (Map.Entry<Long, BigDecimal> entry : eleIdEndCostMap.entrySet()) {
                Long elementId = entry.getKey();
                BigDecimal totalCost = entry.getValue();
                // Elements missing from the element map are skipped. When not costing by element,
                // only the single fixed key can match.
                CostSubElement subElement = (CostSubElement)this.getElementMap(accountId).get(elementId);

                if(subElement == null){
                    continue;
                }
                adjustInfo.setAdjustCost(subElement, totalCost);
            }

            this.flushCostAdjust(adjustInfo);

            isAdjEndDiff = true;
            matrixRptInfo.addBillDtlByAdj(commonInfo, adjustInfo);
        }

        return isAdjEndDiff;
    }

    private BigDecimal getDiffRange(Long calOrgId) {
        Object diffrangeOj = this.commonInfo.getParamCache().getParamValue(calOrgId, "diffrange");
        // The parameter is converted through its string form. A value that is not numeric, or is
        // null (which becomes "null"), makes the BigDecimal constructor throw
        // NumberFormatException.
        BigDecimal diffrangeqty = new BigDecimal(String.valueOf(diffrangeOj));
        return diffrangeqty;
    }

    private String getCreateDiffBillType(Long calOrgId) {
        ParamCache param = this.commonInfo.getParamCache();
        String creatediffbilltype = (String)param.getParamValue(calOrgId, "creatediffbilltype");
        return creatediffbilltype;
    }

    private void flushCostAdjust(CostAdjustInfo adjustInfo) {
        Set<DynamicObject> adjustDyInfos = new HashSet<>(0);
        Map<Object, List<Long>> periodAdjustInfoMap = new HashMap<>(16);
        // An adjustment with no entries is neither saved nor audited.
        if (adjustInfo.isEmptyEntry()) {
            return;
        }
        adjustDyInfos.add(adjustInfo.getCostAdjustBill());
        Object period = adjustInfo.getCostAdjustBill().get("period");
        periodAdjustInfoMap.putIfAbsent(period, new ArrayList<>());
        List<Long> adjustInfoList = periodAdjustInfoMap.get(period);
        adjustInfoList.add(adjustInfo.getCostAdjustEntryId());
        SaveServiceHelper.save(adjustDyInfos.toArray(new DynamicObject[0]));

        Set<Long> adjustIdSet = new HashSet<>(16);
        for (DynamicObject info : adjustDyInfos) {
            adjustIdSet.add(info.getLong("id"));
        }

        // Reloads the saved bill by id as the cost-adjust subentity so the audit operation runs on
        // persisted data.
        DynamicObject[] auditAdjustDyInfos = BusinessDataServiceHelper.load(adjustIdSet.toArray(), EntityMetadataCache.getDataEntityType("cal_costadjust_subentity"));
        OperateOption option = OperateOption.create();
        option.setVariableValue("ignoreop", "true");
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("ignoreValidation", "true");
        // Runs the audit with ignoreop, ishasright and ignoreValidation all set to "true".
        OperationResult opResult = OperationServiceHelper.executeOperate("audit", "cal_costadjust_subentity", auditAdjustDyInfos, option);
        if (!opResult.isSuccess()) {
            throw new KDBizException(opResult.getAllErrorOrValidateInfo() + "\r\n" + opResult.getMessage());
        } else {
            // Balances are updated per period from the adjustment entry ids; here the map holds
            // one period with one entry id.
            for (List<Long> entryIdList : periodAdjustInfoMap.values()) {
                commonInfo.getBalanceCalculator().updateBalance4CostAdjust(entryIdList.toArray());
            }

        }
    }

    /**
     * Picks the full element map when the account is costed by element, otherwise a one-entry map.
     */
    protected final Map<Long, CostSubElement> getElementMap(Long costAccountId) {
        Map<Long, CostSubElement> elementMap;
        if (commonInfo.getParamCache().isCalByElement(costAccountId)) {
            elementMap = this.commonInfo.getElementMap();
        } else {
            // 不按元素核算时只取固定的单一元素
            elementMap = new HashMap<>(16);
            elementMap.put(773175233367685120L, commonInfo.getElementMap().get(773175233367685120L));
        }

        return elementMap;
    }

    public void setCommonInfo(CommonInfo commonInfo) {
        this.commonInfo = commonInfo;
    }

    public CommonInfo getCommonInfo() {
        return this.commonInfo;
    }

    private BigDecimal getBigDecimalNotNull(BigDecimal srcValue) {
        srcValue = srcValue == null ? BigDecimal.ZERO : srcValue;
        return srcValue;
    }

}
