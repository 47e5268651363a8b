/*
 * Turns one group of cost-collection rows into output rows and cost-adjustment bills. reduce runs
 * three steps in order. dealAdjEle walks the rows once: it emits or deduplicates them, and fills
 * two maps keyed by entry id that record adjustment amounts. dealAdjEntry re-keys those bills by
 * adjustment entry id and fills in summed amounts. flushCostAdjust saves and audits the bills,
 * then updates balances once per period. The two maps are the only state passed between the steps,
 * and they live for a single reduce call.
 */
package kd.fi.calx.algox.matrix.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.calx.algox.CostSubElement;
import kd.fi.calx.algox.accounttype.CostAdjustInfo;
import kd.fi.calx.algox.function.CommonInfo;
import kd.fi.calx.algox.matrix.helper.MatrixDesignCostHelper;

/**
 * 费用归集对象调差匹配
 */
public class DealGroupAdjFunction extends GroupReduceFunction {

    /**
     * Supplies the parameter cache, the sub-element map and the balance calculator used by every
     * step.
     */
    private final CommonInfo commonInfo;
    /**
     * Layout of the input rows; it is also the result layout, because output rows are input rows
     * passed on.
     */
    private final RowMeta rowMeta;

    public DealGroupAdjFunction(CommonInfo commonInfo, RowMeta rowMeta) {
        this.commonInfo = commonInfo;
        this.rowMeta = rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iter, Collector collector) {
        Iterator<RowX> iterator = iter.iterator();
        Map<Long, CostAdjustInfo> recEntIdCostAdjBillMap = new HashMap<>(16); // 以分录only id，放置调差单
        Map<Long, BigDecimal> recEIdTotalAdjCostMap = new HashMap<>(16); // 以分录only id，放置调差单总金额
        // Must run first: it emits the rows and fills both maps, which the later steps only read.
        this.dealAdjEle(collector, iterator, recEntIdCostAdjBillMap, recEIdTotalAdjCostMap);

        Map<Long, CostAdjustInfo> adjustInfoMap = dealAdjEntry(recEntIdCostAdjBillMap, recEIdTotalAdjCostMap);
        // Runs once per group, after every row has been seen, so each bill already holds all
        // amounts for its entry from this group.
        flushCostAdjust(adjustInfoMap);
    }

