/*
 * Builds standard cost difference bills and actual cost adjust bills from each group of cost rows,
 * then inserts them into the cal database. reduce walks the rows once. Every row feeds the
 * standard bill builders: the non-group copy is built only the first time its
 * costDomain@costrecordentryid key appears, and the group copy whenever gcostrecordentryid is
 * non-zero. Rows whose gaccounttype is neither "D" nor blank also feed the adjust bill builders,
 * which build group copies only. For each bill kind, header, entry and detail must be called in
 * that order, because entry and detail look up the model the header step left in a per-call map;
 * the builders also write generated ids and bill numbers back onto the row before it is collected.
 */
package kd.fi.calx.algox.diff.function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.diff.EntityExInfo;
import kd.fi.calx.algox.diff.model.CostAdjustBillModel;
import kd.fi.calx.algox.diff.model.StdCostDiffBillModel;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;

/**
 * description: 差异生成单据fun
 *
 */
public class DealGenDiffBillFunction extends DealBaseFunction{
    private static final long serialVersionUID = 6337267609760591733L;

    /**
     * Column names for the detail rows kept as JSON in a standard entry. Position i names slot i
     * of each 24-slot detail array built in dealStdCostBillDetail, so slot 6 is the total, slots 7
     * to 19 hold G through Y, and slots 20 to 23 repeat the ids.
     */
    private static final String[] indexStrs = new String[] { "id", "seq", "sub_material", "costelement",
            "costsubelement", "sub_currency", "sub_adjustamt", "ddiff_g", "ddiff_h", "ddiff_k", "ddiff_p", "ddiff_q",
            "ddiff_r","ddiff_m","ddiff_s","ddiff_t","ddiff_c","ddiff_x","ddiff_w","ddiff_y",
            "sub_material_id", "costelement_id", "costsubelement_id", "sub_currency_id"};

    /**
     * Extension fields appended to every entry array and to both entry insert statements. It
     * starts empty, so by default standard entries have 57 slots, adjust entries 43, and no extra
     * columns are written.
     */
    private List<EntityExInfo> entityExInfos = new ArrayList<>(16);

    public DealGenDiffBillFunction(RowMeta rowMeta, String subelementIds) {
        super(rowMeta, null, null);
    }

    @Override
    public RowMeta getResultRowMeta() {
        // Rows leave with the input layout, so the fields the builders write back
        // (stdcostdiffbillid, stdcostdiffbillno, gstdcostdiffbillno, adjsutbillid, adjsutbillno)
        // must already exist in it.
        return this.rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        // Each row is collected exactly once, either at the continue below or at the end of
        // genActaulAdjustBill, after the builders have written ids and numbers into it. The three
        // maps live only for this call, so no bill spans two groups. Adjust bills are saved before
        // standard bills, and each save runs in its own TX.requiresNew handle, so the two saves do
        // not share one transaction.
        Iterator<RowX> it = rows.iterator();
        // 实际调整单
        Map<String, CostAdjustBillModel> costAdjustBills = new HashMap<>(16);
        // 标准差异单
        Map<String, List<StdCostDiffBillModel>> stdCostDiffBills = new HashMap<>(16);
        // 记录成本表的某条记录是否生成过差异单
        Set<String> dealedEntrys = new HashSet<>(16);
        while (it.hasNext()) {
            RowX row = it.next();
            // 生成标准差异单
            this.genStdCostDiffBill(dealedEntrys, row, stdCostDiffBills, collector);
            String accountType = this.getRowValue(row,"gaccounttype").toString();

            // trim makes a value of only spaces count as blank; such rows get no actual adjust
            // bill.
            if ("D".equals(accountType) || accountType.trim().isEmpty()) {
                collector.collect(row);
                continue;
            }
            // 生成实际调整单
            this.genActaulAdjustBill(row, costAdjustBills, collector);
        }

        // 保存实际调整单
        this.saveCostAdjustBillToDB(costAdjustBills);

        // 保存标准差异单
        this.saveStdCostDiffBillToDB(stdCostDiffBills);
    }

    /**
     * 生成差异单
     * @param dealedEntrys
     * @param row
     * @param stdCostDiffBills
     * @param collector
     */
    private void genStdCostDiffBill(Set<String> dealedEntrys, RowX row,
                                    Map<String, List<StdCostDiffBillModel>> stdCostDiffBills, Collector collector) {

        // Key joins costDomain and costrecordentryid with @, e.g. 5@901. Set.add returns false for
        // a repeat, so the non-group header, entry and detail are built only for the first row
        // with that key in this call; the group copy below runs for every row with a non-zero
        // gcostrecordentryid. Building the non-group parts first lets the group entry find the
        // non-group bill it points back to.
        String key = this.getRowValue(row, "costDomain").toString() + "@" + this.getRowValue(row, "costrecordentryid").toString();

        // 单据未进行过处理
        if (dealedEntrys.add(key)) {
            // 生成标准差异单表头
            this.dealStdCostBillHeader(row, stdCostDiffBills, Boolean.FALSE);

            // 生成标准差异单单据体
            this.dealStdCostBillEntry(row, stdCostDiffBills, Boolean.FALSE);

            // 生成标准差异单明细
            this.dealStdCostBillDetail(row, stdCostDiffBills, Boolean.FALSE);

            dealedEntrys.add(key);
        }

        // 成本组织独立
        if (!((Long)getRowValue(false, row, "gcostrecordentryid")).equals(0L)) {
            // 生成标准差异单表头
            this.dealStdCostBillHeader(row, stdCostDiffBills, Boolean.TRUE);
            // 生成标准差异单单据体
            this.dealStdCostBillEntry(row, stdCostDiffBills, Boolean.TRUE);
            // 生成标准差异单明细
            this.dealStdCostBillDetail(row, stdCostDiffBills, Boolean.TRUE);
        }

        // Rows that reduce skips for actual adjust bills are emitted in reduce; all other rows
        // are emitted from genActaulAdjustBill.
    }

    /**
     * 生成实际调整单
     * @param row
     * @param costAdjustBills
     * @param collector
     */
    private void genActaulAdjustBill(RowX row, Map<String, CostAdjustBillModel> costAdjustBills, Collector collector) {
        // The thirteen diff-type codes, in the same order as the FDiff columns. Each pass builds
        // header, entry and detail for one type, and only when gcostrecordentryid is non-zero, so
        // rows without it are collected with no adjust bill.
        for(String difftype :"G,H,K,P,Q,R,M,S,T,C,X,W,Y".split(",")){
            // 成本组织独立
            if (!((Long)getRowValue(false, row, "gcostrecordentryid")).equals(0L)) {
                // 生成实际调整单表头
                this.dealCostAdjustBillHeader(row, costAdjustBills, difftype, Boolean.TRUE);
                // 生成实际调整单单据体
                this.dealCostAdjustBillEntry(row, costAdjustBills, difftype, Boolean.TRUE);
                // 生成实际调整单明细
                this.dealCostAdjustBillDetail(row, costAdjustBills, difftype, Boolean.TRUE);
            }
        }
        // Collected only after every type has run, so the row carries the appended adjsutbillid
        // list and the last adjsutbillno set by dealCostAdjustBillHeader.
        collector.collect(row);
    }

