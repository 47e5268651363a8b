/*
 * Builds diff allocation report bills from the per-bill allocation results and saves them.
 * genAllocRpt walks each result, finds its source difference through sourDiffId, and groups
 * results by a dimension key so that each key gets one bill. The first result for a key creates
 * the bill with four summary rows and one allocation row. Later results either accumulate into the
 * matching allocation row or add new rows. Row order comes from a numeric seq built from the
 * difference type characters and the tail of the subelement id. The quantity shown per row depends
 * on the carry rule, and per-bill detail rows are added only for allocation model "A".
 */
package kd.fi.calx.algox.diff.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.calx.algox.diff.DiffAllocParamter;

public class AllocRptHelper {

    private static final Log logger = LogFactory.getLog(AllocRptHelper.class);

    /**
     * Every result's sourDiffId must exist in diffSrcInfos, and each result must carry
     * storageorgunit and calrange, or the lookups below throw. diffAllocTotalAmt is keyed by
     * difftype@calrange@storageorgunit@sourDiffId and may lack a key, in which case the balance
     * row treats the allocated total as zero.
     */
    public static void genAllocRpt(Map<Long, Map<String, Object>> diffSrcInfos, Map<String, Map<String, Object>> diffBillResultInfos,
                                   Map<String, BigDecimal> diffAllocTotalAmt,
                                   Map<Long, BigDecimal> billTypeTotalQty,
                                   DiffAllocParamter allocParam) {
        Map<String, DynamicObject> allocRptMap = new HashMap<>();
        List<DynamicObject> allocRptList = new ArrayList<>(16);
        for (Map.Entry<String, Map<String, Object>> diffBillResultInfo : diffBillResultInfos.entrySet()) {
            Long sourDiffId = Long.valueOf(diffBillResultInfo.getValue().get("sourDiffId").toString());
            Map<String,Object> diffBillResultInfoVals = diffBillResultInfo.getValue();
            String storageId = diffBillResultInfoVals.get("storageorgunit").toString();
            String calrange = diffBillResultInfoVals.get("calrange").toString();
            String diffType = diffSrcInfos.get(sourDiffId).get("difftype").toString();
            String totalAmtKey = diffType + "@" + calrange + "@" + storageId + "@" +sourDiffId.toString();
            String rptKey = getRptKey(diffSrcInfos.get(sourDiffId));
            // Results that share the dimension key fold into one bill, even when their difference
            // type or subelement differs; those differences are told apart only at row level.
            if (allocRptMap.containsKey(rptKey)) {
                updateRptInfo(allocRptMap.get(rptKey), diffSrcInfos.get(sourDiffId), diffBillResultInfo.getValue(), diffAllocTotalAmt.get(totalAmtKey), allocParam);
            } else {
                DynamicObject rptInfo = newRptInfo(diffSrcInfos.get(sourDiffId), diffBillResultInfo.getValue(), allocRptMap, diffAllocTotalAmt.get(totalAmtKey), allocParam);
                allocRptMap.put(rptKey, rptInfo);
                allocRptList.add(rptInfo);
            }
        }
        logger.info("--------------AllocRptHelper.genAllocRpt->save allocRptList size:" + allocRptList.size());
        // Only newly created bills are in the list, but updates made later through allocRptMap
        // change those same objects, so the save includes them.
        BatchExcuteHelper.batchOperationexecuteOperate("save",
                "calx_diffallocrpt",
                allocRptList.toArray(new DynamicObject[0]),
                (OperateOption) null, 500, 3);
    }

    /**
     * Period, difference type and subelement are left out of the key. A null value is appended as
     * "null", and the key always ends with "@".
     */
    private static String getRptKey(Map<String, Object> diffSrcInfo) {
        StringBuilder rptKey = new StringBuilder();
        rptKey.append(diffSrcInfo.get("costaccountid")).append("@");
        rptKey.append(diffSrcInfo.get("calorg")).append("@");
        rptKey.append(diffSrcInfo.get("calrangeid")).append("@");
        rptKey.append(diffSrcInfo.get("materialid")).append("@");
        rptKey.append(diffSrcInfo.get("lot")).append("@");
        rptKey.append(diffSrcInfo.get("assist")).append("@");
        rptKey.append(diffSrcInfo.get("storageorgunit")).append("@");
        rptKey.append(diffSrcInfo.get("warehouse")).append("@");
        rptKey.append(diffSrcInfo.get("location")).append("@");
        return rptKey.toString();
    }

