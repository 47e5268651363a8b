/*
 * Row classifiers and adjustments for the matrix cost calculation; most public methods first read
 * the MATRIX_WRITE_DTLRPT parameter through isWriteDtlRpt and return a neutral result (false,
 * null, an empty map or string, or no change) when it is off. Rows are classified by queuetype
 * ("1" out queue, "0" in queue), by isNotGroup, and by the designatedcost, invzerocost, isvoucher
 * and rowtype flags. getNeedZeroPriceTotalInt folds three in-queue conditions into a
 * ZeroGetPriceConst flag, and getPrice reads that flag for each domain. Price results stored as
 * JSON in priceinfostr are read back by isSaveBillCost and getPriceSrcType through
 * isGetPriceSuccess. The class holds no state.
 */
package kd.fi.calx.algox.matrix.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.calx.algox.CalOutDataRangeHolder;
import kd.fi.calx.algox.CostPriceResultInfo;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.constant.CostPriceSourceTypeEnum;
import kd.fi.calx.algox.function.CommonInfo;
import kd.fi.calx.algox.matrix.RptErrorTypeEnum;
import kd.fi.calx.algox.matrix.function.ZeroGetPriceConst;
import kd.fi.calx.algox.matrix.log.MatrixRemarkUtil;
import kd.fi.calx.algox.util.DateUtils;

public class MatrixDesignCostHelper {

    public static final String SAVE_PS = "saveps";


    /**
     * 指定成本出库加权平均或凭证加权平均时，将不分组的出库队列行转为入库队列（数量、金额取负）
     * @param row
     * @param newRow
     * @param srcRowMeta
     * @param tgtRowMeta
     * @param commonInfo
     */
    public void dealDesignatedCostNotGroup(RowX row, Object[] newRow, RowMeta srcRowMeta, RowMeta tgtRowMeta, CommonInfo commonInfo) {
        // When detail reporting is off, row and newRow are left exactly as read.
        Boolean writeDtlRpt = isWriteDtlRpt(commonInfo);
        if (!writeDtlRpt) {
            return;
        }
        int queueTypeIndex = srcRowMeta.getFieldIndex("queuetype");
        int calRemarkIndex = tgtRowMeta.getFieldIndex("calremark", false);

        // 是否是设计【指定成本出库加权平均【成本：出库单】】勾选=true
        boolean outAsInQueue = getDesignAsInQueueNotGroup(row, srcRowMeta, commonInfo);

        //是否是凭证加权平均【出库单视同入库队列】=true
        boolean vouOutAsInQueue = getVouOutAsInQueueNotGroup(row, srcRowMeta, commonInfo);
        // Both flags are computed before any change because the conversion below rewrites
        // queuetype to "0", after which either check would see an in-queue row and return false.
        // Example: an out row with baseqty 5 and cost 100 becomes baseqty -5, cost -100, queuetype
        // "0".
        if(outAsInQueue || vouOutAsInQueue){
            //数量，金额取负数，出库队列转入库队列
            Set<String> set = new HashSet<>(Arrays.asList("baseqty", "cost"));
            // newRow is written with source indexes, so it must share srcRowMeta's layout for
            // baseqty, cost and queuetype; a field absent from the source is skipped, and
            // queuetype changes only when at least one of the two fields exists.
            for(String token : set){
                int fieldIndex = srcRowMeta.getFieldIndex(token, false);
                if (fieldIndex < 0) {
                    continue;
                }

                BigDecimal qtyOrCost = row.getBigDecimal(fieldIndex).multiply(new BigDecimal(-1));
                row.set(fieldIndex, qtyOrCost);
                newRow[fieldIndex] = qtyOrCost;

                row.set(queueTypeIndex,"0");
                newRow[queueTypeIndex] = "0";
            }

            if (outAsInQueue) {
                newRow[calRemarkIndex] = MatrixRemarkUtil.getDesignAsInQueue();
            }

            // Checked after the design remark, so when both conditions hold the voucher remark is
            // the one kept.
            if (vouOutAsInQueue) {
                newRow[calRemarkIndex] = MatrixRemarkUtil.getVouOutAsInQueue();
            }
        }

    }