    /**
     * 标准差异单表头
     *
     * @param row             行
     * @param costAdjustBills 调整单
     * @param isGroup         是否组织独立
     */
    private void dealStdCostBillHeader(RowX row, Map<String, List<StdCostDiffBillModel>> costAdjustBills, Boolean isGroup) {
        // Bills are grouped by the key from getStdCostDiffBillHeadKey. Each key maps to a list of
        // models, and only the last model in the list gets new entries.
        String headerKey = this.getStdCostDiffBillHeadKey(row,isGroup);
        List<StdCostDiffBillModel> costAdjustBillModels = costAdjustBills.get(headerKey);
        if (costAdjustBillModels == null) {
            costAdjustBillModels = new ArrayList<>(16);
            costAdjustBillModels.add(new StdCostDiffBillModel());
            costAdjustBills.put(headerKey, costAdjustBillModels);
        }else {
            // 当前单据分录未超过1000时沿用已有表头
            if(costAdjustBillModels.get(costAdjustBillModels.size() -1).getEntrys().size() <= 1000){
                // The size check runs before the entry step adds anything, so a model that has
                // exactly 1000 entries still takes one more. The row after that starts a new
                // model, which gives at most 1001 entries per bill.
                return;
            }else {
                costAdjustBillModels.add(new StdCostDiffBillModel());
            }
        }
        // isAdj is false only when costrecordid reads "1"; it decides whether the remark below
        // carries the extra suffix text.
        Boolean isAdj = !"1".equals(getRowValue(isGroup, row, "costrecordid").toString());
        // 22 slots, one per placeholder of the t_cal_stdcostdiff insert in column order;
        // fcalstatus is a literal in that SQL.
        Object[] head = new Object[22];
        costAdjustBillModels.get(costAdjustBillModels.size() -1).setHeaders(head);
        Object[] head_l = new Object[4];
        costAdjustBillModels.get(costAdjustBillModels.size() -1).setHeaders_l(head_l);
        // One fresh id per model. It becomes FID, the localized row's FID, and through entry slot
        // 0 the fid of every entry in the bill. It is also appended to the row's id list, e.g.
        // "100" becomes "100,456" for id 456, and group and non-group headers append to the same
        // field.
        long costAdjustId = DBServiceHelper.genLongIds("cal_stdcostdiffbill", 1)[0];
        head[0] = costAdjustId;
        // The row keeps a comma-separated list of generated ids, and each new header appends its
        // own.
        String adjustIds = this.getRowValue(row, "stdcostdiffbillid").toString() + "," + costAdjustId;
        row.set(rowMeta.getFieldIndex("stdcostdiffbillid"), adjustIds);
        head_l[0] = costAdjustId;
        // FPKID of the localized row is a separate string id.
        head_l[1] = DBServiceHelper.genStringIds("t_cal_costadjustbill_l", 1)[0];
        head[1] = getRowValue(isGroup, row, "periodid");
        head[2] = getRowValue(isGroup, row, "calorg");
        head[3] = getRowValue(isGroup, row, "costaccount");
        // Fixed values for fbillstatus and fbillsrctype; slot 6 fills fbiztype with A for group
        // bills and B for non-group bills.
        head[4] = "C";
        head[5] = "D";
        head[6] = isGroup ? "A" : "B";
        head[7] = getRowValue(isGroup, row, "enddate");
        head[8] = getRowValue(isGroup, row, "enddate");
        head[9] = getRowValue(isGroup, row, "outbilltypeid");
        // fcstypeid follows isGroup, not calbilltype, while slot 14 below is chosen by
        // calbilltype, so the type code and the stored partner id are decided independently.
        head[10] = isGroup ? "bd_supplier" : "bd_customer";
        head[11] = "W";
        head[12] = getRowValue(isGroup, row, "currencyid");
        head[13] = getRowValue(isGroup, row, "adminorg");
        // Standard bills take the supplier when calbilltype is "IN" and the customer otherwise.
        // The actual adjust header does the same.
        if ("IN".equals(getRowValue(isGroup, row, "calbilltype"))) {
            head[14] = getRowValue(isGroup, row, "supplier");
        } else {
            head[14] = getRowValue(isGroup, row, "customer");
        }
        head_l[2] = ResManager.getLanguage();
        // The suffix is empty unless costrecordid is "1"; the loaded pattern puts it in place of
        // %1$s.
        String ajdRemark = isAdj ? "" : ResManager.loadKDString("_尾差调整", "DealGenDiffBillFunction_0", "fi-calx-algox", new Object[0]);
        head_l[3] = String.format(ResManager.loadKDString("差异分摊自动生成%1$s", "UnDiffAllocWizardCostAdjustHelper_1", "fi-calx-algox",
                new Object[0]), ajdRemark);
        // 实际调整单号 以CBTZ开头的 + 单据id
        head[15] = "CBTZ" + costAdjustId;
        // The user and time are read once, so creator, modifier and auditor fields get the same
        // user and identical timestamps.
        Long userId = RequestContext.get().getCurrUserId();
        Date date = TimeServiceHelper.now();
        head[16] = userId;
        head[17] = date;
        head[18] = userId;
        head[19] = date;
        head[20] = userId;
        head[21] = date;

    }