    /**
     * The summary rows are added before the allocation row, so the allocation row's seq is
     * computed with four rows already present.
     */
    private static DynamicObject newRptInfo(Map<String, Object> diffSrcInfo, Map<String, Object> diffBillResultInfo, Map<String, DynamicObject> allocRptMap,
                                            BigDecimal diffAllocTotalAmt, DiffAllocParamter allocParam) {
        DynamicObject allocRptBill = BusinessDataServiceHelper.newDynamicObject("calx_diffallocrpt");
        allocRptBill.set("alloctime", allocParam.getStartTime());
        allocRptBill.set("creator", allocParam.getAlloctor());
        allocRptBill.set("costaccount", diffSrcInfo.get("costaccountid"));
        allocRptBill.set("calorg", diffSrcInfo.get("calorg"));
        allocRptBill.set("period", diffSrcInfo.get("periodid"));
        allocRptBill.set("calrange", diffSrcInfo.get("calrangeid"));
        allocRptBill.set("material", diffSrcInfo.get("materialid"));
        allocRptBill.set("lot", diffSrcInfo.get("lot"));
        allocRptBill.set("warehouse", diffSrcInfo.get("warehouse"));
        allocRptBill.set("location", diffSrcInfo.get("location"));
        allocRptBill.set("storageorgunit", diffSrcInfo.get("storageorgunit"));
        allocRptBill.set("dividebasisvalue", diffSrcInfo.get("dividebasisval"));
        allocRptBill.set("caldimension", diffSrcInfo.get("caldimensionid"));
        allocRptBill.set("caldimensionvalue", diffSrcInfo.get("caldimensionval"));
        allocRptBill.set("accounttype", diffSrcInfo.get("accounttype"));
        allocRptBill.set("allocmodel", diffSrcInfo.get("allocmodel"));
        allocRptBill.set("carryrule", diffSrcInfo.get("carryrule"));
        allocRptBill.set("billstatus", "A");
        allocRptBill.set("allocrecordid", allocParam.getAllocRecordId());

        addDefualtEntry(allocRptBill, diffSrcInfo, diffBillResultInfo, diffAllocTotalAmt);
        addAllocRptEntry(allocRptBill, diffSrcInfo, diffBillResultInfo, allocParam);

        return allocRptBill;
    }

    /**
     * The seq is the current row count plus the base from getRptEntrySeq, plus one. After the four
     * summary rows on a new bill with base 6,500,045, this gives 4 + 6,500,045 + 1 = 6,500,050,
     * which sits after the current-period row (6,500,048) and before the balance row (6,500,148).
     */
    private static void addAllocRptEntry(DynamicObject allocRptBill, Map<String, Object> diffSrcInfo, Map<String, Object> diffBillResultInfo, DiffAllocParamter allocParam) {
        DynamicObjectCollection entrys = allocRptBill.getDynamicObjectCollection("entryentity");
        // 序号：当前行数 + 差异类型字符之和*100000 + 子要素id第13位之后的部分
        int seq = entrys.getRowCount() + getRptEntrySeq(diffSrcInfo.get("difftype").toString(), diffSrcInfo.get("subelementid"));
        seq++;
        DynamicObject newEntry = entrys.addNew();
        newEntry.set("createtype", diffSrcInfo.get("difftype"));
        newEntry.set("seq", seq);
        newEntry.set("billtypestr", diffBillResultInfo.get("outbilltypename"));
        newEntry.set("billtypeid", diffBillResultInfo.get("outbilltypeid"));
        newEntry.set("subelement", diffSrcInfo.get("subelementid"));
        newEntry.set("element", diffSrcInfo.get("elementid"));
        newEntry.set("outamt", new BigDecimal(diffBillResultInfo.get("allocedAmt").toString()));
        // The quantity comes from the result field named by getCarryField. It is baseqty when the
        // carry rule is "A" and standardcost otherwise, and toString conversion accepts any
        // numeric type.
        newEntry.set("outbillqty", new BigDecimal(diffBillResultInfo.get(getCarryField(allocParam)).toString()));
        String outStr = ResManager.loadKDString("成本：%1$s = %2$s*%3$s","AllocRptHelper_1","fi-calx-algox" );
        newEntry.set("outstr", String.format(outStr, diffBillResultInfo.get("allocedAmt"),
                diffSrcInfo.get("diffRate"), diffBillResultInfo.get(getCarryField(allocParam))));
        if ("A".equals(allocParam.getAllocModel())) {
            addRptDetail(newEntry, diffSrcInfo, diffBillResultInfo);
        }
    }


