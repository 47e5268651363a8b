/*
 * Builds standard cost difference bills in memory from cost record rows, writes them to the "cal"
 * database in batches, and can then run an audit on them. For each row, genStdCostDiffBill calls
 * the header, entry and detail steps in that order. All three steps share the stdCostDiffBills
 * map. Its key is the cost record head id plus the material id, and each key holds a list of bill
 * models; a new model is started once the last one holds more than 1000 entries.
 * saveStdCostDiffBillToDB turns every model into header, language and entry rows, and
 * auditCostAdjust submits "audit" on bill ids with the collected detail params.
 */
package kd.fi.calx.algox.diff.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.calx.algox.accounttype.LocalRow;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.constant.CostAdjustBilCreateTypeEnum;
import kd.fi.calx.algox.diff.CostAdjustDetailParams;
import kd.fi.calx.algox.diff.EntityExInfo;
import kd.fi.calx.algox.diff.model.StdCostDiffBillModel;
import kd.fi.calx.algox.groupbill.GroupBillHolder;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;

public class MITStdDiffCostAdjustBillHelper {

    protected RowMeta rowMeta;

    /**
     * The order of these thirteen codes fixes entry slots 23 to 35 (G is 23, H is 24, and so on to
     * Y at 35), which match the FDiff_G to FDiff_Y columns of the entry insert; T is ninth and
     * lands in slot 31.
     */
    protected static final String diffTypes ="G,H,K,P,Q,R,M,S,T,C,X,W,Y";

    /**
     * Field names that dealJsonData writes as the "index" array beside each detail value array.
     */
    private static final String[] indexStrs =new String[] {"id","seq","sub_material","costelement","costsubelement","sub_currency","sub_adjustamt",
            "ddiff_g","ddiff_h","ddiff_k","ddiff_p","ddiff_q","ddiff_r","ddiff_m","ddiff_s","ddiff_t","ddiff_c","ddiff_x","ddiff_w","ddiff_y",
            "sub_material_id","costelement_id","costsubelement_id","sub_currency_id"};

    /**
     * Extension field infos of cal_stdcostdiffbill, loaded once per helper instance. Their order
     * ties entry slot 57+i to the i-th extra column and placeholder in the entry insert, so both
     * loops must walk this list the same way.
     */
    private List<EntityExInfo>entityExInfos =new ExFieldHelper().getEntityExInfos("cal_stdcostdiffbill");

    private static final Log logger = LogFactory.getLog(MITStdDiffCostAdjustBillHelper.class);
    /**
     * Runs the three steps for one row, and their order is required: the header step creates the
     * model list for the row's key, the entry step reads the last model of that list, and the
     * detail step only proceeds when it finds the row's entry in one of the models.
     */
    public void genStdCostDiffBill(LocalRow row,
                                   Map<Long, DynamicObject> idAndCostRecord,
                                  Map<Long, DynamicObject> entryIdAndCostRecordEntry,
                                  Map<String, List<StdCostDiffBillModel>> stdCostDiffBills,
                                  List<CostAdjustDetailParams> params,
                                  Map<Long, Long> elementCache_subIdAndId,
                                   BigDecimal diff,Map<String,BigDecimal> costRecordGroupIdAndSubElementAmt,
                                   Map<String,BigDecimal> idsAndSubElement,
                                   GroupBillHolder groupBillHolder) {
        dealStdCostBillHeader(row,idAndCostRecord, entryIdAndCostRecordEntry,stdCostDiffBills);

        dealStdCostBillEntry(row,idAndCostRecord, entryIdAndCostRecordEntry,stdCostDiffBills,diff);

        dealStdCostBillDetail(row, idAndCostRecord,entryIdAndCostRecordEntry,stdCostDiffBills,
                params, elementCache_subIdAndId, costRecordGroupIdAndSubElementAmt,
                idsAndSubElement,groupBillHolder);

    }