    /**
     * 标准差异单分录
     *
     * @param row             行
     * @param costAdjustBills 调整单
     * @param isGroup         是否组织独立
     */
    private void dealStdCostBillEntry(RowX row, Map<String, List<StdCostDiffBillModel>> costAdjustBills, Boolean isGroup) {
        // Expects dealStdCostBillHeader to have run for the same row and flag: the list under the
        // key must exist, and only its last model is searched for an existing entry or given a new
        // one.
        String headerKey = this.getStdCostDiffBillHeadKey(row,isGroup);
        List<StdCostDiffBillModel> StdCostDiffBillModels = costAdjustBills.get(headerKey);
        StdCostDiffBillModel costAdjustBillModel = StdCostDiffBillModels.get(StdCostDiffBillModels.size() -1);
        // Entries merge per costrecordid@costrecordentryid within one model, so repeated rows for
        // the same record entry add up instead of creating new entries.
        String entryKey = getRowValue(isGroup, row, "costrecordid").toString() + "@" + getRowValue(isGroup, row, "costrecordentryid");
        Object[] entry = (Object[])costAdjustBillModel.getEntrys().get(entryKey);
        // Skips non-group work when costrecordid is "2" and group work when it is "1"; any other
        // value builds both. The detail builder applies the same rule.
        if ((!"2".equals(getRowValue(isGroup, row, "costrecordid").toString()) || isGroup) && (!"1".equals(getRowValue(isGroup, row, "costrecordid").toString()) || !isGroup)) {
            if (entry != null) {
                int index = 1;
                BigDecimal totalDiff = BigDecimal.ZERO;
                // Adds each type into slots 23 to 35 (G at 23 through Y at 35) and rebuilds slot
                // 22 as the sum of the new totals. For example, an old G of 10 plus a row G of 5
                // gives 15, and with every other type at 0, slot 22 becomes 15.
                for(String diffType : "G,H,K,P,Q,R,M,S,T,C,X,W,Y".split(",")){
                    BigDecimal currAdjAmt = (BigDecimal)getRowValue(isGroup, row, "diffType_"+diffType);
                    BigDecimal oldAdjAmt = (BigDecimal)entry[22+index];
                    currAdjAmt = currAdjAmt.add(oldAdjAmt);
                    entry[22+index++] = currAdjAmt;
                    totalDiff = totalDiff.add(currAdjAmt);
                }

                entry[22] = totalDiff;
            } else {
                // 57 fixed slots map one to one onto the placeholders of the
                // t_cal_stdcostdiffentry insert, plus one slot per extension field. Slot 52 stays
                // null until the detail builder fills it with JSON.
                entry = new Object[57 + this.entityExInfos.size()];
                costAdjustBillModel.getEntrys().put(entryKey, entry);
                Boolean isAdj = Boolean.FALSE;
                long costAdjustEntryId = DBServiceHelper.genLongIds("t_cal_costadjustbillentry", 1)[0];
                if (costAdjustBillModel != null) {
                    // fid ties the entry to the header id of the model it sits in.
                    entry[0] = (costAdjustBillModel.getHeaders())[0];
                    entry[1] = costAdjustEntryId;
                    // Seq takes the model counter before the increment, whereas the adjust entry
                    // builder increments first.
                    entry[2] = costAdjustBillModel.getEntrySeq();
                    costAdjustBillModel.setEntrySeq(costAdjustBillModel.getEntrySeq() + 1);
                    entry[3] = getRowValue(isGroup, row, "storageorgunit");
                    entry[4] = getRowValue(isGroup, row, "material");
                    entry[5] = getRowValue(isGroup, row, "mversion");
                    entry[6] = getRowValue(isGroup, row, "assist");
                    entry[7] = getRowValue(isGroup, row, "lot");
                    entry[8] = getRowValue(isGroup, row, "baseunitid");
                    entry[9] = getRowValue(isGroup, row, "warehouse");
                    entry[10] = getRowValue(isGroup, row, "location");
                    entry[11] = getRowValue(isGroup, row, "invtypeid");
                    entry[12] = isAdj ? 0L : getRowValue(isGroup, row, "outbilltypeid");
                    entry[13] = getRowValue(isGroup, row, "invstatus");
                    entry[14] = getRowValue(isGroup, row, "ownertype");
                    entry[15] = getRowValue(isGroup, row, "owner");
                    entry[16] = getRowValue(isGroup, row, "project");
                    entry[17] = getRowValue(isGroup, row, "tracknumber");
                    entry[18] = getRowValue(isGroup, row, "configuredcode");
                    entry[19] = getRowValue(isGroup, row, "calrangeid");
                    entry[20] = getRowValue(isGroup, row, "caldimensionid");
                    entry[21] = getRowValue(isGroup, row, "accounttype");
                    // For a new entry, slot 22 is the sum of the thirteen amounts, e.g. G 3, H -1
                    // and the rest 0 give 2. Every diffType_ field must hold a BigDecimal, since a
                    // null amount would fail inside add.
                    int index = 1;
                    BigDecimal totalDiff = BigDecimal.ZERO;
                    for(String diffType : "G,H,K,P,Q,R,M,S,T,C,X,W,Y".split(",")){
                        BigDecimal currAdjAmt = (BigDecimal)getRowValue(isGroup, row, "diffType_"+diffType);
                        entry[22+index++] = currAdjAmt;
                        totalDiff = totalDiff.add(currAdjAmt);
                    }
                    entry[22] = totalDiff;

                    entry[36] = isAdj ? 0L : getRowValue(isGroup, row, "costrecordid");
                    entry[37] = isAdj ? 0L : getRowValue(isGroup, row, "costrecordentryid");
                    entry[38] = isAdj ? " " : getRowValue(isGroup, row, "costrecordbillno");
                    entry[39] = isAdj ? " " : "cal_costrecord_subentity";
                    entry[40] = isAdj ? 0 : getRowValue(isGroup, row, "costrecordseq");
                    entry[41] = isAdj ? null : getRowValue(isGroup, row, "enddate");
                    entry[42] = isAdj ? null : getRowValue(isGroup, row, "auditdate");
                    if (isGroup) {
                        // The group entry points back to the non-group bill with the same key
                        // built with the flag false. The loop below needs that list to exist,
                        // which normally holds because genStdCostDiffBill builds non-group parts
                        // first.
                        String outBillKey = this.getStdCostDiffBillHeadKey(row, Boolean.FALSE);
                        // 获取标准差异单
                        List<StdCostDiffBillModel> costOutAdjustBillModels = costAdjustBills.get(outBillKey);
                        // The source is the non-group bill holding the row's non-group entry. Id,
                        // number and seq stay 0, " " and 0 when no model under the key holds it.
                        String outBillEntryKey = getRowValue(Boolean.FALSE, row, "costrecordid").toString() + "@" + getRowValue(Boolean.FALSE, row, "costrecordentryid");
                        Object[] outHead = null;
                        int seq = 0;
                        // 取包含非组织独立分录的差异单中该分录的行序
                        for(StdCostDiffBillModel costOutAdjustBillModel : costOutAdjustBillModels){
                            if(costOutAdjustBillModel.getEntrys().containsKey(outBillEntryKey)){
                                outHead = costOutAdjustBillModel.getHeaders();
                                seq = (int) costOutAdjustBillModel.getEntrys().get(outBillEntryKey)[2];
                            }
                        }
                        // fsrcbillid and fsrcbillnum come from the matched header's id and CBTZ
                        // number; fsrcbillentryid stays 0. With no match they stay 0 and a single
                        // space.
                        entry[43] = isAdj || outHead == null ? 0L : outHead[0];
                        entry[44] = isAdj || outHead == null ? " " : outHead[15];
                        entry[45] = 0L;
                        entry[46] = seq;
                        entry[47] = isAdj ? " " : "cal_costadjust_subentity";
                    } else {
                        // Non-group entries carry no source bill, so the source columns get fixed
                        // 0 values and single spaces.
                        entry[43] = 0L;
                        entry[44] = " ";
                        entry[45] = 0L;
                        entry[46] = 0;
                        entry[47] = " ";
                    }
                    entry[48] = getRowValue(isGroup, row, "biztype");
                    entry[49] = getRowValue(isGroup, row, "transtype");
                    entry[50] = getRowValue(isGroup, row, "queuetype");
                    entry[51] = getRowValue(isGroup, row, "signnum");
                    entry[53] = getRowValue(isGroup, row, "ecostcenter");
                    entry[54] = getRowValue(isGroup, row, "productline");
                    entry[55] = getRowValue(isGroup, row, "noupdatecalfields");

                    entry[56] = getRowValue(isGroup, row, "stocktype");

                    // Extension values follow slot 56 in list order, which matches the column
                    // order appended to the insert when saving.
                    for (int i = 0; i < this.entityExInfos.size(); i++) {
                        entry[57 + i] = getRowValue(isGroup, row, (this.entityExInfos.get(i)).getPropertyName());
                    }
                }
            }
            return;
        } else {
            return;
        }

    }