    /**
     * 不分组情况下，出库行是否按指定成本处理（出库视同入库队列、出库视同固定成本、凭证加权平均出库视同入库队列、零成本固定出库）
     * @return
     */
    public boolean isDesignFixedCostNotGroup(RowX row, RowMeta srcRowMeta, CommonInfo commonInfo) {
        // True for any of four not-grouped out-row treatments; the zero-cost case needs
        // invzerocost true while the two designated-cost cases need it false, so a row matches the
        // zero case or those two, never both.
        Boolean writeDtlRpt = isWriteDtlRpt(commonInfo);
        if (!writeDtlRpt) {
            return false;
        }

        // 出库视同入库队列
        boolean outAsInQueue = getDesignAsInQueueNotGroup(row, srcRowMeta, commonInfo);

        //出库视同固定成本
        boolean designAsFixedOut = getDesignAsFixedOutNotGroup(row, srcRowMeta, commonInfo);

        //凭证加权平均出库与入库合并到入库队列计算：
        boolean vouOutAsInQueue = getVouOutAsInQueueNotGroup(row, srcRowMeta, commonInfo);

        // 零成本出库视同固定成本
        boolean s = getZeroFixedOutNotGroup(row, srcRowMeta, commonInfo);

        return outAsInQueue || designAsFixedOut || vouOutAsInQueue || s;
    }

    public boolean isNotCalEntryId(RowMeta rowMeta, RowX row, CommonInfo commonInfo) {
        Boolean writeDtlRpt = isWriteDtlRpt(commonInfo);
        if (!writeDtlRpt) {
            return false;
        }
        // True only for a row whose notcalentryid field exists and is non-zero; a missing field,
        // null or 0 all count as a calculated entry and give false. Example: 0 gives false, 123
        // gives true.
        Long notCalEntryId = null;
        int notCalEntryIdIndex = rowMeta.getFieldIndex("notcalentryid", false);
        if (notCalEntryIdIndex > -1) {
            notCalEntryId = row.getLong(notCalEntryIdIndex);
        }
        boolean isCalEntry = notCalEntryId == null || notCalEntryId.equals(0L);
        if (!isCalEntry) {
            return true;
        }

        return false;
    }

    /**
     * 出库队列不分组、指定成本、非零成本并且设计【指定成本出库加权平均【成本：出库单】】勾选=true
     * @param row
     * @param srcRowMeta
     * @param commonInfo
     * @return
     */
    private boolean getDesignAsInQueueNotGroup(RowX row, RowMeta srcRowMeta, CommonInfo commonInfo) {
        // Not gated here; both callers check isWriteDtlRpt first. designatedcost and invzerocost
        // are unboxed, so both must be non-null, and all five conditions must hold, including the
        // design weighted-average switch being on.
        boolean designOutWeightedAvg = commonInfo.isDesigoutweightedavgat();
        Boolean designatedCost = row.getBoolean(srcRowMeta.getFieldIndex("designatedcost"));
        boolean isNotGroup = isNotGroup(row, srcRowMeta);
        Boolean invZeroCost = row.getBoolean(srcRowMeta.getFieldIndex("invzerocost"));
        int queueTypeIndex = srcRowMeta.getFieldIndex("queuetype");
        String queueType = row.getString(queueTypeIndex);
        boolean isOutQueue = "1".equals(queueType);
        boolean outAsInQueue = designOutWeightedAvg && designatedCost && isNotGroup && !invZeroCost && isOutQueue;
        return outAsInQueue;
    }

    public QFilter getCalEndDateFilter(CommonInfo commonInfo) {
        Boolean writeDtlRpt = isWriteDtlRpt(commonInfo);
        if (!writeDtlRpt) {
            return null;
        }
        // A QFilter is built only when the option is on and a date is set; otherwise, as when
        // detail reporting is off, null is returned.
        if (commonInfo.isCostatenddateenable() && commonInfo.getCostatenddate() != null) {
            Date endDateStartTime = DateUtils.getDayStartTime(commonInfo.getCostatenddate());
            // Moving to the start of the following day lets the strict "<" keep every bookdate
            // that falls anywhere on the end date itself while excluding the next day.
            endDateStartTime = DateUtils.addDateTime(endDateStartTime, Calendar.DATE, 1);
            QFilter calEndDateFilter = new QFilter("bookdate", "<", endDateStartTime);

            return calEndDateFilter;
        }
        return null;
    }