    /**
     * Rows are split by the "type" field. Types "0" and "1" are deduplicated per entry and
     * sub-element. Any other type is emitted at once. Only type "1" rows can produce an adjustment
     * amount, and for those rows the JSON adjinfo field is also set.
     */
    private void dealAdjEle(Collector collector, Iterator<RowX> iterator,
                            Map<Long, CostAdjustInfo> recEntIdCostAdjBillMap,
                            Map<Long, BigDecimal> recEIdTotalAdjCostMap) {
        Map<String, RowX> groupEntryIdEleRowMap = new HashMap<>(16); // 按原始分录ID，元素分组汇总，每个原始分录一条记录

        while (iterator.hasNext()) {
            RowX row = iterator.next();

            // 归集单据或原始单据
            String grouptype = row.getString(rowMeta.getFieldIndex("type"));
            // The key is the entry id written in decimal, directly followed by the sub-element id;
            // for example, entry 101 with element 7 gives "1017".
            String entryEleStr = "" + row.getLong(rowMeta.getFieldIndex("entryid"))
                    + row.getLong(rowMeta.getFieldIndex("subelementid"));
            if ("0".equals(grouptype) || "1".equals(grouptype)) { // 忽略原始单据重复行，一个原始分录一个元素仅一条
                // A type "0" row is stored only if the key is new, so the first one seen wins. A
                // type "1" row always overwrites, so it also replaces an earlier type "0" row with
                // the same key.
                boolean isGroupSrcNotAdd = !groupEntryIdEleRowMap.containsKey(
                        entryEleStr);
                if (isGroupSrcNotAdd || "1".equals(grouptype)) { // 如果是原始单据则最新一条，可能有正负，依赖排序
                    groupEntryIdEleRowMap.put(entryEleStr, row);
                }
            } else {
                // These rows never reach the adjustment logic below, because that logic requires
                // type "1".
                collector.collect(row);
            }

            // 处理调差单
            Boolean isVoucher = row.getBoolean(rowMeta.getFieldIndex("isvoucher"));
            Boolean isRework = row.getBoolean(rowMeta.getFieldIndex("isrework"));
            // 仅归集单据且有VOUCHER标记或重工单时生成调差单
            if (!isVoucher && !isRework || !"1".equals(grouptype)) {
                continue;
            }
            boolean noAdjGroupDiff = getIsNoAdjGroupDiff(row);
            if (noAdjGroupDiff) {
                continue;
            }

            // Accounts not costed by element compare against orimaterialcost instead of oricost.
            BigDecimal oriCost = row.getBigDecimal(rowMeta.getFieldIndex("oricost"));
            Long costAcctId = row.getLong(rowMeta.getFieldIndex("costaccount"));
            boolean isCalByElement = commonInfo.getParamCache().isCalByElement(costAcctId);
            if (!isCalByElement) {
                oriCost = row.getBigDecimal(rowMeta.getFieldIndex("orimaterialcost"));
            }
            BigDecimal cost = row.getBigDecimal(rowMeta.getFieldIndex("cost"));
            // For example, cost 120 against an original cost of 100 gives 20. A zero difference
            // creates no bill and leaves adjinfo unset.
            BigDecimal adjustCost = cost.subtract(oriCost);
            if (adjustCost.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }

            Long costAccountId = row.getLong(rowMeta.getFieldIndex("costaccount"));
            boolean isCalByEle = commonInfo.getParamCache().isCalByElement(costAccountId);
            Long headId = row.getLong(rowMeta.getFieldIndex("id"));
            Long entryId = row.getLong(rowMeta.getFieldIndex("entryid"));
            String callbilltype = row.getString(rowMeta.getFieldIndex("calbilltype"));
            // "IN" maps to "A"; every other value, including null, maps to "B".
            callbilltype = "IN".equals(callbilltype) ? "A" : "B";
            // There is one CostAdjustInfo per entry id. It is created by the first qualifying row,
            // and later rows of the same entry add their amounts to it.
            CostAdjustInfo adjustInfo = recEntIdCostAdjBillMap.get(entryId);
            if (adjustInfo == null) {
                adjustInfo = CostAdjustInfo.createCostAdjustByRecord(headId, entryId, callbilltype, "F", null);
                recEntIdCostAdjBillMap.put(entryId, adjustInfo);
            }
            // For element-costed accounts, each sub-element's amount goes straight onto the bill.
            // For other accounts, the amounts are summed per entry (for example, 20 and -5 give
            // 15) and written later by dealAdjEntry.
            if (isCalByEle) {
                CostSubElement subElement = (CostSubElement)commonInfo.getElementMap().get(row.getLong(rowMeta.getFieldIndex(
                        "subelementid")));
                adjustInfo.setAdjustCost(subElement, adjustCost);
            } else {
                BigDecimal totalAdjCost = recEIdTotalAdjCostMap.get(entryId);
                totalAdjCost = totalAdjCost == null ? adjustCost : totalAdjCost.add(adjustCost);
                recEIdTotalAdjCostMap.put(entryId, totalAdjCost);
            }

            if (adjustInfo != null) {
                // 将产生的调差单号：金额：业务日期：审核日期信息回写到源单
                DynamicObject dyn = adjustInfo.getCostAdjustBill();
                String billNo = dyn.getString("billno");
                Date bizDate = adjustInfo.getBizDate();
                Date auditDate = adjustInfo.getAuditDate();

                // Five values in fixed order: bill number, this row's difference, business date
                // and audit date as epoch milliseconds, and the adjustment entry id. The row is
                // already stored in groupEntryIdEleRowMap, so the value leaves with it in the
                // final loop, unless a later type "1" row with the same key replaces it.
                List<Object> adjInfos = new ArrayList<>(5);
                adjInfos.add(billNo);
                adjInfos.add(adjustCost);
                adjInfos.add(bizDate.getTime());
                adjInfos.add(auditDate.getTime());
                adjInfos.add(adjustInfo.getCostAdjustEntryId());
                String adjInfoStr = SerializationUtils.toJsonString(adjInfos);
                row.set(rowMeta.getFieldIndex("adjinfo"), adjInfoStr);
            }
        }

        //  原始单据增加进入下一下环节
        for (RowX rowX : groupEntryIdEleRowMap.values()) {
            // Emits the deduplicated rows. Type "0" rows flagged isfixed are dropped, and a null
            // flag counts as false; type "1" rows are always emitted. The emission order follows
            // HashMap iteration.
            String groupType = rowX.getString(rowMeta.getFieldIndex("type"));
            Boolean isfixed = rowX.getBoolean(rowMeta.getFieldIndex("isfixed"));
            isfixed = isfixed == null ? Boolean.FALSE : isfixed;
            boolean isFixedSrcBill = "0".equals(groupType) && isfixed;
            if (isFixedSrcBill) {
                continue; // 不需要处理
            }
            collector.collect(rowX);
        }
    }