    /**
     * 标准差异单明细
     *
     * @param row             行
     * @param costAdjustBills 调整单
     * @param isGroup         是否组织独立
     */
    private void dealStdCostBillDetail(RowX row, Map<String, List<StdCostDiffBillModel>> costAdjustBills, Boolean isGroup) {
        // Same costrecordid rule as the entry builder, checked before any lookup.
        if (("2".equals(getRowValue(isGroup, row, "costrecordid").toString()) && !isGroup) ||("1".equals(getRowValue(isGroup, row, "costrecordid").toString()) && isGroup)) {
            return;
        }
        String headerKey = this.getStdCostDiffBillHeadKey(row,isGroup);
        // 获取准备中的差异单
        List<StdCostDiffBillModel> stdCostDiffBillModels = costAdjustBills.get(headerKey);
        String entryKey = getRowValue(isGroup, row, "costrecordid").toString() + "@" + getRowValue(isGroup, row, "costrecordentryid");
        Object[] entry = null;
        Map<String, Object[]> details = null;
        StdCostDiffBillModel currStdCostDiffBillModel = null;
        // All models under the key are searched, not only the last, because the entry may sit in
        // an earlier model; the last match wins.
        for(StdCostDiffBillModel stdCostDiffBillModel : stdCostDiffBillModels) {
            if (stdCostDiffBillModel.getEntrys().containsKey(entryKey)) {
                currStdCostDiffBillModel = stdCostDiffBillModel;
                entry = stdCostDiffBillModel.getEntrys().get(entryKey);
                details = stdCostDiffBillModel.getDetails();
            }
        }
        // The row's bill-number field gets the number of the model that holds the entry.
        if (currStdCostDiffBillModel != null) {
            // The bill number is header slot 15, e.g. CBTZ123. It goes to gstdcostdiffbillno for
            // group rows and to stdcostdiffbillno otherwise.
            String costAdjustNo = (String) currStdCostDiffBillModel.getHeaders()[15];
            if (isGroup) {
                row.set(getResultRowMeta().getFieldIndex("gstdcostdiffbillno"), costAdjustNo);
            } else {
                row.set(getResultRowMeta().getFieldIndex("stdcostdiffbillno"), costAdjustNo);
            }
        }
        String detailKey = getRowValue(isGroup, row, "costrecordid").toString() + "@" +
                getRowValue(isGroup, row, "costrecordentryid").toString() + "@" + getRowValue(isGroup, row, "subelementid").toString();
        long detailId = DBServiceHelper.genLongIds("t_cal_costadjust_detail", 1)[0];
        Object[] detail = new Object[24];
        // With no entry, the entry builder skipped this key or left it in no model, so no detail
        // is added.
        if (entry == null){
            return;
        }else {
            detail[0] = detailId;
        }
        if (currStdCostDiffBillModel != null) {
            Map<String, Integer> detailSeqs = currStdCostDiffBillModel.getDetailSeqs();
            // Detail seq counts per entry key from 1, e.g. the third detail for 7@88 gets 3.
            if (detailSeqs != null && currStdCostDiffBillModel.getDetailSeqs().get(entryKey) != null) {
                Integer currSeq = currStdCostDiffBillModel.getDetailSeqs().get(entryKey);
                detail[1] = currSeq.intValue() + 1;
                currStdCostDiffBillModel.getDetailSeqs().put(entryKey, currSeq.intValue() + 1);
            } else {
                detail[1] = 1;
                currStdCostDiffBillModel.getDetailSeqs().put(entryKey, 1);
            }
            detail[2] = getRowValue(isGroup, row, "material");
            detail[3] = getRowValue(isGroup, row, "elementid");
            detail[4] = getRowValue(isGroup, row, "subelementid");
            detail[5] = getRowValue(isGroup, row, "currencyid");
            int index = 1;
            BigDecimal totalDiff = BigDecimal.ZERO;
            // Slots 7 to 19 take G to Y and slot 6 their sum, matching the indexStrs positions.
            for(String diffType : "G,H,K,P,Q,R,M,S,T,C,X,W,Y".split(",")){
                BigDecimal currAdjAmt = (BigDecimal)getRowValue(isGroup, row, "diffType_"+diffType);
                detail[6+index++] = currAdjAmt;
                totalDiff = totalDiff.add(currAdjAmt);
            }
            detail[6] = totalDiff;
            // Slots 20 to 23 repeat the ids from slots 2 to 5 under the *_id names of indexStrs.
            detail[20] = getRowValue(isGroup, row, "material");
            detail[21] = getRowValue(isGroup, row, "elementid");
            detail[22] = getRowValue(isGroup, row, "subelementid");
            detail[23] = getRowValue(isGroup, row, "currencyid");
            // Details are not written as rows: each is appended to the JSON text in entry slot 52,
            // which the save writes to fsubentryentity.
            entry[52] = this.dealJsonData(entry[52], detail);
        }
    }