    /**
     * 截止成本计算日期：启用后，所有计算区间按截止日期作为期末
     * @param holder
     * @param commonInfo
     */
    public void setCalEndDate(CalOutDataRangeHolder holder, CommonInfo commonInfo) {
        Boolean writeDtlRpt = isWriteDtlRpt(commonInfo);
        if (!writeDtlRpt) {
            return;
        }
        // Only with the option on and a date set: every range in the holder takes that date as its
        // end, and needCalculatedLater is switched off.
        if (commonInfo.isCostatenddateenable() && commonInfo.getCostatenddate() != null) {
            holder.setNeedCalculatedLater(false);
            for(CalOutDataRangeHolder.CalOutRange range : holder.getCalOutRangeList()) {
                range.setEndDate(commonInfo.getCostatenddate());
            }
        }
        return;
    }

    public boolean getZeroFixedOutNotGroup(RowX row, RowMeta srcRowMeta, CommonInfo commonInfo) {
        Boolean writeDtlRpt = isWriteDtlRpt(commonInfo);
        if (!writeDtlRpt) {
            return false;
        }
        // Unlike the designated-cost checks, this ignores designatedcost and the commonInfo
        // switches: any not-grouped out row with invzerocost true qualifies.
        boolean isNotGroup = isNotGroup(row, srcRowMeta);
        Boolean invZeroCost = row.getBoolean(srcRowMeta.getFieldIndex("invzerocost"));
        int queueTypeIndex = srcRowMeta.getFieldIndex("queuetype");
        String queueType = row.getString(queueTypeIndex);
        boolean isOutQueue = "1".equals(queueType);
        return isNotGroup && invZeroCost && isOutQueue;
    }

    /**
     * 设计【指定成本出库加权平均【成本：出库单】】与覆盖指定成本出库成本均未勾选时，不分组、指定成本、非零成本的出库队列
     * @param row
     * @param srcRowMeta
     * @param commonInfo
     * @return
     */
    public boolean getDesignAsFixedOutNotGroup(RowX row, RowMeta srcRowMeta, CommonInfo commonInfo) {
        Boolean writeDtlRpt = isWriteDtlRpt(commonInfo);
        if (!writeDtlRpt) {
            return false;
        }
        // The fixed-out treatment applies only when both the weighted-average and cover switches
        // are off, so for the same row it excludes getDesignAsInQueueNotGroup, which needs the
        // weighted-average switch on.
        boolean designOutWeightedAvg = commonInfo.isDesigoutweightedavgat();
        boolean coverDesignOutCost = commonInfo.isCoverdesigoutcost();
        Boolean designatedCost = row.getBoolean(srcRowMeta.getFieldIndex("designatedcost"));
        boolean isNotGroup = isNotGroup(row, srcRowMeta);
        Boolean invZeroCost = row.getBoolean(srcRowMeta.getFieldIndex("invzerocost"));
        int queueTypeIndex = srcRowMeta.getFieldIndex("queuetype");
        String queueType = row.getString(queueTypeIndex);
        boolean isOutQueue = "1".equals(queueType);
        boolean isOutFix = !designOutWeightedAvg && !coverDesignOutCost && designatedCost && isNotGroup && !invZeroCost && isOutQueue;

        return isOutFix;
    }