    /**
     * 处理标准成本差异单单头
     */
    private void dealStdCostBillHeader(LocalRow row,
                                     Map<Long, DynamicObject> idAndCostRecord,
                                     Map<Long, DynamicObject> entryIdAndCostRecordEntry,
                                     Map<String, List<StdCostDiffBillModel>> costAdjustBills) {

        Long headid = row.getHeadid();
        DynamicObject costRecord = idAndCostRecord.get(headid);

        //TODO 先写表头，后写表体。 单据已经存在，则直接写表体；没有，则需要先写表头

        String headerKey = getStdCostDiffBillHeadKey(row,entryIdAndCostRecordEntry);

        List<StdCostDiffBillModel> costAdjustBillModels = costAdjustBills.get(headerKey);

        // The first row for a key starts a list holding one empty model. Later rows return early
        // unless the last model already has more than 1000 entries. For example, with 1000 entries
        // it returns and the entry step may add a 1001st; the next new row then sees 1001 and a
        // fresh model with its own header is appended.
        if (costAdjustBillModels == null) {
            costAdjustBillModels = new ArrayList<>(16);
            costAdjustBillModels.add(new StdCostDiffBillModel());
            costAdjustBills.put(headerKey,costAdjustBillModels);
        } else {
            if (costAdjustBillModels.get(costAdjustBillModels.size()-1).getEntrys().size() <= 1000) {
                return;
            } else {
                costAdjustBillModels.add(new StdCostDiffBillModel());
            }
        }

        // The 22 slots follow the 22 placeholders of the t_cal_stdcostdiff insert in column order;
        // fcalstatus is written there as the literal 'A'.
        Object[] head = new Object[22];
        costAdjustBillModels.get(costAdjustBillModels.size()-1).setHeaders(head);
        // The four slots match FID, FPKID, FLOCALEID and FREMARK of the language table insert.
        Object[] head_l = new Object[4];
        costAdjustBillModels.get(costAdjustBillModels.size()-1).setHeaders_l(head_l);
        // This one generated id becomes FID of the header, FID of its language row, and slot 0 of
        // every entry added to this model.
        long costAdjustId = DBServiceHelper.genLongIds("cal_stdcostdiffbill",1)[0];

        head[0] = costAdjustId;
        head_l[0]= costAdjustId;
        head_l[1]= DBServiceHelper.genStringIds("t_cal_costadjustbill_l",1)[0];

        head[1] = costRecord.get("period");
        head[2] = costRecord.get("calorg");
        head[3] = costRecord.get("costaccount");
        head[4] = "B";
        head[5] = "";
        // The bill type code is "A" by default and "B" only when the cost record's calbilltype is
        // "OUT"; it is stored in fbiztype.
        String costAdjustType = "A";
        String calbilltype = idAndCostRecord.get(headid).getString("calbilltype");
        if ("OUT".equals(calbilltype)) {
            costAdjustType = "B";
        }

        head[6] = costAdjustType;
        head[7] = costRecord.get("bizdate");
        head[8] = costRecord.get("bookdate");
        head[9] = costRecord.get("id");
        // Only "IN" records use the supplier type, with the supplier in slot 14. Every other
        // calbilltype, "OUT" included, uses the customer type with the customer.
        head[10] = "IN".equals(calbilltype) ? "bd_supplier" : "bd_customer";
        head[11] = CostAdjustBilCreateTypeEnum.CAL_OUT.getValue(); //创建方式
        head[12] = costRecord.get("localcurrency");
        head[13] = costRecord.get("adminorg");
        // 区分是否是存货调入单来看，supillier与customer的位置
        if("IN".equals(calbilltype)){
            head[14] = costRecord.get("supplier");
        }else {
            head[14] = costRecord.get("customer");
        }
        head_l[2]= ResManager.getLanguage();
        head_l[3]= "";
        // The bill number is built from the generated id with no code rule lookup, e.g. id 123
        // gives "CBTZ123".
        head[15] = "CBTZ" + costAdjustId;

        // Creator, modifier and auditor all get the current user and one shared timestamp.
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
     * 处理标准成本差异单分录
     */
    private void dealStdCostBillEntry(LocalRow row,Map<Long, DynamicObject> idAndCostRecord,
                                    Map<Long, DynamicObject> entryIdAndCostRecordEntry,
                                    Map<String, List<StdCostDiffBillModel>> stdCostDiffBills,BigDecimal diff) {


        Long headid = row.getHeadid();
        Long entryId = row.getEntryId();

        DynamicObject costRecordEntry = entryIdAndCostRecordEntry.get(entryId);
        DynamicObject costRecord = idAndCostRecord.get(headid);

        String headerKey = getStdCostDiffBillHeadKey(row,entryIdAndCostRecordEntry);

        List<StdCostDiffBillModel> StdCostDiffBillModels = stdCostDiffBills.get(headerKey);

        // 取最后一个单据模型
        StdCostDiffBillModel costAdjustBillModel = StdCostDiffBillModels.get(StdCostDiffBillModels.size()-1);

        // The entry key joins cost record id and entry id, e.g. "100@200". The same key is rebuilt
        // in dealStdCostBillDetail to find this array again.
        String entryKey = costRecord.get("id").toString() + "@" + costRecordEntry.get("entry.id");
        Object[] entry = costAdjustBillModel.getEntrys().get(entryKey);
        // A repeat key in the last model resets all thirteen diff slots to zero except T, which
        // gets the new diff, and sets the total to that diff. A second diff therefore replaces the
        // first one instead of adding to it.
        if(entry != null){
            int index=1;
            BigDecimal totalDiff = BigDecimal.ZERO ;
            for(String  diffType:diffTypes.split(",")){
                BigDecimal currAdjAmt= BigDecimal.ZERO ;
                if("T".equals(diffType)){
                    currAdjAmt = diff;
                }
                entry[22+index++] = currAdjAmt;
                totalDiff = totalDiff.add(currAdjAmt);
            }
            entry[22] = totalDiff;
            return;
        }

        // Has 57 fixed slots plus one per extension field.
        entry = new Object[57 + entityExInfos.size()];

        // The array is registered before it is filled; later writes still show in the model
        // because the map holds the array itself.
        costAdjustBillModel.getEntrys().put(entryKey, entry);
        long costAdjustEntryId = DBServiceHelper.genLongIds("t_cal_costadjustbillentry",1)[0];

        if (costAdjustBillModel != null) {
            entry[0] = costAdjustBillModel.getHeaders()[0];
            entry[1] = costAdjustEntryId;
            // Takes the model's running sequence and advances it, so fseq counts entries within
            // one bill model.
            entry[2] = costAdjustBillModel.getEntrySeq();
            costAdjustBillModel.setEntrySeq(costAdjustBillModel.getEntrySeq() + 1);
            entry[3] = costRecord.get("storageorgunit");
            entry[4] = costRecordEntry.get("entry.material");
            entry[5] = costRecordEntry.get("entry.mversion");
            entry[6] = costRecordEntry.get("entry.assist");
            entry[7] = costRecordEntry.get("entry.lot");
            entry[8] = costRecordEntry.get("entry.baseunit");
            entry[9] = costRecordEntry.get("entry.warehouse");
            entry[10] = costRecordEntry.get("entry.location");
            entry[11] = costRecordEntry.get("entry.invtype");

            entry[12] = costRecord.get("biztype");
            entry[13] = costRecordEntry.get("entry.invstatus");
            entry[14] = costRecordEntry.get("entry.ownertype");
            entry[15] = costRecordEntry.get("entry.owner");
            entry[16] = costRecordEntry.get("entry.project");
            entry[17] = costRecordEntry.get("entry.tracknumber");
            entry[18] = costRecordEntry.get("entry.configuredcode");
            entry[19] = costRecordEntry.get("entry.calrange");
            entry[20] = costRecordEntry.get("entry.caldimension");
            entry[21] = costRecordEntry.get("entry.accounttype");

            // Only T carries an amount. For example, diff 5.00 gives entry[31] = 5.00, the other
            // twelve diff slots 0, and entry[22] (fadjustamt) = 5.00.
            int index=1;
            BigDecimal totalDiff = BigDecimal.ZERO ;
            for(String  diffType:diffTypes.split(",")){
                BigDecimal currAdjAmt= BigDecimal.ZERO ;
                if("T".equals(diffType)){
                    currAdjAmt = diff;
                }
                entry[22+index++] = currAdjAmt;
                totalDiff = totalDiff.add(currAdjAmt);
            }
            // 差异调整额合计
            entry[22] = totalDiff;

            // Slots 36 to 56 follow the finvbillid to fstocktypeid columns. The two date slots
            // stay null, slot 52 (fsubentryentity) is never set, and the 'C' and 'A' status
            // columns sit between slots 52 and 53 as literals in the SQL.
            entry[36] = costRecord.get("id");
            entry[37] = costRecordEntry.get("entry.id");
            entry[38] = costRecord.get("billnumber");
            entry[39] = "cal_stdcostdiffbill";
            entry[40] =  costRecordEntry.get("entry.seq");
            entry[41] = null;
            entry[42] = null;
            entry[43] = headid;
            entry[44] = costRecord.getString("billno");
            entry[45] = 0L;
            entry[46] = 0;
            entry[47] ="cal_costrecord_subentity";
            entry[48] = costRecord.get("biztype");
            entry[49] = costRecord.get("transtype");
            entry[50] = costRecordEntry.get("entry.queuetype");
            entry[51] = costRecordEntry.get("entry.signnum");
            entry[53] = costRecordEntry.get("entry.ecostcenter");
            entry[54] = costRecordEntry.get("entry.productline");
            entry[55] = costRecordEntry.get("entry.noupdatecalfields");
            entry[56] = costRecordEntry.get("entry.stocktype");

            // Extension values are read from the cost record entry only for fields that the diff
            // bill metadata defines; the others stay null.
            MainEntityType stdCostDffBillEntityType = MetadataServiceHelper.getDataEntityType("cal_stdcostdiffbill");
            for (int i = 0; i < entityExInfos.size(); i++){
                entry[57 + i] = getExFieldValue(costRecordEntry,stdCostDffBillEntityType,entityExInfos.get(i).getPropertyName());
            }

        }

    }

    /**
     * Looks up the field on the target entity type and, if it exists there, reads the same-named
     * field under the source "entry." prefix; otherwise returns null.
     */
    public static Object getExFieldValue(DynamicObject costRecordEntry, MainEntityType stdCostDffBillEntityType, String exField) {
        IDataEntityProperty  srcProperty = stdCostDffBillEntityType.findProperty(exField);
        if (srcProperty !=null) {
            return costRecordEntry.get("entry."+exField);
        }
        return null;
    }
    /**
     * For each sub-element amount on the row, this compares the amount with the standard amount
     * plus the cost record amount, and queues a detail param carrying the difference when it is
     * nonzero.
     */
    private void dealStdCostBillDetail(LocalRow row, Map<Long, DynamicObject> idAndCostRecord,
                                     Map<Long, DynamicObject> entryIdAndCostRecordEntry,
                                     Map<String, List<StdCostDiffBillModel>> stdCostDiffBills,
                                    List<CostAdjustDetailParams> params,
                                      Map<Long, Long> elementCache_subIdAndId,
                                     Map<String,BigDecimal> costRecordGroupIdAndSubElementAmt, Map<String,BigDecimal> idsAndSubElementAmt,
                                       GroupBillHolder groupBillHolder) {

        Long headid = row.getHeadid();
        Long entryId = row.getEntryId();


        DynamicObject costRecord = idAndCostRecord.get(headid);
        DynamicObject costRecordEntry = entryIdAndCostRecordEntry.get(entryId);
        // row 中二级成本金额差
        Map<Long, BigDecimal> elementCostMap = row.getElementCostMap();
        for (Map.Entry<Long, BigDecimal> entrySet : elementCostMap.entrySet()) {
            Long subElementId = entrySet.getKey();
            BigDecimal amt = entrySet.getValue();
            //TODO 根据头id、分录id、二级成本要素id 分组金额
            String groupDetailKey = headid+"#"+entryId+"#"+subElementId; //头id+分录id+二级成本要素id

            // A missing key counts as zero, so a sub-element absent from both maps gets its whole
            // row amount as the difference.
            BigDecimal stdAmt = idsAndSubElementAmt.get(groupDetailKey) == null ? BigDecimal.ZERO :idsAndSubElementAmt.get(groupDetailKey);

            BigDecimal costRecordAmt = costRecordGroupIdAndSubElementAmt.get(groupDetailKey) == null ? BigDecimal.ZERO : costRecordGroupIdAndSubElementAmt.get(groupDetailKey);


            // 原金额 = 标准金额 + 核算记录金额
            BigDecimal oldAmt = stdAmt.add(costRecordAmt);
            DiffAllocHelper.writeLog(
                    logger,
                    "groupKey : {},cost : {}, std : {},costrecord : {}",
                    groupDetailKey,oldAmt,stdAmt,costRecordAmt
            );

            // 调整差异 = row中二级要素的金额 - 原金额
            BigDecimal diffAmount = amt.subtract(oldAmt);

            String headerKey = getStdCostDiffBillHeadKey(row,entryIdAndCostRecordEntry);
            List<StdCostDiffBillModel> stdCostDiffBillModels = stdCostDiffBills.get(headerKey);
            String entryKey = costRecord.get("id").toString() + "@" + costRecordEntry.get("entry.id");

            Object[] entry = null;

            StdCostDiffBillModel currStdCostDiffBillModel = null;
            // Scans every model under the key; if more than one holds the entry key, the last
            // match wins.
            for(StdCostDiffBillModel stdCostDiffBillModel :stdCostDiffBillModels){
                if (stdCostDiffBillModel.getEntrys().containsKey(entryKey)) {
                    currStdCostDiffBillModel=stdCostDiffBillModel;
                    entry= stdCostDiffBillModel.getEntrys().get(entryKey);
                }
            }

            long detailId = DBServiceHelper.genLongIds("t_cal_costadjust_detail",1)[0];


            // This return leaves the whole method, so when the entry is missing, any sub-elements
            // that have not yet been handled for this row are skipped too.
            if(entry == null){
                return ;
            }


            // On a cache miss, one query loads element and sub-element pairs for every sub-element
            // of this row that is not yet cached, and later rows reuse the map. A sub-element
            // without a detail record stays uncached, which leaves costElementId null.
            if(elementCache_subIdAndId.get(subElementId) == null){
                Set<Long> existKeys = new HashSet<>(elementCache_subIdAndId.keySet());

                Set<Long> queryKeys = new HashSet<>(elementCostMap.keySet());
                queryKeys.removeAll(existKeys);
                DynamicObject[] elementDynamicObjects = BusinessDataServiceHelper.load(
                        "cad_elementdetail",
                        "element,subelement",
                        new QFilter[]{new QFilter("subelement.id","in",queryKeys)},null);
                Stream.of(elementDynamicObjects).forEach((elementDetail) -> {
                    Long l = elementCache_subIdAndId.put(elementDetail.getDynamicObject("subelement").getLong("id"), elementDetail.getDynamicObject("element").getLong("id"));
                });
            }

            Long costElementId = elementCache_subIdAndId.get(subElementId);

            int index=1;
            BigDecimal totalDiff = BigDecimal.ZERO ;
            for(String  diffType:diffTypes.split(",")){
                BigDecimal currAdjAmt= BigDecimal.ZERO ;
                if("T".equals(diffType)){
                    currAdjAmt = diffAmount;
                }
                totalDiff = totalDiff.add(currAdjAmt);
            }

            CostAdjustDetailParams param = new CostAdjustDetailParams();
            // Slot 1 holds the entry id generated in dealStdCostBillEntry, which links the detail
            // param to its bill entry.
            if (currStdCostDiffBillModel != null) {
                Object[] entrys = currStdCostDiffBillModel.getEntrys().get(entryKey);
                Long entryid=Long.valueOf(entrys[1].toString());
                param.setEntryid(entryid);
            }
            param.setCostElementId(costElementId);
            param.setCostSubElementId(subElementId);
            param.setAdjustAmt(BigDecimal.ZERO);
            // The amount starts at zero and only a nonzero difference replaces it. Only params
            // with a nonzero amount reach the list, so sub-elements without a difference produce
            // no detail.
            if(diffAmount.compareTo(BigDecimal.ZERO)!=0){
                param.setAdjustAmt(diffAmount);
            }
            BigDecimal adjustAmt = param.getAdjustAmt();
            if(adjustAmt.compareTo(BigDecimal.ZERO)!=0){
                CalStdcostdiffbillHelper.setParamSubDdiffAmt(
                        "T",
                        adjustAmt,
                        param
                );
                params.add(param);
            }
        }
    }



    /**
     * 标准成本差异单入库
     */
    public void saveStdCostDiffBillToDB (Map<String,List<StdCostDiffBillModel>> stdCostDiffBills ) {

        // The batch size comes from a calculation DB parameter; Guava's Lists.partition below
        // rejects a size below 1.
        int batch_size = CalDbParamServiceHelper.getInteger(CalDbParamConstant.BALUPDATE_BATCHSIZE);

        StringBuilder headInsertSql = new StringBuilder();
        headInsertSql.append("insert into t_cal_stdcostdiff(");
        headInsertSql.append("FID,fperiodid,forgid,fcostaccount,fbillstatus,");
        headInsertSql.append("fbillsrctype,fbiztype,fbizdate,fbookdate,fsrcbilltypeid,");
        headInsertSql.append("fcstypeid,fcreatetype,fcurrencyid,fadminorgid,");
        headInsertSql.append("fcustsupplierid,fbillno,fcreatorid,fcreatetime,fmodifierid,");
        headInsertSql.append("fmodifytime,fauditorid,fauditdate,fcalstatus)");

        headInsertSql.append("values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,'A')");

        StringBuilder headInsertSql_l = new StringBuilder();
        headInsertSql_l.append("insert into t_cal_stdcostdiff_l(");
        headInsertSql_l.append("FID,FPKID,FLOCALEID,FREMARK)");

        headInsertSql_l.append("values(?,?,?,?)");


        StringBuilder entryInsertSql = new StringBuilder();
        entryInsertSql.append("insert into t_cal_stdcostdiffentry(");
        entryInsertSql.append("fid,fentryid,fseq,fstorageorgunitid,fmaterialid,");
        entryInsertSql.append("fmversionid,fauxpropertyid,flot,fbaseunitid,fwarehsouseid,");
        entryInsertSql.append("flocationid,finvtypeid,finvbilltype,finvstatusid,fownertype,");
        entryInsertSql.append("fownerid,fprojectid,ftracknumberid,fconfiguredcodeid,fcalrangeid,");
        entryInsertSql.append("fcaldimensionid,faccounttype,fadjustamt,FDiff_G,FDiff_H,");
        entryInsertSql.append("FDiff_K,FDiff_P,FDiff_Q,FDiff_R,FDiff_M,");
        entryInsertSql.append("FDiff_S,FDiff_T,FDiff_C,FDiff_X,FDiff_W,");
        entryInsertSql.append("FDiff_Y,finvbillid,finvbillentryid,finvbillnum,finvbizentityobject,");
        entryInsertSql.append("finventryseq,finvbizdate,finvauditdate,fsrcbillid,fsrcbillnum,");
        entryInsertSql.append("fsrcbillentryid,fsrcentryseq,fsrcbizentityobject,finvbiztypeid,ftranstype,");
        entryInsertSql.append("fqueuetype,fsignnum,fsubentryentity,fentrystatus,fecalstatus,");
        entryInsertSql.append("fecostcenterid,fproductlineid,fnoupdatecalfields,fstocktypeid");


        // Extra columns are appended in list order to match entry slots 57+i.
        for(int index=0;index < entityExInfos.size();index++){
            entryInsertSql.append(",").append(entityExInfos.get(index).getDbField());
        }

        entryInsertSql.append(")");

        entryInsertSql.append("values(?,?,?,?,?,?,?,?,?,?,");
        entryInsertSql.append("?,?,?,?,?,?,?,?,?,?,");
        entryInsertSql.append("?,?,?,?,?,?,?,?,?,?,");
        entryInsertSql.append("?,?,?,?,?,?,?,?,?,?,");
        entryInsertSql.append("?,?,?,?,?,?,?,?,?,?,");
        // The seven trailing items are fsignnum, fsubentryentity and fsrcbizentityobject-adjacent
        // values ending the 57 bound slots: three placeholders, the literal statuses 'C' and 'A',
        // then four placeholders for slots 53 to 56.
        entryInsertSql.append("?,?,?,'C','A',?,?,?,?");
        for (int index=0;index < entityExInfos.size();index++) {
            entryInsertSql.append(",?");
        }
        entryInsertSql.append(")");



        
        DBRoute route = new DBRoute("cal");
        List<Object[]> heads = new ArrayList<>(16);
        List<Object[]> heads_l = new ArrayList<>(16);
        // A set of arrays compares by identity, so it holds each entry array once; its order is
        // not kept, but each row carries its own fseq.
        Set<Object[]> entrys = new HashSet<>(16);



        // Flattens every model of every key into three row lists: header rows, language rows and
        // entry rows.
        for (Map.Entry<String, List<StdCostDiffBillModel>> stdCostDiffBillModelsMap : stdCostDiffBills.entrySet()) {

            for(StdCostDiffBillModel stdCostDiffBillModel:stdCostDiffBillModelsMap.getValue()){
                heads.add(stdCostDiffBillModel.getHeaders());
                heads_l.add(stdCostDiffBillModel.getHeaders_l());
                entrys.addAll(stdCostDiffBillModel.getEntrys().values());
            }
            
        }

        // Headers, then language rows, then entries are inserted in partitions, each partition in
        // its own new transaction. For example, 2500 rows with a batch size of 1000 give batches
        // of 1000, 1000 and 500.
        Lists.partition(heads,batch_size).forEach( list ->{
            try (TXHandle handler = TX.requiresNew()){
                DB.executeBatch(route,headInsertSql.toString(),list);
            }
        });

        Lists.partition(heads_l,batch_size).forEach( list ->{
            try (TXHandle handler = TX.requiresNew()){
                DB.executeBatch(route,headInsertSql_l.toString(),list);
            }
        });


        Lists.partition(Lists.newArrayList(entrys),batch_size).forEach( list ->{
            try (TXHandle handler = TX.requiresNew()){
                DB.executeBatch(route,entryInsertSql.toString(),list);
            }
        });

    }

    /**
     * On the first call, builds {"data":[detailVals],"index":indexStrs} as a JSON string. On later
     * calls, parses the existing string and appends one more value array to "data".
     */
    private Object dealJsonData(Object val, Object[] detailVals) {
        if (val == null) {
            JSONObject valJson = new JSONObject();
            JSONArray datas = new JSONArray();
            datas.add(detailVals);
            valJson.put("data",datas);
            valJson.put("index",JSON.toJSON(indexStrs));
            val = valJson.toJSONString();

        } else {
            JSONObject vaJson =JSON.parseObject(val.toString());
            JSONArray data = vaJson.getJSONArray("data");
            data.add(detailVals);
            val = vaJson.toString();
        }
        return val;
    }

    /**
     * Groups bills by cost record head id and material, e.g. "100#555". Entries of one cost record
     * with different materials go to separate bills. The row's entry id must be present in the
     * map.
     */
    private String getStdCostDiffBillHeadKey(LocalRow row, Map<Long, DynamicObject> entryIdAndCostRecordEntry) {
        StringBuilder headKey = new StringBuilder();
        Long headid = row.getHeadid();
        Long entryId = row.getEntryId();

        Long materialId = entryIdAndCostRecordEntry.get(entryId).getLong("entry.material");

        headKey.append(headid).append("#");
        headKey.append(materialId);

        return headKey.toString();
    }

    /**
     * Asks the code rule service for a number and falls back to the current time in milliseconds
     * when the result is empty or blank.
     */
    private String createBillNo(DynamicObject bill, String orgId) {
        String billNo = CodeRuleServiceHelper.getNumber(null,bill,orgId);
        if (StringUtils.isEmpty(billNo) || "".equals(billNo.trim())) {
            billNo = String.valueOf(System.currentTimeMillis());
        }
        return billNo;
    }

    /**
     * Does nothing for null or empty ids. Otherwise it audits the bills with the detail params
     * serialized to JSON under "CostAdjustDetailParms", with the rights and validation flags set.
     * On failure it throws one exception that joins a localized prefix, the result message and
     * every error or validation message, each followed by a newline.
     */
    public void auditCostAdjust(Long[] newDiffBills, List<CostAdjustDetailParams> paramsList) {
        if(newDiffBills == null || newDiffBills.length == 0){
            return;
        }
        OperateOption option = OperateOption.create();

        String params = SerializationUtils.toJsonString(paramsList);

        option.setVariableValue("CostAdjustDetailParms", params);
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("ignoreValidation", "true");

        OperationResult result = OperationServiceHelper.executeOperate("audit", "cal_stdcostdiffbill", newDiffBills, option);

        if (!result.isSuccess()) {

            StringBuilder msg = new StringBuilder();

            msg.append(ResManager.loadKDString("成本调整单审核失败：", "GPAPrevCostAdjustHelper_1",
                    "fi-calx-algox", new Object[0]));
            String errorMsg = result.getMessage();
            if (!StringUtils.isBlank(errorMsg)) {
                msg.append(errorMsg);
            }
            List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
            for(IOperateInfo error : errors) {
                OperateInfo operror = (OperateInfo)error;
                msg.append(operror.getMessage()).append('\n');
            }
            throw new KDBizException(msg.toString());
        }
    }

}