    /**
     * Returns the same bills re-keyed by adjustment entry id. For accounts not costed by element,
     * it places the per-entry sum from recEIdTotalAdjCostMap on the single sub-element looked up
     * by the fixed id below.
     */
    private Map<Long, CostAdjustInfo> dealAdjEntry(Map<Long, CostAdjustInfo> recEntIdCostAdjBillMap,
            Map<Long, BigDecimal> recEIdTotalAdjCostMap) {
        Map<Long, CostAdjustInfo> adjustInfoMap = new HashMap<>(16);
        for (Map.Entry<Long, CostAdjustInfo> recEntIdAdjBill : recEntIdCostAdjBillMap.entrySet()) {
            Long recEId = recEntIdAdjBill.getKey();
            CostAdjustInfo adjustInfo = recEntIdAdjBill.getValue();
            Object costAccount = adjustInfo.getCostAdjustBill().get("costaccount");
            // The bill's costaccount may hold either a DynamicObject or a raw id; the primary key
            // is used in both cases.
            if (costAccount instanceof DynamicObject) {
                costAccount = ((DynamicObject)costAccount).getPkValue();
            }
            if (!commonInfo.getParamCache().isCalByElement((Long)costAccount)) {
                // 财务分摊的非按元素核算的调差单按一个元素
                BigDecimal totalAdjCost = recEIdTotalAdjCostMap.get(recEId);
                adjustInfo.setAdjustCost(
                        (CostSubElement)commonInfo.getElementMap().get(773175233367685120L),
                        totalAdjCost);
            }
            // Keying by adjustment entry id lets flushCostAdjust collect entry ids per period.
            adjustInfoMap.put(adjustInfo.getCostAdjustEntryId(), adjustInfo);
        }
        return adjustInfoMap;
    }

    /**
     * 获取结果记录 元数据信息
     * 
     * @return 结果RowMeta
     */
    @Override
    public RowMeta getResultRowMeta() {
        // Output rows keep the input layout unchanged.
        return this.rowMeta;
    }