    /**
     *凭证加权平均出库与入库合并到入库队列计算：不分组、凭证单据、出库队列、凭证加权平均出库与入库合并到入库队列计算=true
     * @param row
     * @param srcRowMeta
     * @param commonInfo
     * @return
     */
    private boolean getVouOutAsInQueueNotGroup(RowX row, RowMeta srcRowMeta, CommonInfo commonInfo) {
        // Has no detail-report gate of its own; both callers return early when isWriteDtlRpt is
        // false. isvoucher is unboxed and must be non-null.
        int queueTypeIndex = srcRowMeta.getFieldIndex("queuetype");
        String queueType = row.getString(queueTypeIndex);
        boolean isOutQueue = "1".equals(queueType);
        boolean vouAvgCal = commonInfo.isVoucherdutweightedavgat();
        boolean isNotGroup = isNotGroup(row, srcRowMeta);
        Boolean isVoucher = row.getBoolean(srcRowMeta.getFieldIndex("isvoucher"));
        boolean vouOutAsInQueue = vouAvgCal && isVoucher && isOutQueue && isNotGroup;

        return vouOutAsInQueue;
    }

    /**
     * 单据来源分组、出库队列并且零成本
     * @param row
     * @param srcRowMeta
     * @param commonInfo
     * @return
     */
    public boolean getZeroOutSrcGroup(RowX row, RowMeta srcRowMeta, CommonInfo commonInfo) {
        Boolean writeDtlRpt = isWriteDtlRpt(commonInfo);
        if (!writeDtlRpt) {
            return false;
        }
        // A source without a grouptype field gives false; grouptype "0" is the source-bill
        // grouping, and only zero-cost out rows in it qualify.
        int groupTypeIndex = srcRowMeta.getFieldIndex("grouptype", false);
        if (groupTypeIndex < 0) {
            return false;
        }
        String groupType = row.getString(groupTypeIndex);
        boolean isGroupSrcBill = "0".equals(groupType);
        int queueTypeIndex = srcRowMeta.getFieldIndex("queuetype");
        String queueType = row.getString(queueTypeIndex);
        Boolean invZeroCost = row.getBoolean(srcRowMeta.getFieldIndex("invzerocost"));
        boolean isOutQueue = "1".equals(queueType);
        boolean zeroOutSrcGroup = isGroupSrcBill && isOutQueue && invZeroCost;
        return zeroOutSrcGroup;
    }

    // 按核算维度取价：总价为零或为负数时，从最大行的成本记录分录获取单价
    public Map<String, CostPriceResultInfo> getPrice(Map<String, Long> domainIdMaxRowBillIdMap,
                                                     Map<String, Long> domainIdMaxRowEntryIdMap,
                                                     Map<String, BigDecimal> domainIdTotalPriceMap,
                                                     CommonInfo commonInfo,
                                                     Map<String, Integer> domainIdNeedZeroPriceFlagMap,
                                                     Map<String, BigDecimal> domainIdBeginQtyMap,
                                                     Map<String, BigDecimal> domainIdBeginCostMap){
        // Domains come from domainIdTotalPriceMap; a domain lacking either the max-row bill id or
        // entry id is skipped, and a domain whose lookups are not triggered gets no entry in the
        // result.
        Map<String, CostPriceResultInfo> domainIdPriceResultMap = new HashMap<>(16);
        Boolean writeDtlRpt = isWriteDtlRpt(commonInfo);
        if (!writeDtlRpt) {
            return domainIdPriceResultMap;
        }
        for (Map.Entry<String, BigDecimal> entry : domainIdTotalPriceMap.entrySet()) {
            String domainId = entry.getKey();
            BigDecimal totalPrice = entry.getValue();

            Long costRecId = domainIdMaxRowBillIdMap.get(domainId);
            Long costRecEntryId = domainIdMaxRowEntryIdMap.get(domainId);
            if (costRecId == null || costRecEntryId == null) {
                continue;
            }
            boolean isTotalPriceZero = BigDecimal.ZERO.compareTo(totalPrice) == 0;
            Integer needZeroPriceFlag = domainIdNeedZeroPriceFlagMap.get(domainId);
            boolean needZeroPrice = isTotalPriceZero && commonInfo.enableZeroPrice();
            BigDecimal beginQty = domainIdBeginQtyMap.get(domainId);
            beginQty = beginQty == null ? BigDecimal.ZERO : beginQty;
            BigDecimal beginCost = domainIdBeginCostMap.get(domainId);
            beginCost = beginCost == null ? BigDecimal.ZERO : beginCost;
            // 期初金额不为零，或存在非组内入库金额不为零，或无非组内入库且无期初
            boolean needZeroPriceFromBegin = beginCost.compareTo(BigDecimal.ZERO) != 0;
            // needZeroPriceFlag is unboxed in these comparisons, so each domain reaching here must
            // have a flag in domainIdNeedZeroPriceFlagMap; a missing begin quantity or cost counts
            // as zero.
            boolean hasNoGroupInAmtNotZero = (needZeroPriceFlag == ZeroGetPriceConst.HAS_NOT_GROUP_IN_AMT_NOT_ZERO);
            boolean hasNoInCostRecBillAndNoBegin = ((needZeroPriceFlag == ZeroGetPriceConst.NO_HAS_NOT_GROUP_IN) && BigDecimal.ZERO.compareTo(beginQty) == 0 && BigDecimal.ZERO.compareTo(beginCost) == 0);

            //1. 总价为零，按取价类型E取价
            if (needZeroPrice && (needZeroPriceFromBegin || hasNoGroupInAmtNotZero || hasNoInCostRecBillAndNoBegin)) {
                CostPriceResultInfo priceResult = commonInfo.getPriceHelper().getPriceFromEntryId("cal_costrecord_subentity",
                        costRecId,
                        costRecEntryId,
                        "E");
                domainIdPriceResultMap.put(domainId, priceResult);
            }

            //2. 总价为负数，按取价类型L取价
            boolean isTotalPriceLessZero = totalPrice.compareTo(BigDecimal.ZERO) < 0;
            boolean needNegPrice = isTotalPriceLessZero && commonInfo.enableAvgNegPrice();
            if (needNegPrice) {
                CostPriceResultInfo priceResult = commonInfo.getPriceHelper().getPriceFromEntryId("cal_costrecord_subentity",
                        costRecId,
                        costRecEntryId,
                        "L");
                domainIdPriceResultMap.put(domainId, priceResult);
            }
        }

        return domainIdPriceResultMap;
    }