    /**
     * 实际调整单表头
     *
     * @param row             行
     * @param costAdjustBills 调整单
     * @param isGroup         是否组织独立
     */
    private void dealCostAdjustBillHeader(RowX row, Map<String, CostAdjustBillModel> costAdjustBills, String difftype, Boolean isGroup) {
        // Called once per diff type. compareTo treats 0.00 as zero too, and a zero amount creates
        // no header, so a row whose amounts are all zero gets no adjust bill unless a model
        // already exists for its key.
        BigDecimal currAdjAmt = (BigDecimal) this.getRowValue(isGroup, row, "diffType_" + difftype);
        if (BigDecimal.ZERO.compareTo(currAdjAmt) == 0) {
            return;
        }
        // getCostAdjustBillHeadKey does not use difftype, so all thirteen types of a row share one
        // model: the first non-zero type creates it, and later calls return at the else.
        String headerKey = this.getCostAdjustBillHeadKey(row, difftype, isGroup);
        CostAdjustBillModel costAdjustBillModel = costAdjustBills.get(headerKey);
        if (costAdjustBillModel == null) {
            costAdjustBillModel = new CostAdjustBillModel();
            costAdjustBills.put(headerKey, costAdjustBillModel);
        } else {
            return;
        }
        Boolean isAdj = Boolean.valueOf( !"1".equals(getRowValue(isGroup, row, "costrecordid").toString()) );
        // 23 slots matching the t_cal_costadjustbill placeholders. Compared with the standard
        // header, slot 11 is fdifftype and the fields after it shift up by one.
        Object[] head = new Object[23];
        costAdjustBillModel.setHeaders(head);
        Object[] head_l = new Object[4];
        costAdjustBillModel.setHeaders_l(head_l);
        long costAdjustId = DBServiceHelper.genLongIds("t_cal_costadjustbill", 1)[0];
        head[0] = costAdjustId;
        // Appends the id to the row's adjsutbillid list, e.g. "100" becomes "100,456".
        String adjustIds = this.getRowValue(row, "adjsutbillid").toString() + "," + costAdjustId;
        row.set(rowMeta.getFieldIndex("adjsutbillid"), adjustIds);
        head_l[0] = costAdjustId;
        head_l[1] = DBServiceHelper.genStringIds("t_cal_costadjustbill_l", 1)[0];
        head[1] = getRowValue(isGroup, row, "periodid");
        head[2] = getRowValue(isGroup, row, "calorg");
        head[3] = getRowValue(isGroup, row, "costaccount");
        // fbillstatus is B here, where standard bills use C.
        head[4] = "B";
        head[5] = "D";
        head[6] = isGroup ? "A" : "B";
        head[7] = getRowValue(isGroup, row, "enddate");
        head[8] = getRowValue(isGroup, row, "enddate");
        head[9] = getRowValue(isGroup, row, "outbilltypeid");
        head[10] = isGroup ? "bd_supplier" : "bd_customer";
        head[11] = "B";
        head[12] = "W";
        head[13] = getRowValue(isGroup, row, "currencyid");
        head[14] = getRowValue(isGroup, row, "adminorg");
        if ("IN".equals(getRowValue(isGroup, row, "calbilltype"))) {
            head[15] = getRowValue(isGroup, row, "supplier");
        } else {
            head[15] = getRowValue(isGroup, row, "customer");
        }
        head_l[2] = ResManager.getLanguage();
        String ajdRemark = isAdj ? "" : ResManager.loadKDString("_尾差调整", "DealGenDiffBillFunction_0", "fi-calx-algox", new Object[0]);
        head_l[3] = String.format(ResManager.loadKDString("差异分摊自动生成%1$s", "UnDiffAllocWizardCostAdjustHelper_1", "fi-calx-algox", new Object[0]), ajdRemark);
        // 实际调整单号 以CBTZ开头的 + 单据id
        head[16] = "CBTZ" + costAdjustId;
        // Each new adjust header overwrites the row's adjsutbillno, so the row ends with the
        // number of the last header built for it.
        row.set(getResultRowMeta().getFieldIndex("adjsutbillno"), "CBTZ" + costAdjustId);
        Long userId = RequestContext.get().getCurrUserId();
        Date date = TimeServiceHelper.now();
        head[17] = userId;
        head[18] = date;
        head[19] = userId;
        head[20] = date;
        head[21] = userId;
        head[22] = date;
    }

    /**
     * 实际调整单分录
     *
     * @param row             行
     * @param costAdjustBills 调整单
     * @param isGroup         是否组织独立
     */
    private void dealCostAdjustBillEntry(RowX row, Map<String, CostAdjustBillModel> costAdjustBills,String difftype,Boolean isGroup) {
        // Returns when no model exists for the key, which happens while every type so far has had
        // a zero amount.
        String headerKey = this.getCostAdjustBillHeadKey(row,difftype,isGroup);
        CostAdjustBillModel costAdjustBillModel = costAdjustBills.get(headerKey);
        if (costAdjustBillModel == null)
            return;
        String entryKey = getRowValue(isGroup, row, "costrecordid").toString() + "@" + getRowValue(isGroup, row, "costrecordentryid");
        Object[] entry = (Object[])costAdjustBillModel.getEntrys().get(entryKey);
        if ((!"2".equals(getRowValue(isGroup, row, "costrecordid").toString()) || isGroup) && (!"1".equals(getRowValue(isGroup, row, "costrecordid").toString()) || !isGroup)) {
            // An existing entry only adds this type's amount to slot 22, because one entry covers
            // every type; e.g. 4 from G and then 6 from H give 10.
            if (entry != null) {
                BigDecimal currAdjAmt = (BigDecimal)getRowValue(isGroup, row, "diffType_" + difftype);
                BigDecimal oldAdjAmt = (BigDecimal)entry[22];
                entry[22] = currAdjAmt.add(oldAdjAmt);
            } else {
                // 43 fixed slots match the t_cal_costadjustbillentry placeholders, plus one slot
                // per extension field. The entry is created even when this type's amount is zero,
                // because the model may come from an earlier type.
                entry = new Object[43 + this.entityExInfos.size()];
                costAdjustBillModel.getEntrys().put(entryKey, entry);
                Boolean isAdj = Boolean.FALSE;
                long costAdjustEntryId = DBServiceHelper.genLongIds("t_cal_costadjustbillentry", 1)[0];
                if (costAdjustBillModel != null) {
                    entry[0] = (costAdjustBillModel.getHeaders())[0];
                    entry[1] = costAdjustEntryId;
                    // The counter is incremented before it is read, so a model's first entry gets
                    // one more than the model's starting counter.
                    costAdjustBillModel.setEntrySeq(costAdjustBillModel.getEntrySeq() + 1);
                    entry[2] = costAdjustBillModel.getEntrySeq();
                    entry[3] = getRowValue(isGroup, row, "storageorgunit");
                    entry[4] = getRowValue(isGroup, row, "material");
                    entry[5] = getRowValue(isGroup, row, "mversion");
                    entry[6] = getRowValue(isGroup, row, "assist");
                    entry[7] = getRowValue(isGroup, row, "lot");
                    entry[8] = getRowValue(isGroup, row, "baseunitid");
                    entry[9] = getRowValue(isGroup, row, "warehouse");
                    entry[10] = getRowValue(isGroup, row, "location");
                    entry[11] = getRowValue(isGroup, row, "invtypeid");
                    entry[12] = isAdj ? 0L : getRowValue(isGroup, row, "outbilltypeid");
                    entry[13] = getRowValue(isGroup, row, "invstatus");
                    entry[14] = getRowValue(isGroup, row, "ownertype");
                    entry[15] = getRowValue(isGroup, row, "owner");
                    entry[16] = getRowValue(isGroup, row, "project");
                    entry[17] = getRowValue(isGroup, row, "tracknumber");
                    entry[18] = getRowValue(isGroup, row, "configuredcode");
                    entry[19] = getRowValue(isGroup, row, "calrangeid");
                    entry[20] = getRowValue(isGroup, row, "caldimensionid");
                    entry[21] = getRowValue(isGroup, row, "accounttype");
                    entry[22] = getRowValue(isGroup, row, "diffType_" + difftype);
                    entry[23] = isAdj ? 0L : getRowValue(isGroup, row, "costrecordid");
                    entry[24] = isAdj ? 0L : getRowValue(isGroup, row, "costrecordentryid");
                    entry[25] = isAdj ? " " : getRowValue(isGroup, row, "costrecordbillno");
                    entry[26] = isAdj ? " " : "cal_costrecord_subentity";
                    entry[27] = isAdj ? 0 : getRowValue(isGroup, row, "costrecordseq");
                    entry[28] = isAdj ? null : getRowValue(isGroup, row, "enddate");
                    entry[29] = isAdj ? null : getRowValue(isGroup, row, "auditdate");
                    if (isGroup) {
                        // fsrcbillid is the first comma-separated part of adjsutbillid read as a
                        // long, e.g. "100,456" gives 100. A non-numeric first part throws
                        // NumberFormatException.
                        String adjustbillids = getRowValue(isGroup, row, "adjsutbillid").toString();
                        entry[30] = isAdj ? 0L : Long.valueOf((adjustbillids.split(","))[0]);
                        entry[31] = isAdj ? " " : getRowValue(isGroup, row, "adjsutbillno");
                        entry[32] = 0L;
                        String outBillKey = this.getCostAdjustBillHeadKey(row,difftype,isGroup);
                        CostAdjustBillModel costOutAdjustBillModel = costAdjustBills.get(outBillKey);
                        String outBillEntryKey = getRowValue(isGroup, row, "costrecordid").toString() + "@" + getRowValue(Boolean.FALSE, row, "costrecordentryid") + "@"+ difftype;
                        Map<String, Object[]> outBillEntrys = costOutAdjustBillModel.getEntrys();
                        // Seq comes from slot 2 of the entry stored under outBillEntryKey in the
                        // model found for outBillKey, or is 0 when that key is absent.
                        int seq = outBillEntrys.containsKey(outBillEntryKey) ? (int) outBillEntrys.get(outBillEntryKey)[2] : 0;
                        entry[33] = seq;
                        entry[34] = isAdj ? " " : "cal_costadjust_subentity";
                    } else {
                        // Non-group entries carry no source bill, so the source columns get fixed
                        // 0 values and single spaces.
                        entry[30] = 0L;
                        entry[31] = " ";
                        entry[32] = 0L;
                        entry[33] = 0;
                        entry[34] = " ";
                    }
                    entry[35] = getRowValue(isGroup, row, "biztype");
                    entry[36] = getRowValue(isGroup, row, "transtype");
                    entry[37] = getRowValue(isGroup, row, "queuetype");
                    entry[38] = getRowValue(isGroup, row, "signnum");
                    // Slot 39 holds productline and slot 40 holds ecostcenter, the reverse of the
                    // standard entry, because this insert lists fproductline before
                    // fecostcenterid.
                    entry[39] = getRowValue(isGroup, row, "productline");
                    entry[40] = getRowValue(isGroup, row, "ecostcenter");
                    entry[41] = getRowValue(isGroup, row, "noupdatecalfields");
                    entry[42] = getRowValue(isGroup, row, "stocktype");
                    for (int i = 0; i < this.entityExInfos.size(); i++) {
                        entry[43 + i] = getRowValue(isGroup, row, (this.entityExInfos.get(i)).getPropertyName());
                    }
                }
            }
            return;
        } else {
            return;
        }
    }