    // 添加差异率、期初差异、本期转入差异、期末差异四条默认分录
    private static void addDefualtEntry(DynamicObject allocRptBill, Map<String, Object> diffSrcInfo, Map<String, Object> diffBillResultInfo,
                                        BigDecimal diffAllocTotalAmt) {
        DynamicObjectCollection entrys = allocRptBill.getDynamicObjectCollection("entryentity");
        int seq = entrys.getRowCount() + getRptEntrySeq(diffSrcInfo.get("difftype").toString(), diffSrcInfo.get("subelementid"));
        seq++;
        // 差异率entry
        DynamicObject diffRateEntry = entrys.addNew();
        diffRateEntry.set("createtype", diffSrcInfo.get("difftype"));
        diffRateEntry.set("seq", seq++);
        diffRateEntry.set("billtypestr", ResManager.loadKDString("本期成本差异率","AllocRptHelper_2","fi-calx-algox"));
        diffRateEntry.set("element", diffSrcInfo.get("elementid"));
        diffRateEntry.set("subelement", diffSrcInfo.get("subelementid"));
        diffRateEntry.set("outamt", BigDecimal.ZERO);
        diffRateEntry.set("outbillqty", BigDecimal.ZERO);
        diffRateEntry.set("outamt",BigDecimal.ZERO.doubleValue());
        diffRateEntry.set("outbillqty",BigDecimal.ZERO.doubleValue());
        String outStr = ResManager.loadKDString("成本差异率：%1$s","AllocRptHelper_3","fi-calx-algox");
        diffRateEntry.set("outstr", String.format(outStr, diffSrcInfo.get("diffRate")));

        //期初差异entry
        DynamicObject prePeriodEntry = entrys.addNew();
        prePeriodEntry.set("createtype", diffSrcInfo.get("difftype"));
        prePeriodEntry.set("seq", seq++);
        prePeriodEntry.set("billtypestr", ResManager.loadKDString("期初差异","AllocRptHelper_4","fi-calx-algox"));
        prePeriodEntry.set("element", diffSrcInfo.get("elementid"));
        prePeriodEntry.set("subelement", diffSrcInfo.get("subelementid"));
        String prePeriodInStr = ResManager.loadKDString("成本：%1$s","AllocRptHelper_5","fi-calx-algox");
        prePeriodEntry.set("instr", String.format(prePeriodInStr, diffSrcInfo.get("begindiffamt")));
        prePeriodEntry.set("outamt", BigDecimal.ZERO);
        prePeriodEntry.set("outbillqty", BigDecimal.ZERO);

        //本期差异
        DynamicObject currPeriodEntry = entrys.addNew();
        currPeriodEntry.set("createtype", diffSrcInfo.get("difftype"));
        currPeriodEntry.set("seq", seq++);
        currPeriodEntry.set("billtypestr", ResManager.loadKDString("本期转入差异","AllocRptHelper_6","fi-calx-algox"));
        currPeriodEntry.set("element", diffSrcInfo.get("elementid"));
        currPeriodEntry.set("subelement", diffSrcInfo.get("subelementid"));
        String currPeriodInStr = ResManager.loadKDString("成本：%1$s","AllocRptHelper_7","fi-calx-algox" );
        currPeriodEntry.set("instr", String.format(currPeriodInStr, diffSrcInfo.get("diffamt")));
        currPeriodEntry.set("outamt", BigDecimal.ZERO);
        currPeriodEntry.set("outbillqty", BigDecimal.ZERO);


        //期末差异，用于存放分摊完成后，剩余差异
        DynamicObject balanceEntry = entrys.addNew();
        balanceEntry.set("createtype", diffSrcInfo.get("difftype"));
        // The +99 leaves room for allocation rows of the same type and subelement, whose seq grows
        // with the bill's row count, so that they sort before the balance row.
        balanceEntry.set("seq", seq + 99);
        balanceEntry.set("billtypestr", ResManager.loadKDString("期末差异","AllocRptHelper_8","fi-calx-algox") );
        balanceEntry.set("element", diffSrcInfo.get("elementid"));
        balanceEntry.set("subelement", diffSrcInfo.get("subelementid"));
        String balanceStr = ResManager.loadKDString("成本：%1$s","AllocRptHelper_9","fi-calx-algox");
        // The balance is the total difference minus the amount already allocated. For example,
        // 1000 - 800 gives 200, and a missing allocated total leaves the full 1000. totaldiffamt
        // must be a BigDecimal, or the cast throws. The value is fixed when the row is created and
        // is not recalculated by updateRptInfo.
        balanceEntry.set("balancestr", String.format(balanceStr,
                ((BigDecimal)diffSrcInfo.get("totaldiffamt")).subtract(diffAllocTotalAmt == null ? BigDecimal.ZERO : diffAllocTotalAmt)));
        balanceEntry.set("outamt", BigDecimal.ZERO);
        balanceEntry.set("outbillqty", BigDecimal.ZERO);
    }