    /**
     * 执行调差单计算并且更新余额表
     * 
     * @param adjustInfoMap 调差单信息
     */
    private void flushCostAdjust(Map<Long, CostAdjustInfo> adjustInfoMap) {
        // 1. 保存调差单
        DynamicObject[] adjustDyInfos = new DynamicObject[adjustInfoMap.size()];
        // This index fills adjustDyInfos in the iteration order of adjustInfoMap.values().
        int i = 0;
        Map<Object, List<Long>> periodAdjustInfoMap = new HashMap<>(16);
        for (CostAdjustInfo adjustInfo : adjustInfoMap.values()) {
            adjustDyInfos[i] = adjustInfo.getCostAdjustBill();
            ++i;
            // The period value is used as a map key exactly as stored on the bill.
            Object period = adjustInfo.getCostAdjustBill().get("period");
            periodAdjustInfoMap.putIfAbsent(period, new ArrayList<>());
            List<Long> adjustInfoList = periodAdjustInfoMap.get(period);
            adjustInfoList.add(adjustInfo.getCostAdjustEntryId());
        }
        // Saving must happen before the audit, because the audit reloads the bills by the ids they
        // have after the save.
        SaveServiceHelper.save(adjustDyInfos);

        // 2. 审核调差单
        Set<Long> adjustIdSet = new HashSet<>(16);
        for (DynamicObject info : adjustDyInfos) {
            adjustIdSet.add(info.getLong("id"));
        }
        // The ids go through a set, so each bill is loaded once and passed to the audit operation.
        DynamicObject[] auditAdjustDyInfos = BusinessDataServiceHelper.load(adjustIdSet.toArray(),
                EntityMetadataCache.getDataEntityType("cal_costadjust_subentity"));
        OperateOption option = OperateOption.create();
        option.setVariableValue("ignoreop", "true");
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("ignoreValidation", "true");
        // Option variables are set by name before the audit operation runs.
        OperationResult opResult = OperationServiceHelper.executeOperate("audit",
                "cal_costadjust_subentity", auditAdjustDyInfos, option);
        // A failed audit throws a KDBizException carrying all error and validation info plus the
        // message, joined by CRLF; the balance update below is then never reached.
        if (!opResult.isSuccess()) {
            throw new KDBizException(opResult.getAllErrorOrValidateInfo() + "\r\n" + opResult.getMessage());
        }

        // 3. 按期间更新余额记录
        for (List<Long> entryIdList : periodAdjustInfoMap.values()) {
            // The balance is updated once per period, with the adjustment entry ids recorded for
            // that period.
            commonInfo.getBalanceCalculator().updateBalance4CostAdjust(entryIdList.toArray());
        }
    }

    /**
     * Returns true when any of three checks holds, and no check resets a true result. The first
     * check is a non-element account with the issubbillinvoiceverify flag and a business entity in
     * the purchase set. The second is an element account with that flag and either a purchase
     * entity with element type "001" or an outsourced-in entity with "005". The third is
     * MatrixDesignCostHelper.isNotCalEntryId.
     */
    private boolean getIsNoAdjGroupDiff(RowX row) {
        boolean noAdjGroupDiff = false;
        Long costAcctId = row.getLong(rowMeta.getFieldIndex("costaccount"));
        boolean isCalByElement = commonInfo.getParamCache().isCalByElement(costAcctId);
        Boolean isApWf = row.getBoolean(rowMeta.getFieldIndex("issubbillinvoiceverify"));
        String bizEntity = row.getString(rowMeta.getFieldIndex("bizentityobject"));
        Set<Object> purSet = (Set<Object>)commonInfo.getParamCache().getParamValue("purBizEntityObjectSet");
        boolean isPurInEntity = purSet.contains(bizEntity);
        if (!isCalByElement && isApWf && isPurInEntity) {
            noAdjGroupDiff = true;
        }

        // 按元素核算时，采购入库元素类型001或委外入库元素类型005的不生成调差
        Set<Object> omInSet = (Set<Object>)commonInfo.getParamCache().getParamValue("ominBizEntityObjectSet");
        boolean isPurIn = purSet.contains(bizEntity);
        boolean isOmIn = omInSet.contains(bizEntity);
        String elementType = row.getString(rowMeta.getFieldIndex("elementtype"));
        boolean isPurFixed = isPurIn && "001".equals(elementType);
        boolean isOmInFixed = isOmIn && "005".equals(elementType); // ELEMENT_CLASS_005
        boolean isPurOrOmInFixed = isPurFixed || isOmInFixed;
        if (isCalByElement && isApWf && isPurOrOmInFixed) {
            noAdjGroupDiff = true;
        }
        // 如需要判断采购和其他入库单换了路线，但是换路线物料不调整的情况
        boolean notCalEntryId = new MatrixDesignCostHelper().isNotCalEntryId(this.rowMeta, row,
                this.commonInfo);
        if (notCalEntryId) {
            noAdjGroupDiff = true;
        }
        return noAdjGroupDiff;
    }

}