    /**
     * 实际调整单明细
     *
     * @param row             行
     * @param costAdjustBills 调整单
     * @param isGroup         是否组织独立
     */
    private void dealCostAdjustBillDetail(RowX row, Map<String, CostAdjustBillModel> costAdjustBills, String difftype,Boolean isGroup) {
        // Same costrecordid rule as the adjust entry builder, checked before any lookup.
        if (("2".equals(getRowValue(isGroup, row, "costrecordid").toString()) && !isGroup) ||("1".equals(getRowValue(isGroup, row, "costrecordid").toString()) && isGroup)) {
            return;
        }
        String headerKey = this.getCostAdjustBillHeadKey(row,difftype,isGroup);
        CostAdjustBillModel costAdjustBillModel = costAdjustBills.get(headerKey);
        if (costAdjustBillModel == null) {
            return;
        }
        String entryKey = getRowValue(isGroup, row, "costrecordid").toString() + "@" + getRowValue(isGroup, row, "costrecordentryid");
        Object[] entry = (Object[])costAdjustBillModel.getEntrys().get(entryKey);
        String detailKey = getRowValue(isGroup, row, "costrecordid").toString() + "@" +
                getRowValue(isGroup, row, "costrecordentryid").toString() + "@" + getRowValue(isGroup, row, "subelementid").toString();
        Map<String, Object[]> details = costAdjustBillModel.getDetails();
        long detailId = DBServiceHelper.genLongIds("t_cal_costadjust_detail", 1)[0];
        Object[] detail = new Object[8];
        // Without an entry for the key, nothing is added.
        if (entry != null) {
            // Slot 0 is the owning entry's fentryid, which links the detail row to its entry.
            detail[0] = entry[1];
            // Details merge on costrecordid@costrecordentryid@subelementid. Since difftype is not
            // in that key, amounts of every type for one subelement add into slot 7, e.g. G 2 and
            // then K 3 give 5.
            if (details.containsKey(detailKey)) {
                BigDecimal currAdjAmt = (BigDecimal)getRowValue(isGroup, row, "diffType_" + difftype);
                BigDecimal oldAdjAmt = (BigDecimal)((Object[])details.get(detailKey))[7];
                ((Object[])details.get(detailKey))[7] = currAdjAmt.add(oldAdjAmt);
                return;
            }
            detail[1] = detailId;
            // Detail seq counts per entry key from 1.
            if (costAdjustBillModel.getDetailSeqs().containsKey(entryKey)) {
                Integer currSeq = costAdjustBillModel.getDetailSeqs().get(entryKey);
                detail[2] = currSeq.intValue() + 1;
                costAdjustBillModel.getDetailSeqs().put(entryKey, currSeq.intValue() + 1);
            } else {
                detail[2] = 1;
                costAdjustBillModel.getDetailSeqs().put(entryKey, 1);
            }
            // The chained assignment briefly puts material in slot 4 as well; the next line
            // replaces it with elementid.
            detail[3] = detail[4] = getRowValue(isGroup, row, "material");
            detail[4] = getRowValue(isGroup, row, "elementid");
            detail[5] = getRowValue(isGroup, row, "subelementid");
            detail[6] = getRowValue(isGroup, row, "currencyid");
            detail[7] = getRowValue(isGroup, row, "diffType_" + difftype);
            details.put(detailKey, detail);
            return;
        }
    }

