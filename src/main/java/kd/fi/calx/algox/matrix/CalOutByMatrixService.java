/*
 * Computes outbound unit costs for a costing run and writes them back to bills. It builds
 * per-domain cost and quantity totals, prices linked domains in sort-list order, and then writes
 * the resulting bill costs and adjustment differences. The constructor caches matrix parameters
 * and calculation ranges in the shared CommonInfo. calCulateOut then drives a fixed pipeline:
 * process existing adjustment bills, sum fixed costs, sum transfers, compute prices, update bills,
 * apportion differences, handle split bills, write the report, persist and emit the result.
 * Earlier steps store intermediate DataSetX values in fields that later steps read, so the steps
 * must run in calCulateOut's order within one JobSession. close releases the factory's
 * business-group resources afterwards.
 */
package kd.fi.calx.algox.matrix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algo.output.IgnoreOutput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.calx.algox.CalCulateOutParams;
import kd.fi.calx.algox.CalOutDataRangeHolder;
import kd.fi.calx.algox.CalRange;
import kd.fi.calx.algox.CostAccount;
import kd.fi.calx.algox.accounttype.AccountTypeEnum;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.function.CommonInfo;
import kd.fi.calx.algox.function.CostAdjustDeleteFunction;
import kd.fi.calx.algox.helper.AcctGroupModelHelper;
import kd.fi.calx.algox.helper.CalBalanceModelHelper;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;
import kd.fi.calx.algox.helper.GPAPrevCostAdjustHelper;
import kd.fi.calx.algox.matrix.function.DealDiffFunctoin;
import kd.fi.calx.algox.matrix.function.DealDomainInfoFunction;
import kd.fi.calx.algox.matrix.function.DealGroupAdjFunction;
import kd.fi.calx.algox.matrix.function.DealMatrixFunction;
import kd.fi.calx.algox.matrix.function.DealMatrixRptFunction;
import kd.fi.calx.algox.matrix.function.DealOutDiffFunction;
import kd.fi.calx.algox.matrix.function.DealSortIdFunction;
import kd.fi.calx.algox.matrix.function.DealSplitRecordFunction;
import kd.fi.calx.algox.matrix.function.DealTranInPriceFunction;
import kd.fi.calx.algox.matrix.function.DealUpdateBillFunctoin;
import kd.fi.calx.algox.matrix.function.DealUpdateBillToDBFunctoin;
import kd.fi.calx.algox.matrix.function.MatrixDataInputFactory;
import kd.fi.calx.algox.matrix.function.ModFunction;
import kd.fi.calx.algox.matrix.function.SumBillData2RptFunction;
import kd.fi.calx.algox.matrix.function.TransInQtyFunction;
import kd.fi.calx.algox.matrix.helper.MatrixDesignCostHelper;
import kd.fi.calx.algox.util.DataSetUtil;

public class CalOutByMatrixService {

    private final CalCulateOutParams param;
    private CalOutDataRangeHolder holder;
    private MatrixDataInputFactory dataFactory;
    private CommonInfo commonInfo;

    /**
     * Base column list for doSameDataSetX, which appends the configured balance dimension fields
     * to it. It is reached only when getInterPeriodCostData or getBalanceData are called with
     * isSum false.
     */
    private final static String[] fixedFileds = new String[]{
            "id", "billno", "entryid", "calorg", "costaccount", "costaccountname", "calsystem", "calpolicy",
            "costtype", "costaccounttype", "calbilltype", "bizdate", "auditdate", "billnumber",
            "billtypenum", "billtypename", "bizbillid", "bizbillentryid", "calentryid", "rowtype",
            "queuetype", "signnum", "iscalculated", "periodid", "baseqty", "localcurrency",
            "amtprecision", "priceprecision", "isvoucher", "isfivoucher", "ispresent", "billstatus", "createtype",
            "actualcost", "materialcost", "fee", "processcost", "manufacturecost", "resource", "entryseq",
            "calrangeid", "baseunit", "qtyprecision", "ordercol", "costrecordentryid", "entrystatus", "subelementid",
            "cost", "fixedoutcost", "fixedincost", "begincost", "beginqty", "inqty", "outqty", "fixedoutqty", "materialGroupNo",
            "divideBasis", "divideBasisStr", "divideBasisValue", "calRange", "calDimension", "calDimensionStr", "calDimensionValue", "domainid"
    };
    //业务组成本记录数据
    private DataSetX fixGroupCostRecordX;
    /**
     * Balance rows with domain information attached, stored by getBalanceData before aggregation.
     * writeCalReport regroups them to take descriptive domain fields per domain and period, so the
     * report must run after dealFixedCost has filled this field.
     */
    private DataSetX balDomainDataX;

    /**
     * Set at the start of calCulateOut. Every helper that reads inputs through session depends on
     * that call having happened first.
     */
    private JobSession session;

    /**
     * Group-side columns appended to each cost record in getInterPeriodCostData.
     * TransInQtyFunction then groups on groupid, groupgroupno and subelementid.
     */
    private final static String[] groupFields = new String[]{"groupgroupno", "grouptype", "groupid", "iscompleted", "groupweight", "groupoccupiedqty"};

    /**
     * Final output columns, kept in this order so they line up with the headid, entryid,
     * billtypenum layout built in commitCalculate.
     */
    private final static String[] fields = new String[]{"id", "entryid", "billtypenum"};