    /**
     * 非目标单据、存在平均单价为负的错误且未成功取价时，保存单据成本
     * @param row - row
     * @param rowMeta - rowMeta
     */
    public boolean isSaveBillCost(RowX row, RowMeta rowMeta) {
        // Not gated by the detail-report parameter. The type column "1" marks the target bill,
        // which never saves bill cost.
        String groupType = row.getString(rowMeta.getFieldIndex("type"));
        boolean isTgtBill = "1".equals(groupType);
        if (isTgtBill) {
            return false;
        }
        String rptErrorType = row.getString(rowMeta.getFieldIndex("rpterrortype"));

        boolean avgNegPrice = RptErrorTypeEnum.AVG_NEG_PRICE.getValue().equals(rptErrorType);
        String priceInfoStr = row.getString(rowMeta.getFieldIndex("priceinfostr"));
        // An empty or absent priceinfostr counts as a failed lookup, so an AVG_NEG_PRICE row
        // without stored price info always saves bill cost.
        boolean isGetPriceSuccess = false;
        if (StringUtils.isNotEmpty(priceInfoStr)) {
            CostPriceResultInfo priceInfo = SerializationUtils.fromJsonString(priceInfoStr, CostPriceResultInfo.class);
            isGetPriceSuccess = isGetPriceSuccess(priceInfo);
        }
        boolean saveBillCost = avgNegPrice && !isGetPriceSuccess;

        return saveBillCost;
    }