    /**
     * 保存实际调整单到DB
     *
     * @param costAdjustBills
     */
    private void saveCostAdjustBillToDB(Map<String, CostAdjustBillModel> costAdjustBills) {
        // Batch size comes from the cal parameter; Lists.partition throws IllegalArgumentException
        // for a size below 1.
        int batch_size = CalDbParamServiceHelper.getInteger(CalDbParamConstant.BALUPDATE_BATCHSIZE);

        StringBuilder headInsertSql = new StringBuilder();
        // fcalstatus is the literal 'A' in the SQL, so head arrays carry only the other 23 values.
        headInsertSql.append("insert into t_cal_costadjustbill(")
                .append("FID,fperiodid,forgid,fcostaccount,fbillstatus,")
                .append("fbillsrctype,fbiztype,fbizdate,fbookdate,fsrcbilltypeid,")
                .append("fcstypeid,fdifftype,fcreatetype,fcurrencyid,fadminorgid,")
                .append("fcustsupplierid,fbillno,fcreatorid,fcreatetime,fmodifierid,")
                .append("fmodifytime,fauditorid,fauditdate,fcalstatus)")
                .append("values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,'A')");
        StringBuilder headInsertSql_l = new StringBuilder();
        headInsertSql_l.append("insert into t_cal_costadjustbill_l(")
                .append("FID,FPKID,FLOCALEID,FREMARK)")
                .append("values(?,?,?,?)");
        StringBuilder entryInsertSql = new StringBuilder();
        // Column order must match the entry slots: fentrystatus and fecalstatus are literals 'C'
        // and 'A' that sit between slot 38 and slot 39.
        entryInsertSql.append("insert into t_cal_costadjustbillentry(")
                .append("fid,fentryid,fseq,fstorageorgunitid,fmaterialid,")
                .append("fmversionid,fauxpropertyid,flot,fbaseunitid,fwarehsouseid,")
                .append("flocationid,finvtypeid,finvbilltype,finvstatusid,fownertype,")
                .append("fownerid,fprojectid,ftracknumberid,fconfiguredcodeid,fcalrangeid,")
                .append("fcaldimensionid,faccounttype,fadjustamt,finvbillid,finvbillentryid,")
                .append("finvbillnum,finvbizentityobject,finventryseq,finvbizdate,finvauditdate,")
                .append("fsrcbillid,fsrcbillnum,fsrcbillentryid,fsrcentryseq,fsrcbizentityobject,")
                .append("finvbiztypeid,ftranstype,fqueuetype,fsignnum,fentrystatus,")
                .append("fecalstatus,fproductline,fecostcenterid,fnoupdatecalfields,fstocktypeid");
        int index = 0;
        // Extension columns follow fstocktypeid, one per entityExInfos item, and matching
        // placeholders are added below.
        for (; index < this.entityExInfos.size(); index++) {
            entryInsertSql.append(",").append((this.entityExInfos.get(index)).getDbField());
        }
        entryInsertSql.append(")")
                .append("values(?,?,?,?,?,?,?,?,?,?,")
                .append("?,?,?,?,?,?,?,?,?,?,")
                .append("?,?,?,?,?,?,?,?,?,?,")
                .append("?,?,?,?,?,?,?,?,?,'C','A',?,?,?,?");
        // 获取扩展的字段
        for (index = 0; index < this.entityExInfos.size(); index++) {
            entryInsertSql.append(",?");
        }
        entryInsertSql.append(")");
        StringBuilder detailInsertSql = new StringBuilder();
        detailInsertSql.append("insert into t_cal_costadjust_detail(")
                .append("fEntryid,fdetailid,fseq,fmaterialid,fcostelementid,fcostsubelementid,fcurrencyid,fadjustamt)")
                .append("values(?,?,?,?,?,?,?,?)");
        DBRoute route = new DBRoute("cal");

        List<Object[]> heads = new ArrayList<>(16);
        List<Object[]> heads_l = new ArrayList<>(16);
        // Object[] uses identity equality, so the sets keep each array once without merging equal
        // content. Their iteration order is unspecified, so inserts do not follow entry seq.
        Set<Object[]> entrys = new HashSet<>(16);
        Set<Object[]> details = new HashSet<>(16);
        for(Map.Entry<String,CostAdjustBillModel> costAdjustBill : costAdjustBills.entrySet()){
            // Models with no entries are dropped along with their header, e.g. one whose entry
            // step was skipped by the costrecordid rule.
            if (costAdjustBill.getValue().getEntrys().isEmpty()) {
                continue;
            }
            heads.add(costAdjustBill.getValue().getHeaders());
            heads_l.add(costAdjustBill.getValue().getHeaders_l());
            entrys.addAll(costAdjustBill.getValue().getEntrys().values());
            details.addAll(costAdjustBill.getValue().getDetails().values());
        }

        // Heads, localized rows, entries and details are written in separate batches, in that order.
        executeBatchesInOneTx(route, batch_size, new String[]{headInsertSql.toString(), headInsertSql_l.toString(),
                entryInsertSql.toString(), detailInsertSql.toString()},
                Arrays.asList(heads, heads_l, Lists.newArrayList(entrys), Lists.newArrayList(details)));
    }