    /**
     * Read once at construction. When true, addBookDateFilter also applies a lower book-date
     * bound.
     */
    private Boolean isNewGroup = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ACCOUNTGROUP_NEWMODEL);

    //当期单据明细数据
    private DataSetX curAllBillDtlDx;
    /**
     * Not-calculated cost record entries. joinNotCalCostRecBill loads them on first need and
     * reuses them on later calls.
     */
    private DataSetX unCalCostRecDx = null;

    /**
     * Distinct key for the sort data in dealMatrix, applied only when the distinct parameter is
     * on.
     */
    private final String[] sortDataSels = new String[]{"domainid", "sortlistid", "groupno", "sortid", "material", "costaccount", "periodid", "calrange"};

    /**
     * Group record data loaded lazily by getGroupDataSetX and shared by its callers.
     */
    private DataSetX groupDataSetX = null;

    /**
     * Prepares shared state before any calculation. Matrix parameters are read once and put into
     * the CommonInfo parameter cache, where the row functions built later receive them. The
     * weighted-average and special-price account types are registered in the running mode map with
     * value 1. The calculation range map and the calculation end date are set on commonInfo.
     */
    public CalOutByMatrixService(CalCulateOutParams param, CalOutDataRangeHolder holder,CommonInfo commonInfo) {
        this.param = param;
        this.holder = holder;
        this.dataFactory = new MatrixDataInputFactory(holder, param,commonInfo);
        // Tells the input factory not to limit target bills to the current period.
        this.dataFactory.setOnlyCurPeriodTgtBill(false);
        this.commonInfo=commonInfo;

        commonInfo.getParamCache().putParamValue("matrix_change_one", CalDbParamServiceHelper.getBoolean("matrix_change_one"));
        commonInfo.getParamCache().putParamValue("matrix_adj_enddiff", CalDbParamServiceHelper.getBoolean("matrix_adj_enddiff"));
        commonInfo.getParamCache().putParamValue("matrix_log", CalDbParamServiceHelper.getBoolean("matrix_log"));
        commonInfo.getParamCache().putParamValue("matrix_domainid_log", CalDbParamServiceHelper.getString("matrix_domainid_log", null));
        commonInfo.getParamCache().putParamValue("matrix_new_resolve", CalDbParamServiceHelper.getBoolean("matrix_new_resolve"));
        commonInfo.getParamCache().putParamValue("matrix_cover_zero", CalDbParamServiceHelper.getBoolean("matrix_cover_zero"));
        commonInfo.getParamCache().putParamValue("matrix_cover_neg", CalDbParamServiceHelper.getBoolean("matrix_cover_neg"));
        commonInfo.getParamCache().putParamValue("matrix_neg_rpt_sta", CalDbParamServiceHelper.getString("matrix_neg_rpt_sta", null));
        commonInfo.getParamCache().putParamValue("matrix_use_outprice", CalDbParamServiceHelper.getBoolean("matrix_use_outprice", null));
        // Stored as Boolean.TRUE.equals of the parameter, so a missing value becomes false and
        // writeCalReport can unbox it directly.
        commonInfo.getParamCache().putParamValue(CalDbParamConstant.MATRIX_WRITE_DTLRPT, Boolean.TRUE.equals(CalDbParamServiceHelper.getBoolean(CalDbParamConstant.MATRIX_WRITE_DTLRPT, null)));
        commonInfo.getParamCache().putParamValue(CalDbParamConstant.MATRIX_SAMEVAR_USE_BEGININ, CalDbParamServiceHelper.getBoolean(CalDbParamConstant.MATRIX_SAMEVAR_USE_BEGININ, null));

        //加权平均
        commonInfo.getRunningModeMap().put(AccountTypeEnum.WEIGHTAVG.getValue(), 1);
        //特殊计价法
        commonInfo.getRunningModeMap().put(AccountTypeEnum.SPPRICE.getValue(), 1);

        initCalRange(commonInfo, holder);

        MatrixDesignCostHelper designCostHelper = new MatrixDesignCostHelper();
        designCostHelper.setCalEndDate(holder, commonInfo);
    }

    /**
     * Releases the business-group resources held by the input factory; call it once calCulateOut
     * no longer needs the factory.
     */
    public void close() {
        if (dataFactory != null)
            dataFactory.closeBizGroup();
    }

    /**
     * Runs the whole outbound calculation and returns the id of the output holding one row per
     * updated bill entry. The session is stored first because nearly every step reads its inputs
     * through it. dealFixedCost must precede dealTransQty, updateBillCost and writeCalReport,
     * because it fills fixGroupCostRecordX and balDomainDataX, which they read.
     */
    public String calCulateOut(CalCulateOutParams param,
                               CalOutDataRangeHolder holder, JobSession session) throws KDBizException {
        this.session = session;

        GPAPrevCostAdjustHelper costAdjustHelper = new GPAPrevCostAdjustHelper();
        costAdjustHelper.dealOutAdjustGpa(holder);

        // Adjustment bills created with types F or N are reduced per bill id. The result is
        // consumed only through the left join after updateBillCost.
        DataSetX costAdjustBizData = delCostAdjDs(session);
        //1.汇总业务组、结存、固定域的成本数据
        DataSetX fixedCostData = dealFixedCost(session, param);

        //2.计算转入转出数量和成本
        DataSetX transCostData = dealTransQty();

        //3.矩阵计算单价
        DataSetX matrixData = dealMatrix(fixedCostData, transCostData);

        //4.根据计算单价更新单据成本
        DataSetX updataBillData = updateBillCost(matrixData);
        // Only the bill columns are selected, so the row layout is unchanged. This join is the
        // only place the delCostAdjDs result enters the pipeline.
        updataBillData = updataBillData.leftJoin(costAdjustBizData)
                .on("entryid", "id")
                .select(updataBillData.getRowMeta().getFieldNames(), new String[]{});

        //5.计算单据调差
        DataSetX toDBBillData = dealDiff(updataBillData);
        //5.1、拆单处理
        dealSplitBill(toDBBillData);

        //6.写计算报告
        writeCalReport(fixedCostData, transCostData, toDBBillData);

        //7.调差金额反写到单据中
        toDBBillData = updateBillCostToDB(toDBBillData);
        // Trims the rows to id, entryid and billtypenum so they match the three-column layout
        // created in commitCalculate.
        toDBBillData = toDBBillData.select(fields);
        //8.输出结果集
        String resultId = commitCalculate(toDBBillData);

        return resultId;
    }

    /**
     * Reads adjustment bills whose createtype is F or N, the complement of the filter used in
     * getFixDomainUnionDataX. It groups them by bill id and hands each group to
     * CostAdjustDeleteFunction together with the balance calculator and running mode map.
     */
    private DataSetX delCostAdjDs(JobSession session) {
        QFilter createF = new QFilter("createtype", "in", new String[]{"F", "N"});
        DataSetX costAdjustBizData = session.fromInput(dataFactory.createCostAdjustBizDataInput(createF));
        costAdjustBizData = costAdjustBizData.groupBy(new String[]{"id"})
                .reduceGroup(new CostAdjustDeleteFunction(costAdjustBizData.getRowMeta(), commonInfo.getBalanceCalculator(), commonInfo.getRunningModeMap()));
        return costAdjustBizData;
    }

    //处理被拆分出来的单据
    private void dealSplitBill(DataSetX toDBBillData) {
        // Split records are matched to the computed bills by ancestor entry and element. Each
        // original entry gathers its child rows under renamed child columns, and entries without a
        // split child keep null child columns from the left join.
        DataSetX splitedAllData = session.fromInput(dataFactory.createAllSplitData());
        splitedAllData = distinctDx(splitedAllData, null);
        DataSetX splitUpdateData = toDBBillData.leftJoin(splitedAllData)
                .on("entryid", "ancestorentryid")
                .on("subelementid", "elementid")
                .select(DataSetUtil.getAllFieldStr(toDBBillData)
                        , new String[]{"writeoffperiod", "writeoffendperiod", "writeoffstatus", "id childheadid", "entryid childid", "parentid parentid"
                                , "baseqty childbaseqty", "issplit childissplit", "isvoucher childisvoucher", "signnum groupsignnum"
                                , "materialcost childmaterialcost", "fee childfee", "processcost childprocesscost", "manufacturecost childmanufacturecost"
                                , "resource childresource", "ischargeoff childischargeoff", "ischargeoffed childischargeoffed", "elementid childsubeleid", "bizentityobject childbizentityobject"
                        });

        // Each entry and subelement is reduced once by DealSplitRecordFunction, and the resulting
        // rows are then written through updateBillCostToDB.
        splitUpdateData = splitUpdateData.groupBy(new String[]{"entryid", "subelementid"})
                .reduceGroup(new DealSplitRecordFunction(commonInfo, splitUpdateData.getRowMeta()));
        splitUpdateData = updateBillCostToDB(splitUpdateData);
        // The rows are sent to an IgnoreOutput; only the database updates made along the way
        // matter here.
        splitUpdateData.output(new IgnoreOutput());
    }

    /**
     * Builds the matrix calculation report per domain. It returns early unless report writing is
     * on or the end-difference parameter is set. Bill totals are joined onto the fixed-cost rows,
     * descriptive fields come from the balance data, and detail lines are attached when that
     * parameter is on. DealMatrixRptFunction then handles each domain.
     */
    private void writeCalReport(DataSetX fixedCostData, DataSetX transCostData, DataSetX toDBBillData) {
        Boolean adjEndDiff = (Boolean) commonInfo.getParamCache().getParamValue("matrix_adj_enddiff");
        if (!commonInfo.isWriteRpt() && !adjEndDiff) {
            return;
        }

        // Totals the computed bills per domain, subelement and period so that each fixed-cost row
        // meets at most one bill summary in the left join.
        DataSetX sumToDBBillData = toDBBillData.groupBy(new String[]{"domainid", "subelementid", "periodid"})
                .reduceGroup(new SumBillData2RptFunction(toDBBillData.getRowMeta()));

        DataSetX rptDsX = fixedCostData.leftJoin(sumToDBBillData)
                .on("domainid", "domainid").on("periodid", "periodid").on("subelementid", "subelementid")
                .select(fixedCostData.getRowMeta().getFieldNames(), new String[]{"tranincost", "tranoutcost", "tgtbaseqty"
                        , "outtgtbaseqty", "domainoutqty", "domainoutcost outcost", "billid", "dysortlistid","priceinfostr","rpterrortype"});

        String domainDetFields = "calorg,costaccount,material,dividebasis,caldimension,dividebasisvalue,caldimensionvalue,calrangeid,priceprecision,amtprecision,qtyprecision,calDimensionStr";
        // Grouping on the descriptive fields plus domain and period leaves one row per distinct
        // combination; the count is only the aggregate that makes the grouping valid. If one
        // domain has differing descriptive values, several rows remain and its report rows repeat
        // in the join.
        balDomainDataX = balDomainDataX.groupBy(( domainDetFields+ ",domainid,periodid").split(","))
                .count("domainid", "count");

        // A plain join is used here, not leftJoin, so report rows need a matching balance-domain
        // row for their domain and period.
        rptDsX = rptDsX.join(balDomainDataX)
                .on("domainid", "domainid").on("periodid", "periodid")
                .select(rptDsX.getRowMeta().getFieldNames(), domainDetFields.split(","));

        Boolean writeDtlRpt = (Boolean) commonInfo.getParamCache().getParamValue(CalDbParamConstant.MATRIX_WRITE_DTLRPT);
        if (writeDtlRpt) {
            String joinFields = "domainid,subelementid,periodid";
            String selectFields = "billno,queuetype,bizdate,auditdate,baseqty,cost,matrixtype,baseunit,localcurrency,adjinfo,entryid,costpricesource,costpricesourcetype,calremark,billtypename,createtype,rowtype,divprice,sub_unitactualcost";
            String allSelects = joinFields + "," + selectFields;
            String[] splitFields = allSelects.split(",");
            // Detail lines come from three places: group cost records, the current bills gathered
            // in getFixDomainUnionDataX, and the computed bills. Only rows with a non-empty
            // matrixtype are kept, and all three sources must carry every listed column.
            // curAllBillDtlDx is filled only when the same parameter was true in
            // getFixDomainUnionDataX.
            DataSetX dtlRptDx1 = fixGroupCostRecordX.select(splitFields).filter("matrixtype <> ''");
            DataSetX dtlRptDx2 =curAllBillDtlDx.select(splitFields).filter("matrixtype <> ''");
            DataSetX toDbBillDx=toDBBillData.select(splitFields).filter("matrixtype <> ''");
            dtlRptDx1=dtlRptDx1.union(dtlRptDx2).union(toDbBillDx);

            // Each report row is repeated once per matching detail line. For example, a domain
            // with 5 detail lines sends 5 rows into DealMatrixRptFunction.
            rptDsX = rptDsX.leftJoin(dtlRptDx1)
                    .on("domainid", "domainid").on("subelementid", "subelementid").on("periodid", "periodid")
                    .select(rptDsX.getRowMeta().getFieldNames(), selectFields.split(","));
        }

        rptDsX = rptDsX.groupBy(new String[]{"domainid"})
                .reduceGroup(new DealMatrixRptFunction(commonInfo, rptDsX.getRowMeta()));

        rptDsX.output(new IgnoreOutput());
    }

    //1.1 获取业务组成本
    private DataSetX dealFixedCost(JobSession session, CalCulateOutParams param) {
        // Three sources feed the domain totals: cost records reached through business groups,
        // balance data and fixed-domain data. Both helper calls here pass isSum true, so their
        // outputs are already totals per domain, subelement and period.
        DataSetX interPeriodDataSetX = getInterPeriodCostData(session, param, true);
        //1.2 结存数据
        DataSetX balanceData = getBalanceData(session, param, true);
        //固定域数据
        DataSetX fixDomainDataX = getFixDomainUnionDataX(session, interPeriodDataSetX.getRowMeta().getFieldNames());

        // The union only stacks rows, and the summation then merges a domain found in several
        // sources. For example, a beginqty of 10 from balance data and 4 from a fixed-domain row
        // give 14. The id and flag columns take their maximum instead.
        DataSetX allDataSetX = interPeriodDataSetX.union(balanceData).union(fixDomainDataX);

        allDataSetX = allDataSetX.groupBy(new String[]{"domainid", "subelementid", "periodid"})
                .sum("fixedoutcost").sum("fixedincost").sum("begincost").sum("beginqty").sum("inqty").sum("fixedinqty").sum("outqty").sum("fixedoutqty")
                .sum("baseqty_out").sum("actualcost_out")
                .max("maxrowbillid").max("maxrowentryid").max("needzeroprice");
        return allDataSetX;
    }

    //取固定域数据
    private DataSetX getFixDomainDataX(JobSession session) {
        // Fixed-domain data straight from the factory, used when detailed report writing is off.
        DataSetX fixDomainDataX = session.fromInput(dataFactory.createFixDomainData());
        fixDomainDataX = distinctDx(fixDomainDataX, null);
        return fixDomainDataX;
    }

    /**
     * Returns totals for fixed domains. With detailed reporting on, they are rebuilt from current
     * bills plus completed (billstatus C) adjustment bills of types other than F and N. Those rows
     * go through DealDomainBalXFunction per domain and subelement, and the rows are kept in
     * curAllBillDtlDx for the report. Otherwise the factory's fixed-domain data is used. Either
     * way the result is selected to fieldNames so it can be unioned with the group cost data.
     */
    private DataSetX getFixDomainUnionDataX(JobSession session, String[] fieldNames) {

        Boolean writeDtlRpt = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.MATRIX_WRITE_DTLRPT);
        DataSetX fixDomainDataX;
        if (Boolean.TRUE.equals(writeDtlRpt)) {
            QFilter createF = new QFilter("createtype", "not in", new String[]{"F", "N"});
            createF.and("billstatus","=","C");
            DataSetX costAdjustBizData = session.fromInput(dataFactory.createCostAdjustBizDataInput(createF));

            Input[] updateBillDataInput = dataFactory.createUpdateBillDataInput(null);
            DataSetX curAllBillDx = session.fromInput(updateBillDataInput);

            //含addpricefield字段时，按调整单字段对齐
            if (curAllBillDx.getRowMeta().getFieldIndex("addpricefield", false) > -1) {
                // When addpricefield is present, the bill rows are cut down to the adjustment-bill
                // columns so that the following union has matching columns.
                curAllBillDx = curAllBillDx.select(costAdjustBizData.getRowMeta().getFieldNames());
            }
            curAllBillDx = curAllBillDx.union(costAdjustBizData);

            curAllBillDx = distinctDx(curAllBillDx, null);

            // This local shadows the cached field, so grouping it to the latest period per entry
            // does not change what updateBillCost later reads. The left join adds
            // groupcostrecordentryid, which stays null for bills no business group references.
            DataSetX groupDataSetX = getGroupDataSetX();
            groupDataSetX = groupDataSetX.groupBy(new String[]{"groupcostrecordentryid"}).max("period");
            curAllBillDx = curAllBillDx.leftJoin(groupDataSetX)
                    .on("entryid", "groupcostrecordentryid")
                    .select(curAllBillDx.getRowMeta().getFieldNames(),new String[]{"groupcostrecordentryid"});

            // Adds notcalentryid only under the conditions checked in joinNotCalCostRecBill.
            curAllBillDx = joinNotCalCostRecBill(curAllBillDx);

            curAllBillDx = curAllBillDx.groupBy(new String[]{"domainid", "subelementid"})
                    .reduceGroup(new DealDomainBalXFunction(curAllBillDx.getRowMeta(), commonInfo));

            curAllBillDtlDx = curAllBillDx;
            // Row detail is stored first for writeCalReport; the totals use the same sums and
            // maxima as the other sources so the union in dealFixedCost aligns.
            fixDomainDataX = curAllBillDx.groupBy(new String[]{"domainid", "subelementid", "periodid"})
                    .sum("fixedoutcost").sum("fixedincost").sum("fixedinqty").sum("begincost").sum("beginqty").sum("inqty").sum("outqty").sum("fixedoutqty")
                    .sum("baseqty_out").sum("actualcost_out")
                    .max("maxrowbillid").max("maxrowentryid").max("needzeroprice");
        } else {
            fixDomainDataX = getFixDomainDataX(session);
        }
        fixDomainDataX = fixDomainDataX.select(fieldNames);
        return fixDomainDataX;
    }

    //按域汇总期间内的转入转出数量和成本
    private DataSetX dealTransQty() {
        // Totals transfers per domain, subelement, source domain and period, renaming transinqty
        // to transqty, transoutqty to calouttransqty and baseqty to tgtbaseqty. It depends on
        // fixGroupCostRecordX from dealFixedCost. A domain fed from two source domains gets two
        // rows.
        DataSetX transQtyData = fixGroupCostRecordX.groupBy(new String[]{"domainid", "subelementid", "srcdomainid", "periodid"})
                .sum("transinqty", "transqty").sum("transoutqty", "calouttransqty")
                .sum("baseqty", "tgtbaseqty").sum("tranincost").sum("tranoutcost");
        return transQtyData;
    }

    /**
     * 关联转入数据和排序信息，按依赖序列计算各域单价
     */
    private DataSetX dealMatrix(DataSetX fixedCostData, DataSetX transCostData) {
        // Because the transfer data has one row per source domain, a domain supplied by two
        // sources gives two rows here, each with the same fixed totals. A domain without transfers
        // gives one row whose transfer fields are null.
        DataSetX allDataSetX = fixedCostData.leftJoin(transCostData)
                .on("domainid", "domainid").on("periodid", "periodid").on("subelementid", "subelementid")
                .select(
                        new String[]{"domainid", "subelementid", "fixedoutcost", "fixedincost", "begincost", "beginqty", "inqty"
                                , "outqty", "fixedoutqty", "baseqty_out", "actualcost_out", "fixedinqty", "maxrowbillid", "maxrowentryid", "needzeroprice"}
                        , new String[]{"srcdomainid", "transqty", "tranincost", "calouttransqty", "tranoutcost"});

        // Sort data gets the material group number and domain information, is deduplicated on
        // sortDataSels, and is then joined by domain to add the sort list, group and sort
        // position.
        DataSetX sortDataSetX = session.fromInput(dataFactory.createOutSortInput());
        DataSetX materialGroupNoSet = session.fromInput(dataFactory.createMaterialGroupNoInput());
        sortDataSetX = sortDataSetX.leftJoin(materialGroupNoSet)
                .on("material", "material")
                .select(DataSetUtil.getAllFieldStr(sortDataSetX)
                        , new String[]{"materialGroupNo"});

        sortDataSetX = sortDataSetX.flatMap(new DealDomainInfoFunction(sortDataSetX.getRowMeta(), commonInfo, holder.getCostAccountMap(), holder.getCalOutRangeList()));

        sortDataSetX = distinctDx(sortDataSetX, sortDataSels);
        // Domains with no sort entry keep null sort columns; DealSortIdFunction then derives
        // dysortlistid from these columns.
        allDataSetX = allDataSetX.leftJoin(sortDataSetX)
                .on("domainid", "domainid")
                .select(allDataSetX.getRowMeta().getFieldNames(), new String[]{"sortlistid", "groupno", "sortid", "material", "costaccount", "periodid", "calrange"});

        //获取domainid对应的排序序列
        allDataSetX = allDataSetX.flatMap(new DealSortIdFunction(commonInfo, allDataSetX.getRowMeta()));

        //按排序序列计算单价
        allDataSetX = allDataSetX.groupBy(new String[]{"dysortlistid"})
                .reduceGroup(new DealMatrixFunction(allDataSetX.getRowMeta(), commonInfo));
        return allDataSetX;
    }

    /**
     * Runs three reduce passes, each grouped differently and each built on the previous pass's row
     * layout. The first works per domain and subelement, the second per business group and
     * subelement, and the last per domain. Each pass consumes the previous pass's output, so their
     * order cannot change.
     */
    private DataSetX dealDiff(DataSetX billData) {
        billData = billData.groupBy(new String[]{"domainid", "subelementid"})
                .reduceGroup(new DealOutDiffFunction(commonInfo, billData.getRowMeta()));

        billData = billData.groupBy(new String[]{"groupid", "subelementid"})
                .reduceGroup(new DealDiffFunctoin(commonInfo, billData.getRowMeta(), billData.getRowMeta()));

        billData = billData.groupBy(new String[]{"domainid"})
                .reduceGroup(new DealGroupAdjFunction(commonInfo, billData.getRowMeta()));
        return billData;
    }

    /**
     * 根据矩阵计算的单价更新单据成本
     */
    private DataSetX updateBillCost(DataSetX matrixData) {
        // Takes the bills referenced by business-group cost records plus out-queue bills
        // (queuetype 1) that are neither initial nor split-created. Rows present in both sets are
        // removed by the distinct on all fields.
        DataSetX allGroupBillDataSet = getBillInputsByCostRecEntIds(session);
        QFilter filter = new QFilter("entry.queuetype", "=", "1");
        filter.and("isinitbill", "=", false);
        filter.and("issplitcreate", "=", false);
        Input[] updateBillDataInput = dataFactory.createUpdateBillDataInput(filter);
        DataSetX outUpdateBillDx = session.fromInput(updateBillDataInput);
        DataSetX allUpdateBillDataSet = allGroupBillDataSet.union(outUpdateBillDx);
        allUpdateBillDataSet = joinNotCalCostRecBill(allUpdateBillDataSet);
        allUpdateBillDataSet = allUpdateBillDataSet.distinct(allUpdateBillDataSet.getRowMeta().getFieldNames());

        //关联业务组信息
        DataSetX groupDataSetX = getGroupDataSetX();
        groupDataSetX = distinctDx(groupDataSetX, null);
        // Adds group type, group id and completion flag; bills no group references get nulls.
        allUpdateBillDataSet = allUpdateBillDataSet.leftJoin(groupDataSetX)
                .on("entryid", "groupcostrecordentryid")
                .select(allUpdateBillDataSet.getRowMeta().getFieldNames(), new String[]{"type", "groupid", "iscompleted"});

        // Remembered so that the reduce below can regroup on the bill's own columns after the
        // following joins have multiplied rows.
        String[] beforeJoinSrcFields = allUpdateBillDataSet.getRowMeta().getFieldNames();

        // Matching on entry, group type and subelement attaches the source domain, transfer
        // quantities and fixed flags. An entry with records from two source domains becomes two
        // rows.
        allUpdateBillDataSet = allUpdateBillDataSet.leftJoin(fixGroupCostRecordX)
                .on("entryid", "entryid").on("type", "grouptype").on("subelementid", "subelementid")
                .select(allUpdateBillDataSet.getRowMeta().getFieldNames()
                        , new String[]{"srcdomainid", "transinqty transqty", "isfixed", "cost interperiodcost", "transoutqty calouttransqty", "isfixedfee"});
        // The first price join gives the source domain's price as srccalprice. The second join
        // gives the entry's own domain price along with its report information.
        allUpdateBillDataSet = allUpdateBillDataSet.leftJoin(matrixData)
                .on("srcdomainid", "domainid").on("subelementid", "subelementid")
                .select(allUpdateBillDataSet.getRowMeta().getFieldNames(), new String[]{"calprice srccalprice"});

        //补充本域的单价
        allUpdateBillDataSet = allUpdateBillDataSet.leftJoin(matrixData)
                .on("domainid", "domainid")
                .on("subelementid", "subelementid")
                .select(allUpdateBillDataSet.getRowMeta().getFieldNames(), new String[]{"calprice","dysortlistid","priceinfostr","rpterrortype"});

        // Grouping on the pre-join columns brings the rows split out by the joins back together,
        // so DealTranInPriceFunction sees every source price of one bill row at once.
        // DealUpdateBillFunctoin then works per bill and entry.
        allUpdateBillDataSet = allUpdateBillDataSet.groupBy(beforeJoinSrcFields)
                .reduceGroup(new DealTranInPriceFunction(commonInfo, allUpdateBillDataSet.getRowMeta()));


        allUpdateBillDataSet = allUpdateBillDataSet.groupBy(new String[]{"id", "entryid"})
                .reduceGroup(new DealUpdateBillFunctoin(commonInfo, allUpdateBillDataSet.getRowMeta()));
        return allUpdateBillDataSet;
    }

    /**
     * Loads the group record data on the first call and returns the same DataSetX afterwards. It
     * requires session to have been set by calCulateOut.
     */
    private DataSetX getGroupDataSetX() {
        if (groupDataSetX == null)
            groupDataSetX = session.fromInput(dataFactory.getGroupRecordDataSet());
        return groupDataSetX;
    }

    /**
     * Adds a notcalentryid column only when detailed report writing is on and a bill-number filter
     * is given. In every other case the input is returned untouched, so downstream row layouts
     * differ between the two cases. The not-calculated records are read once and reused.
     */
    private DataSetX joinNotCalCostRecBill(DataSetX srcDx) {
        Boolean writeDtlRpt = new MatrixDesignCostHelper().isWriteDtlRpt(commonInfo);
        if (!writeDtlRpt)
            return srcDx;

        String billNoFilterStr = param.getBillNoFilterStr();
        if (StringUtils.isNotEmpty(billNoFilterStr)) {
            QFilter billNoFilter = QFilter.of(billNoFilterStr);
            if (unCalCostRecDx == null) {
                unCalCostRecDx = session.fromInput(dataFactory.createNotCalCostRecInput(billNoFilter));
            }

            srcDx = srcDx.leftJoin(unCalCostRecDx)
                    .on("entryid", "notcalentryid")
                    .select(srcDx.getRowMeta().getFieldNames(), new String[]{"notcalentryid"});
        }
        return srcDx;
    }

    /**
     * 按业务组引用的成本记录分录取出对应单据，每批最多约50000个分录
     */
    private DataSetX getBillInputsByCostRecEntIds(JobSession session) {
        // Collects group cost record entry ids and creates bill inputs in batches. A batch is
        // flushed once more than 50000 distinct ids are held, so a full batch has 50001 ids. For
        // example, 120000 distinct ids give batches of 50001, 50001 and 19998. Each batch carries
        // its own book-date bounds, which are reset after a flush, and the remaining ids always
        // form a last batch.
        DataSet groupDataDs = null;
        if (AcctGroupModelHelper.isBizGroupModel()) {
            groupDataDs = dataFactory.getGroupRecordDataSetByBiz();
        } else {
            String selectFields = "id as groupid,iscompleted,entryentity.costrecordentryid as groupcostrecordentryid,entryentity.type as type,entryentity.bizbillid as bizbillid,entryentity.bookdate as bookdate,entryentity.period as period,entryentity.period.enddate as periodenddate";
            groupDataDs = dataFactory.createBillGroupDataSet(selectFields);
        }

        Set<Long> groupEntryIds = new HashSet<>(16);
        List<Input> billInputs = new ArrayList<>(16);
        Date maxDate = null;
        Date minDate = null;
        for (Row row : groupDataDs) {
            Long groupRecEntryId = row.getLong("groupcostrecordentryid");
            groupEntryIds.add(groupRecEntryId);
            Date endDate = row.getDate("periodenddate");
            Date bookDate = row.getDate("bookdate");
            //最晚的期间结束日期
            if (maxDate == null || maxDate.compareTo(endDate) < 0) {
                maxDate = endDate;
            }

            //最早的记账日期
            if (bookDate != null && (minDate == null || minDate.after(bookDate))) {
                minDate = bookDate;
            }

            if (groupEntryIds.size() > 50000) {
                QFilter filter = new QFilter("entry.id", "in", new ArrayList<>(groupEntryIds));
                filter = addBookDateFilter(maxDate, minDate, filter);

                Input[] updateBillDataInput = dataFactory.createUpdateBillDataInputNoBookDate(filter);
                billInputs.addAll(Arrays.asList(updateBillDataInput));
                groupEntryIds = new HashSet<>(50000);

                maxDate = null;
                minDate = null;
            }
        }

        QFilter filter = new QFilter("entry.id", "in", new ArrayList<>(groupEntryIds));
        filter = addBookDateFilter(maxDate, minDate, filter);
        Input[] updateBillDataInput = dataFactory.createUpdateBillDataInputNoBookDate(filter);
        billInputs.addAll(Arrays.asList(updateBillDataInput));
        DataSetX billDataSet = session.fromInput(billInputs.toArray(new Input[0]));
        return billDataSet;
    }

    // 将单据成本更新到数据库
    private DataSetX updateBillCostToDB(DataSetX billDataSet) {
        // ModFunction adds a mod column computed from id. Grouping on it splits the updates into
        // buckets, and DealUpdateBillToDBFunctoin writes each bucket in one call. The returned
        // rows let callers continue the pipeline.
        billDataSet = billDataSet.flatMap(new ModFunction(billDataSet.getRowMeta(), "id"));
        //按mod分组更新
        billDataSet = billDataSet.groupBy(new String[]{"mod"})
                .reduceGroup(new DealUpdateBillToDBFunctoin(commonInfo, billDataSet.getRowMeta()));
        return billDataSet;
    }

    /**
     * Creates an output with the headid, entryid and billtypenum layout. Its id is read before the
     * rows are attached and returned so the caller can find the result.
     */
    private String commitCalculate(DataSetX billDataSet) {
        RowMeta rowMeta = new RowMeta(new Field[]{
                new Field("headid", DataType.LongType),
                new Field("entryid", DataType.LongType),
                new Field("billtypenum", DataType.StringType)});
        DataSetOutput resultSet = new DataSetOutput(rowMeta);
        String resultId = resultSet.getId();
        billDataSet.output(resultSet);
        return resultId;
    }

    //业务组成本数据
    private DataSetX getInterPeriodCostData(JobSession session, CalCulateOutParams param, Boolean isSum) {
        // Joins each cost record to its business group by entry id, then reduces per group, group
        // number and subelement with TransInQtyFunction.
        DataSetX groupDataX = session.fromInput(dataFactory.createBillGroupInput());
        DataSetX costRecordDataX = session.fromInput(dataFactory.createAllGroupData());

        DataSetX allDataSetX = costRecordDataX.leftJoin(groupDataX)
                .on("entryid", "groupentryid")
                .select(costRecordDataX.getRowMeta().getFieldNames(), groupFields);

        allDataSetX = joinNotCalCostRecBill(allDataSetX);

        allDataSetX = distinctDx(allDataSetX, null);

        allDataSetX = allDataSetX.groupBy(new String[]{"groupid", "groupgroupno", "subelementid"})
                .reduceGroup(new TransInQtyFunction(commonInfo, allDataSetX.getRowMeta()));

        // Kept before aggregation; dealTransQty, updateBillCost and writeCalReport read
        // record-level rows from it.
        fixGroupCostRecordX = allDataSetX;
        if (isSum) {
            // The first stage collapses repeats of one entry. For example, an entry listed in two
            // groups with inqty 10 both times keeps 10 after max, so the per-domain sum counts 10
            // rather than 20. Rows of one entry that differ in fixedinqty or fixedoutqty stay
            // separate and are both summed.
            allDataSetX = allDataSetX.groupBy(new String[]{"domainid", "periodid", "entryid", "matrixtype", "subelementid", "fixedinqty", "fixedoutqty"})
                    .max("fixedoutcost").max("fixedincost").max("begincost").max("beginqty").max("inqty").max("outqty")
                    .max("baseqty_out").max("actualcost_out")
                    .max("maxrowbillid").max("maxrowentryid").max("needzeroprice");

            allDataSetX = allDataSetX.groupBy(new String[]{"domainid", "subelementid", "periodid"})
                    .sum("fixedoutcost").sum("fixedincost").sum("fixedinqty").sum("begincost").sum("beginqty").sum("inqty").sum("outqty").sum("fixedoutqty")
                    .sum("baseqty_out").sum("actualcost_out")
                    .max("maxrowbillid").max("maxrowentryid").max("needzeroprice");
        } else {
            allDataSetX = doSameDataSetX(allDataSetX);
        }
        return allDataSetX;
    }

    private DataSetX getBalanceData(JobSession session, CalCulateOutParams param, Boolean isSum) {
        // Balance rows get the material group number, are deduplicated and receive domain
        // information. They are then stored in balDomainDataX before any aggregation.
        final DataSetX balanceData = session.fromInput(dataFactory.createBalanceBizDataInput());
        DataSetX materialGroupNoSet = session.fromInput(dataFactory.createMaterialGroupNoInput());

        DataSetX newBalanceDx = balanceData.leftJoin(materialGroupNoSet)
                .on("material", "material")
                .select(DataSetUtil.getAllFieldStr(balanceData)
                        , new String[]{"materialGroupNo"});

        newBalanceDx = distinctDx(newBalanceDx, null);
        newBalanceDx = newBalanceDx.flatMap(new DealDomainInfoFunction(newBalanceDx.getRowMeta(), commonInfo, holder.getCostAccountMap(), holder.getCalOutRangeList()));
        balDomainDataX = newBalanceDx;
        DataSetX resultDx = newBalanceDx;
        if (isSum) {
            resultDx = resultDx.groupBy(new String[]{"domainid", "subelementid", "periodid"})
                    .sum("fixedoutcost").sum("fixedincost").sum("fixedinqty").sum("begincost").sum("beginqty").sum("inqty").sum("outqty").sum("fixedoutqty")
                    .sum("baseqty_out").sum("actualcost_out")
                    .max("maxrowbillid").max("maxrowentryid").max("needzeroprice");
        } else {
            resultDx = doSameDataSetX(newBalanceDx);
        }
        return resultDx;
    }

    /**
     * 初始化计算范围信息
     */
    private void initCalRange(CommonInfo commonInfo, CalOutDataRangeHolder holder) {
        // Builds a map keyed by range id, holding each cost account's empty range and its
        // non-empty ranges. A later account holding the same range id replaces the earlier entry.
        Map<Long, CalRange> calRangeInfoMap = new HashMap<>(16);
        for (Map.Entry<Long, CostAccount> range : holder.getCostAccountMap().entrySet()) {
            CalRange emptyCalRange = range.getValue().getEmptyCalRange();
            if (emptyCalRange != null) {
                calRangeInfoMap.put(emptyCalRange.getRangeId(), emptyCalRange);
            }
            List<CalRange> noEmptyCalRanges = range.getValue().getNotEmptyCalRange();
            if (noEmptyCalRanges != null && noEmptyCalRanges.size() > 0) {
                for (CalRange calRange : noEmptyCalRanges) {
                    calRangeInfoMap.put(calRange.getRangeId(), calRange);
                }
            }
        }
        commonInfo.setCalRangeInfoMap(calRangeInfoMap);
    }

    private DataSetX doSameDataSetX(DataSetX rangeLastPeriodDataX) {
        // Keeps the fixed base columns plus the currently configured balance dimension fields; the
        // input must contain all of them.
        String[] dynamicFileds = CalBalanceModelHelper.getDimField().toArray(new String[0]);
        return rangeLastPeriodDataX.select(concat(fixedFileds, dynamicFileds));
    }

    /**
     * Copies first into a longer array and appends second. For example, {"id","billno"} and
     * {"material"} give {"id","billno","material"}. The result has the element type of first.
     */
    private <T> T[] concat(T[] first, T[] second) {
        T[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /**
     * Returns the filter unchanged when no row in the batch had a book date, so the upper bound is
     * skipped as well. Otherwise the book date must not pass the latest period end date, and in
     * the new group model it must not precede the earliest book date. The calculation end date
     * filter is then added.
     */
    private QFilter addBookDateFilter(Date maxDate, Date minDate, QFilter filter) {
        if (minDate == null) {
            return filter;
        }
        filter = filter.and("bookdate", "<=", maxDate);

        if (getNewGroup())
            filter = filter.and("bookdate", ">=", minDate);

        MatrixDesignCostHelper designCostHelper = new MatrixDesignCostHelper();
        QFilter calEndDateFilter = designCostHelper.getCalEndDateFilter(commonInfo);
        filter = filter.and(calEndDateFilter);
        return filter;
    }

    private boolean getNewGroup() {
        return isNewGroup;
    }

    /**
     * Deduplicates only when the distinct parameter is set, reading that parameter on every call.
     * A null field list means all columns.
     */
    private DataSetX distinctDx(DataSetX srcDx, String[] fields) {
        Boolean isDistinct = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.MATRIX_DISTINCT);
        if (isDistinct) {
            fields = fields == null ? srcDx.getRowMeta().getFieldNames() : fields;
            srcDx = srcDx.distinct(fields);
        }
        return srcDx;
    }
}