    /**
     * 取价成功且单位成本合计不为负数时返回true
     * @param priceInfo - priceInfo
     * @return boolean
     */
    public boolean isGetPriceSuccess(CostPriceResultInfo priceInfo) {
        // isSuccess is overridden to false when the sub-element unit costs sum below zero; null
        // unit costs count as zero and zero ones are skipped. The map is iterated directly, so it
        // must not be null. Example: unit costs 10 and -15 sum to -5, so a successful lookup is
        // reported as failed; 10 and -5 sum to 5 and keep the success flag.
        if (priceInfo == null) {
            return false;
        }

        boolean isGetPriceSuccess = priceInfo.isSuccess();


        BigDecimal priceTotalUnitActualCost = BigDecimal.ZERO;
        Map<Long, BigDecimal> costSubElementUnitcostMap = priceInfo.getCostSubElementUnitcostMap();
        for (Map.Entry<Long, BigDecimal> entry : costSubElementUnitcostMap.entrySet()) {
            BigDecimal unitCost = entry.getValue();
            if (unitCost == null) {
                unitCost = BigDecimal.ZERO;
            }
            if (unitCost.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            priceTotalUnitActualCost = priceTotalUnitActualCost.add(unitCost);
        }

        boolean isNegPrice = priceTotalUnitActualCost.compareTo(BigDecimal.ZERO) < 0;
        if (isNegPrice) {
            isGetPriceSuccess = false;
        }

        return isGetPriceSuccess;
    }

    /**
     * 是否非组内
     * @param row
     * @param srcRowMeta
     * @return
     */
    private boolean isNotGroup(RowX row, RowMeta srcRowMeta) {
        // The groupcostrecordentryid column is preferred when present, where null or 0 means not
        // grouped; otherwise the groupid column must exist, and an empty value means not grouped.
        boolean isNotGroup = true;
        int groupEntryIdIndex = srcRowMeta.getFieldIndex("groupcostrecordentryid", false);
        if (groupEntryIdIndex > -1) {
            Long gBillId = row.getLong(groupEntryIdIndex);
            isNotGroup = gBillId == null || gBillId.equals(0L);
        } else {
            int groupIdIndex = srcRowMeta.getFieldIndex("groupid");
            String gBillId = row.getString(groupIdIndex);
            isNotGroup = StringUtils.isEmpty(gBillId);
        }
        return isNotGroup;
    }

    /**
     * The cached parameter is cast to Boolean and unboxed by every gated caller, so it must
     * resolve to a non-null Boolean.
     */
    public Boolean isWriteDtlRpt(CommonInfo commonInfo) {
        return (Boolean) commonInfo.getParamCache().getParamValue(CalDbParamConstant.MATRIX_WRITE_DTLRPT);
    }

    /**
     * 成本记录行、非组内、队列类型为入库并且成本金额不等于零
     * @param row
     * @param srcRowMeta
     * @param commonInfo
     * @return
     */
    public boolean hasNoGroupInQtyNotZeroAmtNotZero(RowX row, RowMeta srcRowMeta, CommonInfo commonInfo) {
        Boolean writeDtlRpt = isWriteDtlRpt(commonInfo);
        if (!writeDtlRpt) {
            return false;
        }
        // Requires rowtype "1" (cost record), a not-grouped row, queuetype "0" (in queue) and a
        // non-zero cost, which must be non-null for the comparison.
        String rowType = row.getString(srcRowMeta.getFieldIndex("rowtype"));
        boolean isCostRec = "1".equals(rowType);
        if (!isCostRec) {
            return false;
        }
        boolean notGroup = isNotGroup(row, srcRowMeta);
        int queueTypeIndex = srcRowMeta.getFieldIndex("queuetype");
        String queueType = row.getString(queueTypeIndex);
        boolean isInQueue = "0".equals(queueType);
        BigDecimal cost = row.getBigDecimal(srcRowMeta.getFieldIndex("cost"));
        boolean isAmtNotZero = BigDecimal.ZERO.compareTo(cost) != 0;

        boolean result = notGroup && isInQueue && isAmtNotZero;

        return result;
    }

    /**
     * 成本记录行、组内有单并且队列类型为入库
     * @param row
     * @param srcRowMeta
     * @param commonInfo
     * @return
     */
    public boolean hasGroupInBill(RowX row, RowMeta srcRowMeta, CommonInfo commonInfo) {
        Boolean writeDtlRpt = isWriteDtlRpt(commonInfo);
        if (!writeDtlRpt) {
            return false;
        }
        String rowType = row.getString(srcRowMeta.getFieldIndex("rowtype"));
        boolean isCostRec = "1".equals(rowType);
        if (!isCostRec) {
            return false;
        }
        // The in-group counterpart of hasNoGroupInBill: a cost-record, in-queue row that does
        // belong to a group.
        boolean notGroup = isNotGroup(row, srcRowMeta);
        int queueTypeIndex = srcRowMeta.getFieldIndex("queuetype");
        String queueType = row.getString(queueTypeIndex);
        boolean isInQueue = "0".equals(queueType);
        boolean result = !notGroup && isInQueue;

        return result;
    }

    /**
     * 成本记录行、非组内并且队列类型为入库
     * @param row
     * @param srcRowMeta
     * @param commonInfo
     * @return
     */
    public boolean hasNoGroupInBill(RowX row, RowMeta srcRowMeta, CommonInfo commonInfo) {
        Boolean writeDtlRpt = isWriteDtlRpt(commonInfo);
        if (!writeDtlRpt) {
            return false;
        }
        // isNotGroup runs before the rowtype check but only reads the row, so the order does not
        // change the result.
        boolean notGroup = isNotGroup(row, srcRowMeta);
        String rowType = row.getString(srcRowMeta.getFieldIndex("rowtype"));
        boolean isCostRec = "1".equals(rowType);
        if (!isCostRec) {
            return false;
        }
        int queueTypeIndex = srcRowMeta.getFieldIndex("queuetype");
        String queueType = row.getString(queueTypeIndex);
        boolean isInQueue = "0".equals(queueType);
        boolean result = notGroup && isInQueue;

        return result;
    }

    /**
     * 单价参考来源：取价成功时为成本规格取价，否则为空
     * @param sumRow
     * @param rowMeta
     * @param commonInfo
     * @return
     */
    public String getPriceSrcType(RowX sumRow, RowMeta rowMeta, CommonInfo commonInfo){
        // An empty string is returned when detail reporting is off, when priceinfostr is empty, or
        // when isGetPriceSuccess rejects the stored result.
        String priceSrcType = "";

        Boolean writeDtlRpt = isWriteDtlRpt(commonInfo);
        if (!writeDtlRpt) {
            return priceSrcType;
        }

        String priceInfoStr = sumRow.getString(rowMeta.getFieldIndex("priceinfostr"));
        if (StringUtils.isNotEmpty(priceInfoStr)) {
            CostPriceResultInfo priceInfo = SerializationUtils.fromJsonString(priceInfoStr, CostPriceResultInfo.class);
            boolean isGetPriceSuccess = isGetPriceSuccess(priceInfo);
            if (isGetPriceSuccess) {
                priceSrcType = CostPriceSourceTypeEnum.GET_COST_SPECIFICATION.getValue();
            }
        }
        return priceSrcType;
    }

    /**
     * 汇总零价取价标识，取值见ZeroGetPriceConst
     * @param hasNoGroupInAmtNotZero
     * @param hasGroupInBillTotal
     * @param hasNoGroupInTotal
     * @return
     */
    public int getNeedZeroPriceTotalInt(boolean hasNoGroupInAmtNotZero, boolean hasGroupInBillTotal, boolean hasNoGroupInTotal) {
        // Later checks override earlier ones: any in-group in-queue bill forces
        // NOT_NEED_GET_PRICE; otherwise having no not-grouped in-queue bill gives
        // NO_HAS_NOT_GROUP_IN; otherwise a non-zero amount gives HAS_NOT_GROUP_IN_AMT_NOT_ZERO.
        // Example: (true, false, true) gives 1, (true, false, false) gives 2, (true, true, false)
        // gives 0.
        int needZeroPriceTotalInt = ZeroGetPriceConst.NOT_NEED_GET_PRICE;
        if (hasNoGroupInAmtNotZero) {
            needZeroPriceTotalInt = ZeroGetPriceConst.HAS_NOT_GROUP_IN_AMT_NOT_ZERO;
        }
        if (!hasNoGroupInTotal) {
            needZeroPriceTotalInt = ZeroGetPriceConst.NO_HAS_NOT_GROUP_IN;
        }
        if (hasGroupInBillTotal) {
            needZeroPriceTotalInt = ZeroGetPriceConst.NOT_NEED_GET_PRICE;
        }
        return needZeroPriceTotalInt;
    }
}