    /**
     * 保存标准差异单到DB
     *
     * @param stdCostDiffBills
     */
    private void saveStdCostDiffBillToDB(Map<String, List<StdCostDiffBillModel>> stdCostDiffBills) {
        // Batch size comes from the same cal parameter as the adjust save.
        int batch_size = CalDbParamServiceHelper.getInteger(CalDbParamConstant.BALUPDATE_BATCHSIZE);

        StringBuilder headInsertSql = new StringBuilder();
        // Same header layout minus fdifftype, so 22 placeholders plus the literal fcalstatus.
        headInsertSql.append("insert into t_cal_stdcostdiff(")
                .append("FID,fperiodid,forgid,fcostaccount,fbillstatus,")
                .append("fbillsrctype,fbiztype,fbizdate,fbookdate,fsrcbilltypeid,")
                .append("fcstypeid,fcreatetype,fcurrencyid,fadminorgid,")
                .append("fcustsupplierid,fbillno,fcreatorid,fcreatetime,fmodifierid,")
                .append("fmodifytime,fauditorid,fauditdate,fcalstatus)")
                .append("values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,'A')");
        StringBuilder headInsertSql_l = new StringBuilder();
        headInsertSql_l.append("insert into t_cal_stdcostdiff_l(")
                .append("FID,FPKID,FLOCALEID,FREMARK)")
                .append("values(?,?,?,?)");
        StringBuilder entryInsertSql = new StringBuilder();
        // Slots 23 to 35 fill FDiff_G through FDiff_Y, and slot 52 fills fsubentryentity with the
        // detail JSON, so no separate detail insert is needed.
        entryInsertSql.append("insert into t_cal_stdcostdiffentry(")
                .append("fid,fentryid,fseq,fstorageorgunitid,fmaterialid,")
                .append("fmversionid,fauxpropertyid,flot,fbaseunitid,fwarehsouseid,")
                .append("flocationid,finvtypeid,finvbilltype,finvstatusid,fownertype,")
                .append("fownerid,fprojectid,ftracknumberid,fconfiguredcodeid,fcalrangeid,")
                .append("fcaldimensionid,faccounttype,fadjustamt,FDiff_G,FDiff_H,")
                .append("FDiff_K,FDiff_P,FDiff_Q,FDiff_R,FDiff_M,")
                .append("FDiff_S,FDiff_T,FDiff_C,FDiff_X,FDiff_W,")
                .append("FDiff_Y,finvbillid,finvbillentryid,finvbillnum,finvbizentityobject,")
                .append("finventryseq,finvbizdate,finvauditdate,fsrcbillid,fsrcbillnum,")
                .append("fsrcbillentryid,fsrcentryseq,fsrcbizentityobject,finvbiztypeid,ftranstype,")
                .append("fqueuetype,fsignnum,fsubentryentity,fentrystatus,fecalstatus,")
                .append("fecostcenterid,fproductlineid,fnoupdatecalfields,fstocktypeid");
        // Extension columns follow fstocktypeid, one per entityExInfos item, with one placeholder
        // each added below.
        int index = 0;
        for (; index < this.entityExInfos.size(); index++) {
            entryInsertSql.append(",").append((this.entityExInfos.get(index)).getDbField());
        }
        entryInsertSql.append(")")
                .append("values(?,?,?,?,?,?,?,?,?,?,")
                .append("?,?,?,?,?,?,?,?,?,?,")
                .append("?,?,?,?,?,?,?,?,?,?,")
                .append("?,?,?,?,?,?,?,?,?,?,")
                .append("?,?,?,?,?,?,?,?,?,?,")
                .append("?,?,?,'C','A',?,?,?,?");
        // 获取扩展的字段
        for (index = 0; index < this.entityExInfos.size(); index++) {
            entryInsertSql.append(",?");
        }
        entryInsertSql.append(")");

        DBRoute route = new DBRoute("cal");

        List<Object[]> heads = new ArrayList<>(16);
        List<Object[]> heads_l = new ArrayList<>(16);
        Set<Object[]> entrys = new HashSet<>(16);
        // Every model in every list is written except those with no entries.
        for(Map.Entry<String,List<StdCostDiffBillModel>> stdCostDiffBillModelsMap : stdCostDiffBills.entrySet()){
            for(StdCostDiffBillModel stdCostDiffBillModel : stdCostDiffBillModelsMap.getValue()){
                if (stdCostDiffBillModel.getEntrys().isEmpty()) {
                    continue;
                }
                heads.add(stdCostDiffBillModel.getHeaders());
                heads_l.add(stdCostDiffBillModel.getHeaders_l());
                entrys.addAll(stdCostDiffBillModel.getEntrys().values());
            }
        }

        // Only three statements here, because details travel inside the entries.
        executeBatchesInOneTx(route, batch_size, new String[]{headInsertSql.toString(), headInsertSql_l.toString(),
                entryInsertSql.toString()}, Arrays.asList(heads, heads_l, Lists.newArrayList(entrys)));
    }

    /**
     * Writes each statement's rows in batches, statement after statement, all in one TX.requiresNew
     * handle, which is marked for rollback when a batch fails.
     */
    private static void executeBatchesInOneTx(DBRoute route, int batchSize, String[] sqls, List<List<Object[]>> rowLists) {
        // Statements run in array order, so heads go in before localized rows, then entries and
        // then details. sqls and rowLists must line up index by index. An empty list yields no
        // partition and issues no statement.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                for (int i = 0; i < sqls.length; i++) {
                    for (List<Object[]> list : Lists.partition(rowLists.get(i), batchSize)) {
                        DB.executeBatch(route, sqls[i], list);
                    }
                }
            } catch (Throwable e) {
                // Any failure marks the handle for rollback before try-with-resources closes it,
                // and the error is rethrown up through reduce.
                txHandle.markRollback();
                throw e;
            }
        }
    }

    /**
     * 处理json，只会有数据添加
     *
     * @param val        源 json
     * @param detailVals 明细行
     * @return 追加明细后的 json
     */
    private Object dealJsonData(Object val, Object[] detailVals) {
        // For the first detail of an entry, builds {"data":[detail],"index":[24 names]} so a
        // reader can map each array position to a name.
        if (val == null) {
            JSONObject valJson = new JSONObject();
            JSONArray datas = new JSONArray();
            datas.add(detailVals);
            valJson.put("data", datas);
            valJson.put("index", JSON.toJSON(DealGenDiffBillFunction.indexStrs));
            val = valJson.toJSONString();
        } else {
            // Later details parse the existing text, append to data and leave index as it is. Each
            // append reparses and rewrites the whole string, so the cost grows with the entry's
            // detail count.
            JSONObject vaJson = JSON.parseObject(val.toString());
            JSONArray data = vaJson.getJSONArray("data");
            data.add(detailVals);
            val = vaJson.toString();
        }
        return val;
    }

    /**
     * 获取标准差异单单据的hash分段
     *
     * @param row          行
     * @param isGroup      是否组织独立
     * @return 单据分组键
     */
    private String getStdCostDiffBillHeadKey(RowX row, Boolean isGroup) {
        // Joins six row values and the flag with @, e.g. costaccount 11, material 22,
        // bizentityobject X, customer 0, supplier 33, adminorg 44 and non-group give
        // "11@22@X@0@33@44@false". Group and non-group copies of one row therefore never share a
        // bill.
        StringBuilder headKey = new StringBuilder();
        headKey.append(getRowValue(isGroup, row, "costaccount").toString()).append("@");
        headKey.append(getRowValue(isGroup, row, "material").toString()).append("@");
        headKey.append(getRowValue(isGroup, row, "bizentityobject").toString()).append("@");
        headKey.append(getRowValue(isGroup, row, "customer").toString()).append("@");
        headKey.append(getRowValue(isGroup, row, "supplier").toString()).append("@");
        headKey.append(getRowValue(isGroup, row, "adminorg").toString()).append("@");
        headKey.append(isGroup);
        return headKey.toString();
    }

    /**
     * 获取实际调整单行hash分段
     *
     * @param row          行
     * @param isGroup      是否组织独立
     * @return 单据分组键
     */
    private String getCostAdjustBillHeadKey(RowX row, String difftype, Boolean isGroup) {
        // Builds the same key as getStdCostDiffBillHeadKey; difftype is accepted but not appended,
        // and the two kinds of bill stay apart only because they live in separate maps.
        StringBuilder headKey = new StringBuilder();
        headKey.append(getRowValue(isGroup, row, "costaccount").toString()).append("@");
        headKey.append(getRowValue(isGroup, row, "material").toString()).append("@");
        headKey.append(getRowValue(isGroup, row, "bizentityobject").toString()).append("@");
        headKey.append(getRowValue(isGroup, row, "customer").toString()).append("@");
        headKey.append(getRowValue(isGroup, row, "supplier").toString()).append("@");
        headKey.append(getRowValue(isGroup, row, "adminorg").toString()).append("@");
        headKey.append(isGroup);
        return headKey.toString();
    }

    public void setEntityExInfos(List<EntityExInfo> entityExInfos) {
        // Must be set before reduce runs: entry array sizes and both entry inserts read this list,
        // so it has to stay the same for the whole call for slots and columns to agree.
        this.entityExInfos = entityExInfos;
    }
}