    /**
     * The text uses billqty no matter what the carry rule is, so it can show a different quantity
     * from the parent row's outbillqty.
     */
    private static void addRptDetail(DynamicObject adjBillEntry, Map<String, Object> diffSrcInfo, Map<String, Object> diffBillResultInfo) {
        DynamicObjectCollection detailEntrys = adjBillEntry.getDynamicObjectCollection("subentryentity");
        DynamicObject detailEntry = detailEntrys.addNew();
        String dtoutstr = ResManager.loadKDString("单据编号：%1$s，分摊差异：%2$s = %3$s*%4$s","AllocRptHelper_10","fi-calx-algox");
        detailEntry.set("dtoutstr", String.format(dtoutstr, diffBillResultInfo.get("outbillno"), diffBillResultInfo.get("allocedAmt"),
                diffSrcInfo.get("diffRate"), diffBillResultInfo.get("billqty")));
        detailEntry.set("costadjbillno", diffBillResultInfo.get("costadjbillno"));
        detailEntry.set("dtoutbillqty", BigDecimal.ZERO);
    }

    /**
     * Returns the first row whose bill type, difference type and subelement all match, or null.
     * The summary rows have no billtypeid set, so they are not expected to match a real bill type.
     */
    private static DynamicObject getExistRptEntry(DynamicObjectCollection entrys, Map<String, Object> diffSrcInfo, Map<String, Object> diffBillResultInfo) {
        if (entrys.isEmpty()) {
            return null;
        }
        String outBillTypeId = diffBillResultInfo.get("outbilltypeid").toString();
        String diffType = diffSrcInfo.get("difftype").toString();
        String subelementId = diffSrcInfo.get("subelementid").toString();
        for (DynamicObject entry : entrys) {
            if (entry.getString("billtypeid").equals(outBillTypeId) && entry.getString("createtype").equals(diffType)
                    && entry.getString("subelement").equals(subelementId)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Only the opening-difference row is looked for as a marker for the whole summary set. It is
     * found by comparing its localized label, so this resource text must resolve to the same
     * string that addDefualtEntry stored, or a second set of summary rows will be added.
     */
    private static DynamicObject getExistRptDefaultEntry(DynamicObjectCollection entrys, Map<String, Object> diffSrcInfo, Map<String, Object> diffBillResultInfo) {
        if (entrys.isEmpty()) {
            return null;
        }
        String diffType = diffSrcInfo.get("difftype").toString();
        String subelementid = diffSrcInfo.get("subelementid").toString();
        for (DynamicObject entry : entrys) {
            if (ResManager.loadKDString("期初差异","AllocRptHelper_11","fi-calx-algox" )
                    .equals(entry.getString("billtypestr")) && entry.getString("createtype").equals(diffType)
                    && entry.getString("subelement").equals(subelementid)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * A new difference type or subelement on an existing bill first gets its own four summary
     * rows, using the allocated total passed for this result, and then an allocation row. If a row
     * for that bill type already exists, amounts and quantities are added to it instead.
     */
    private static void updateRptInfo(DynamicObject allocRptInfo, Map<String, Object> diffSrcInfo, Map<String, Object> diffBillResultInfo,
                                      BigDecimal diffAllocTotalAmt, DiffAllocParamter allocParam) {
        DynamicObjectCollection entrys = allocRptInfo.getDynamicObjectCollection("entryentity");
        // 默认分录不存在时先生成
        DynamicObject defaultEntry = getExistRptDefaultEntry(entrys, diffSrcInfo, diffBillResultInfo);
        if (defaultEntry == null) {
            addDefualtEntry(allocRptInfo, diffSrcInfo, diffBillResultInfo, diffAllocTotalAmt);
        }
        DynamicObject currEntry = getExistRptEntry(entrys, diffSrcInfo, diffBillResultInfo);
        if (currEntry == null) {
            addAllocRptEntry(allocRptInfo, diffSrcInfo, diffBillResultInfo, allocParam);
        } else {
            BigDecimal outamt = currEntry.getBigDecimal("outamt");
            // Here both values are cast directly, so allocedAmt and the carry field must already
            // be BigDecimal. For example, an existing 100 and qty 10 plus 50 and 5 gives 150 and
            // 15, and the text is rewritten with the totals.
            BigDecimal currAllocedAmt = (BigDecimal) diffBillResultInfo.get("allocedAmt");
            currEntry.set("outamt", outamt.add(currAllocedAmt));
            BigDecimal outBillQty = currEntry.getBigDecimal("outbillqty");
            BigDecimal currBillQty = (BigDecimal) diffBillResultInfo.get(getCarryField(allocParam));
            currEntry.set("outbillqty", outBillQty.add(currBillQty));
            String outStr = ResManager.loadKDString("成本：%1$s = %2$s*%3$s","AllocRptHelper_12","fi-calx-algox" );
            currEntry.set("outstr", String.format(outStr, outamt.add(currAllocedAmt),
                    diffSrcInfo.get("diffRate"), outBillQty.add(currBillQty)));
            // As on creation, per-bill detail rows are added only for allocation model "A".
            if ("A".equals(allocParam.getAllocModel())) {
                addRptDetail(currEntry, diffSrcInfo, diffBillResultInfo);
            }
        }
    }

    public static String getCarryField(DiffAllocParamter param) {
        // Carry rule "A" selects base quantity; any other value, including null, selects standard
        // cost.
        return "A".equals(param.getCarryRule()) ? "baseqty" : "standardcost";
    }

    /**
     * The base is the sum of the difference type's char codes times 100000, plus the integer after
     * the first 13 characters of the subelement id. For example, type "A" (65) and id
     * "1234567890123045" give 6,500,000 + 45 = 6,500,045. The id must be longer than 13
     * characters, with a tail that fits an int, or parseInt throws.
     */
    private static int getRptEntrySeq(String createType, Object subelementid) {
        char[] createTypes = createType.toCharArray();
        int seq = 0;
        for (int index = 0; index < createTypes.length; index++) {
            char createTypeChar = createTypes[index];
            seq = seq + createTypeChar;
        }
        // 取子要素id第13位之后的部分
        return seq * 100000 + Integer.parseInt(subelementid.toString().substring(13));
    }
}
