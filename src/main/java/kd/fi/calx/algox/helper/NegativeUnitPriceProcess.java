/*
 * Finds inventory dimension keys whose actual unit cost is negative for a cost account and period,
 * and creates standard-cost difference adjustment bills for them. negativeUnitPriceDeal drives the
 * flow: it unions the opening actual cost balance, the period's inbound standard cost and the
 * inbound differences; in the outbound direction getOutDirectionDs also subtracts outbound cost
 * and quantity. It keeps keys whose actual cost divided by actual quantity is below zero. For
 * those materials it sums opening difference balances and this period's difference bill amounts
 * per cost element, and passes each key's rows to a reduce function that emits new bill ids. In
 * the inbound case it then deletes earlier generated bills for the same keys and reruns difference
 * allocation in negative mode. The param and paramEntry objects carry the shared state:
 * stdBillIds, the negative flags, cross-period entry ids, and the material and key sets.
 */
package kd.fi.calx.algox.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algox.DataSetX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.diff.DiffAllocParamter;
import kd.fi.calx.algox.diff.DiffAllocParamterEntry;
import kd.fi.calx.algox.diff.DiffAllocServiceNew;
import kd.fi.calx.algox.diff.function.DealAlgoNoUpdateCalFields;
import kd.fi.calx.algox.diff.function.NegativeUnPriceDmsValFilter;
import kd.fi.calx.algox.diff.function.NegativeUnitPriceCreateInStdBill;
import kd.fi.calx.algox.diff.function.NegativeUnitPriceCreateOutStdBill;
import kd.fi.calx.algox.diff.function.TestFunction;
import kd.fi.calx.algox.diff.helper.DiffAllocHelper;
import kd.fi.calx.algox.diff.helper.ExFieldHelper;
import kd.fi.calx.algox.util.CommonUtils;

/**
 * Keeps no instance state, so each call works only on the DiffAllocParamter and
 * DiffAllocParamterEntry passed in, reading them and writing flags back to them.
 */
public class NegativeUnitPriceProcess {
    private static final Log logger = LogFactory.getLog(NegativeUnitPriceProcess.class);
    /**
     * 生成实际成本负单价单据
     * @param calcDirection 当前计算方向,in:入库,out:出库.
     */
    public void negativeUnitPriceDeal(DiffAllocParamter param, DiffAllocParamterEntry paramEntry, String calcDirection) {
        // The constant is the receiver of equals, so any other value, including null, takes the
        // outbound path.
        boolean inBizType = "in".equals(calcDirection);
        //入库方向时以当前批物料作为初始物料
        if (inBizType && paramEntry.getMatIdSet() != null)//入库负单价
            paramEntry.setInitMatIdSet(paramEntry.getMatIdSet());
        // Gathers the stdId column of every row produced by the bill-creating reduce functions.
        // These ids are registered on param and are excluded from the deletion of earlier bills.
        Set<Long> stdIds = new HashSet<>(16);
        logger.info("进入实际成本负单价处理,当前批物料==>{},当前计算方向入库方向==>{},分摊维度==>{}",
                paramEntry.getInitMatIdSet(), inBizType, paramEntry.getNegativeAllocDimKeyCols());
        //获取存货维度属性并追加物料维度
        String diffAllocDims = DiffAllocHelper.mergDiffAllocDims(param.getAllocDims(), param.getEquationSetDims());
        if (!diffAllocDims.contains("material")) {
            diffAllocDims += ("," + "material");
        }
        //获取实际成本期初余额
        DataSet balActualCostDs = getBalActualCost(diffAllocDims, paramEntry);
        // getBalActualCost returns null only when no balance query ran, and then no bill is
        // created and param is left unchanged.
        if (balActualCostDs != null) {
            //获取当期入库标准总成本
            DataSet inComeStandCostDs = getInAndOutComeStandCost(diffAllocDims, paramEntry, "0");
            //获取当期入库差异总额
            DataSet inComeDiffDataSet = getInAndOutComeDiff(diffAllocDims, paramEntry, "0");
            //整合出入库数据
            DataSet actCostDs = balActualCostDs.union(inComeStandCostDs, inComeDiffDataSet);
            //备份 actCostDs
            DataSet actCostCopy = actCostDs.copy();
            //入：过滤负实际成本 | 出：过滤负实际成本。
            if (inBizType) {
                // Rows are screened by NegativeUnPriceDmsValFilter, built from the current row
                // meta and the two parameter objects, before they are summed.
                actCostDs = actCostDs.filter(new NegativeUnPriceDmsValFilter(actCostDs.getRowMeta(), param, paramEntry));
                // The union holds up to three rows per key: balance rows, standard cost rows and
                // difference rows. Each row carries zeros in the columns it does not supply, so
                // summing merges them into one row per dimension key.
                actCostDs = actCostDs.groupBy(diffAllocDims.split(","))
                        .sum("balqty").sum("balactcost").sum("standardcost").sum("qty").sum("diff").finish();
                // Actual cost is opening actual cost plus inbound standard cost plus inbound
                // difference, and actual quantity is opening plus inbound quantity. Keys with zero
                // actual quantity are dropped so the next step never divides by zero.
                actCostDs = actCostDs
                        .select(diffAllocDims + ",qty,balqty,balactcost," + "balactcost+standardcost+diff as actcost,balqty+qty as actqty").filter("actqty<>0");
                // Example: balactcost 100, standardcost 50 and diff -300 give actcost -150; balqty
                // 10 plus qty 5 gives actqty 15. The unitactcost is then -10, so the key is kept.
                // qty, balqty and balactcost are carried along for the later join.
                actCostDs = actCostDs.select(diffAllocDims + ",qty,balqty,balactcost," + "actcost/actqty as unitactcost").filter("unitactcost<0");
            } else {//获取出库维度
                // Outbound adds the period's outbound cost, quantity and difference to the same
                // rows before the unit cost is computed.
                actCostDs = getOutDirectionDs(param, diffAllocDims, paramEntry, actCostDs);
            }
            // 切换计算方向为出库：入库方向结果集为空时
            if (inBizType && actCostDs.isEmpty()) {
                // When the inbound check finds no negative key, the method clears exeOutNegative
                // on param and switches to the outbound direction. It reruns the check on the copy
                // made before filtering, because actCostDs now holds only the empty inbound
                // result.
                param.setExeOutNegative(false);
                // Clearing the flag also routes bill creation below into the outbound branch.
                inBizType = false;
                //过滤负实际成本
                actCostDs = getOutDirectionDs(param, diffAllocDims, paramEntry, actCostCopy);
            } else
                actCostCopy.close();
            //有负数实际成本
            if (!actCostDs.isEmpty()) {
                //分摊维度key
                Set<String> keyCols = new HashSet<>(16);
                // Material ids are read from a copy so actCostDs stays available for the joins
                // below. The set removes duplicates when several keys share one material.
                Set<Object> materials = new HashSet<>(16);
                //取过滤后的物料id集合
                for (Row actCostD : actCostDs.copy())
                    materials.add(actCostD.getLong("material"));
                //组装标准成本单单头字段值
                Map<String, String> stdHeadData = buildStdHeadData(diffAllocDims, paramEntry, materials);
                //标准成本期初余额
                DataSet perStandCostBalDetailDs = getStandCostBalDetail(diffAllocDims, paramEntry, materials);
                //标准成本差异调整单明细
                DataSet stdCostDiffBillDetailDs = getInStdCostDiffBillDetail(actCostDs.copy(), inBizType, diffAllocDims, paramEntry, materials);
                // Only the id of this bill type is passed to the reduce functions.
                DynamicObject billType;
                //入库方向
                if (inBizType) {
                    // The inbound bill type comes from the handcostadjustbilltype application
                    // parameter for the cal org. If that parameter is not set, the bill type
                    // numbered im_PurInBill_STD_BT_S is queried instead.
                    billType = (DynamicObject) SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D", "10", paramEntry.getCalOrgId(), 0L, "handcostadjustbilltype");
                    if (billType == null) {
                        QFilter q = new QFilter("number", "=", "im_PurInBill_STD_BT_S");
                        billType = QueryServiceHelper.queryOne("bos_billtype", "id", q.toArray());
                    }
                    // Opening detail rows have diff_*_bal filled and ddiff_* zero, and period bill
                    // rows the reverse. Union plus sum therefore gives one row per key, cost
                    // element and subelement that holds both the opening balance and the
                    // current-period amount.
                    DataSet detailsUnionDs = perStandCostBalDetailDs.union(stdCostDiffBillDetailDs);
                    detailsUnionDs = detailsUnionDs.groupBy((diffAllocDims + ",costelement,costsubelement").split(","))
                            .sum("diff_g_bal").sum("diff_h_bal").sum("diff_k_bal").sum("diff_p_bal").
                            sum("diff_q_bal").sum("diff_r_bal").sum("diff_m_bal").sum("diff_s_bal").
                            sum("diff_t_bal").sum("diff_c_bal").sum("diff_x_bal").sum("diff_w_bal")
                            .sum("diff_y_bal").sum("ddiff_g").sum("ddiff_h").sum("ddiff_k").sum("ddiff_p").sum("ddiff_q").sum("ddiff_r").
                                    sum("ddiff_m").sum("ddiff_s").sum("ddiff_t").sum("ddiff_c").sum("ddiff_x").
                                    sum("ddiff_w").sum("ddiff_y").finish();
                    // The inner join keeps only detail rows whose key has a negative unit cost and
                    // attaches that key's balqty, balactcost and qty.
                    JoinDataSet joinDataSet = detailsUnionDs.join(actCostDs);
                    for (String field : diffAllocDims.split(","))
                        joinDataSet.on(field, field);
                    detailsUnionDs = joinDataSet.select(detailsUnionDs.getRowMeta().getFieldNames(), new String[]{"balqty","balactcost", "qty"}).finish();
                    // Each key's rows go to NegativeUnitPriceCreateInStdBill together with
                    // precision, header data, end date, period and bill type id. keyCols is passed
                    // in empty and is only read after the output below has been iterated.
                    detailsUnionDs = detailsUnionDs.groupBy(diffAllocDims.split(","))
                            .reduceGroup(new NegativeUnitPriceCreateInStdBill(param.getPrecision(), stdHeadData, diffAllocDims, keyCols,
                                    paramEntry.getEndDate(), paramEntry.getPeriodId(), billType.getLong("id")));
                    // The reduce output exposes a stdId per row, and all of them are collected.
                    for (Row detailsUnionD : detailsUnionDs)
                        stdIds.add(detailsUnionD.getLong("stdId"));
                    // Cleanup and reallocation run only when keyCols holds at least one key after
                    // the reduce.
                    if (!keyCols.isEmpty()) {
                        //移除原有重复标准成本差异调整单
                        Set<Long> currCrossEntryIDs = deleteStdBillByCalcBefore(param, paramEntry, keyCols, materials, stdIds);
                        param.getStdBillIds().addAll(stdIds);
                        DiffAllocServiceNew service = new DiffAllocServiceNew();
                        //以负单价模式重新执行差异分摊
                        param.setNegativeCalc(true);
                        param.setCrossRecordEntryIds(currCrossEntryIDs);
                        paramEntry.setMatIdSet(materials);
                        paramEntry.setAllocDimKeyCols(keyCols);
                        service.doAlloc(param, paramEntry, null);
                    }
                } else {//出库方向
                    // 获取单据类型
                    billType = (DynamicObject) SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D", "10", paramEntry.getCalOrgId(), 0L, "costsumbilltype");
                    // The outbound bill type comes from the costsumbilltype parameter, with the
                    // same fallback bill type number as the inbound branch.
                    if (null == billType) {
                        QFilter q = new QFilter("number", "=", "im_PurInBill_STD_BT_S");
                        billType = QueryServiceHelper.queryOne("bos_billtype", "id", q.toArray());
                    }
                    //期末=期初+当期入库调整+出库调整
                    //补齐出库调整
                    perStandCostBalDetailDs = perStandCostBalDetailDs.addField("0.00", "outdiff_g")
                            .addField("0.00", "outdiff_h")
                            .addField("0.00", "outdiff_k")
                            .addField("0.00", "outdiff_p")
                            .addField("0.00", "outdiff_q")
                            .addField("0.00", "outdiff_r")
                            .addField("0.00", "outdiff_m")
                            .addField("0.00", "outdiff_s")
                            .addField("0.00", "outdiff_t")
                            .addField("0.00", "outdiff_c")
                            .addField("0.00", "outdiff_x")
                            .addField("0.00", "outdiff_w")
                            .addField("0.00", "outdiff_y");
                    // Like the opening detail just above, the inbound bill detail gets zero
                    // outdiff_* columns, so all three union inputs share one column list.
                    stdCostDiffBillDetailDs = stdCostDiffBillDetailDs.addField("0.00", "outdiff_g")
                            .addField("0.00", "outdiff_h")
                            .addField("0.00", "outdiff_k")
                            .addField("0.00", "outdiff_p")
                            .addField("0.00", "outdiff_q")
                            .addField("0.00", "outdiff_r")
                            .addField("0.00", "outdiff_m")
                            .addField("0.00", "outdiff_s")
                            .addField("0.00", "outdiff_t")
                            .addField("0.00", "outdiff_c")
                            .addField("0.00", "outdiff_x")
                            .addField("0.00", "outdiff_w")
                            .addField("0.00", "outdiff_y");
                    // The outbound bill lines come back with their amounts in outdiff_* and zeros
                    // in every diff_*_bal and ddiff_* column.
                    DataSet outStdCostDiffBillDetail = getOutStdCostDiffBillDetail(diffAllocDims, paramEntry, materials);
                    DataSet allDetailsDs = perStandCostBalDetailDs.union(stdCostDiffBillDetailDs, outStdCostDiffBillDetail);
                    // Summing per key, cost element and subelement gives the opening, inbound and
                    // outbound adjustments side by side on one row.
                    allDetailsDs = allDetailsDs.groupBy((diffAllocDims + ",costelement,costsubelement").split(","))
                            .sum("diff_g_bal").sum("diff_h_bal").sum("diff_k_bal").sum("diff_p_bal").
                            sum("diff_q_bal").sum("diff_r_bal").sum("diff_m_bal").sum("diff_s_bal").
                            sum("diff_t_bal").sum("diff_c_bal").sum("diff_x_bal").sum("diff_w_bal")
                            .sum("diff_y_bal").sum("ddiff_g").sum("ddiff_h").sum("ddiff_k").sum("ddiff_p").sum("ddiff_q").sum("ddiff_r").
                                    sum("ddiff_m").sum("ddiff_s").sum("ddiff_t").sum("ddiff_c").sum("ddiff_x").
                                    sum("ddiff_w").sum("ddiff_y").sum("outdiff_g").sum("outdiff_h").sum("outdiff_k").sum("outdiff_p").sum("outdiff_q").
                                    sum("outdiff_r").sum("outdiff_m").sum("outdiff_s").sum("outdiff_t").sum("outdiff_c").sum("outdiff_x").
                                    sum("outdiff_w").sum("outdiff_y").finish();
                    //关联负单价维度的数量信息
                    JoinDataSet joinDataSet = allDetailsDs.join(actCostDs);
                    for (String field : diffAllocDims.split(","))
                        joinDataSet.on(field, field);
                    // The inner join drops detail rows of keys that are not negative and adds qty,
                    // balqty and outqty from the negative rows.
                    allDetailsDs = joinDataSet.select(allDetailsDs.getRowMeta().getFieldNames(), new String[]{"qty","balqty","outqty"}).finish();
                    // NegativeUnitPriceCreateOutStdBill receives each key's rows with the same
                    // arguments as the inbound function.
                    allDetailsDs = allDetailsDs.groupBy(diffAllocDims.split(","))
                            .reduceGroup(new NegativeUnitPriceCreateOutStdBill(param.getPrecision(), stdHeadData, diffAllocDims, keyCols,
                            paramEntry.getEndDate(), paramEntry.getPeriodId(), billType.getLong("id")));
                    for (Row allDetailsD : allDetailsDs)
                        stdIds.add(allDetailsD.getLong("stdId"));
                    // The outbound branch only registers the new bill ids. It deletes no earlier
                    // bills and reruns no allocation.
                    if (!stdIds.isEmpty()) {
                        param.getStdBillIds().addAll(stdIds);
                    }
                }
            }
        }
    }

    /**
     * Returns this period's approved, cost-updating inbound difference amounts per key, cost
     * element and subelement for the given materials. It adds zero diff_*_bal columns in the same
     * order as getStandCostBalDetail. The caller passes a copy of actCostDs, because the set is
     * filtered here and, for inbound, joined.
     */
    private DataSet getInStdCostDiffBillDetail(DataSet actCostDs, boolean inBizType, String diffAllocDims, DiffAllocParamterEntry paramEntry, Set<Object> materials) {
        //用于判断入库标准成本差异调整单是否要过滤掉期初结余
        boolean balNeUnitPrice = false;
        if (inBizType) {
            // Opening unit price is balactcost/balqty for keys with a non-zero opening quantity.
            // Example: -20 over 4 gives -5, so the key counts as a negative opening balance.
            // Removing zero balqty first avoids a division by zero.
            actCostDs = actCostDs.filter("balqty<>0").select(diffAllocDims + ",balactcost/balqty as unitprice").filter("unitprice<0");
            if (!actCostDs.isEmpty()) {
                //存在单价为负数的期初结余
                balNeUnitPrice = true;
            }
        }
        //查询与成本核算属性、日期范围、会计期间、是否成本更新相匹配的标准成本差异调整单明细
        QFilter filter = new QFilter("costaccount", "=", paramEntry.getCostAccountId());//成本核算属性
        // Bills must have a book date within the entry's start and end dates and belong to its
        // period.
        filter.and("bookdate", ">=", paramEntry.getStartDate());//日期范围
        filter.and("bookdate", "<=", paramEntry.getEndDate());
        filter.and("period", "=", paramEntry.getPeriodId());
        filter.and("billstatus", "=", "C");//审核状态C已审核
        filter.and("isupdatecost", "=", true);//成本更新已勾选
        // Bills created with type C1 or G are left out; getInAndOutComeStandCost reads the G bills
        // separately as standard cost.
        filter.and("createtype", "not in", Sets.newHashSet("C1", "G"));
        filter.and("entryentity.accounttype", "=", "D");
        // Restricting to the negative materials keeps the query to the keys that need bills.
        filter.and("entryentity.material", "in", materials);
        filter.and("entryentity.queuetype", "=", "0");//队列类型为入库;
        String dySelectFields = ExFieldHelper.getSelectFieldsStr("cal_stdcostdiffbill", diffAllocDims, "");
        // srcsys is selected only when it is needed by the opening-balance filter further down.
        if (inBizType && balNeUnitPrice) {
            //追加数据来源字段
            dySelectFields += ",srcsys as srcsys";
        }
        // Each subentry amount is multiplied by the entry's signnum, so signed amounts can be
        // summed directly.
        String jsonSelectFields = dySelectFields + ",entryentity.subentryentity.costelement as costelement,entryentity.subentryentity.costsubelement as costsubelement," +
                "entryentity.subentryentity.ddiff_g*entryentity.signnum as ddiff_g,entryentity.subentryentity.ddiff_h*entryentity.signnum as ddiff_h,entryentity.subentryentity.ddiff_k*entryentity.signnum as ddiff_k," +
                "entryentity.subentryentity.ddiff_p*entryentity.signnum as ddiff_p,entryentity.subentryentity.ddiff_q*entryentity.signnum as ddiff_q,entryentity.subentryentity.ddiff_r*entryentity.signnum as ddiff_r," +
                "entryentity.subentryentity.ddiff_m*entryentity.signnum as ddiff_m,entryentity.subentryentity.ddiff_s*entryentity.signnum as ddiff_s,entryentity.subentryentity.ddiff_t*entryentity.signnum as ddiff_t," +
                "entryentity.subentryentity.ddiff_c*entryentity.signnum as ddiff_c,entryentity.subentryentity.ddiff_x*entryentity.signnum as ddiff_x,entryentity.subentryentity.ddiff_w*entryentity.signnum as ddiff_w," +
                "entryentity.subentryentity.ddiff_y*entryentity.signnum as ddiff_y,entryentity.noupdatecalfields as noupdatecalfields";
        // The query returns one row per subentry, so a single bill entry gives one row for each of
        // its cost element lines.
        DataSet allDataSet = JsonEntryServiceHelper.queryJsonSubEntryDataSet("kd.fi.calx.algox.helper.diff.NegativeUnitPriceProcess.getStdCostDiffBillDetail",
                "cal_stdcostdiffbill", jsonSelectFields, "entryentity.subentryentity", filter.toArray(), null);
        String[] fieldNames = allDataSet.getRowMeta().getFieldNames();

        StringJoiner joiner = new StringJoiner(",");
        for (String fieldName : fieldNames) {
            // noupdatecalfields is moved to the last column and all other names are lower-cased
            // before DealAlgoNoUpdateCalFields receives the row meta.
            if (!fieldName.equalsIgnoreCase("NOUPDATECALFIELDS")) {
                joiner.add(fieldName.toLowerCase());
            }
        }
        String selectSql = joiner + "," + "noupdatecalfields";

        allDataSet = allDataSet.select(selectSql);
        // DealAlgoNoUpdateCalFields runs per material group. Every bill and cost record query in
        // this class applies the same step before summing.
        allDataSet = allDataSet.groupBy(new String[]{"material"}).reduceGroup(new DealAlgoNoUpdateCalFields(allDataSet.getRowMeta()));
        String groupField = diffAllocDims + ",costelement,costsubelement";
        //排除以手工标准成本差异调整单为数据源的期初负数模式
        if (inBizType && balNeUnitPrice) {
            // The left join attaches unitprice only to keys with a negative opening unit price;
            // other keys get null.
            JoinDataSet joinDataSet = allDataSet.leftJoin(actCostDs);
            for (String field : diffAllocDims.split(","))
                joinDataSet.on(field, field);
            allDataSet = joinDataSet.select(allDataSet.getRowMeta().getFieldNames(), new String[]{"unitprice"}).finish();
            // Rows of keys without a negative opening price are all kept. For keys with a negative
            // opening price, only rows whose srcsys is A remain.
            allDataSet = allDataSet.filter("(unitprice=null) or (unitprice !=null and srcsys='A')");
        }


        //分组汇总求和
        allDataSet = allDataSet.groupBy(groupField.split(",")).sum("ddiff_g")
                .sum("ddiff_h").sum("ddiff_k").sum("ddiff_p").sum("ddiff_q").sum("ddiff_r").sum("ddiff_m").sum("ddiff_s").
                        sum("ddiff_t").sum("ddiff_c").sum("ddiff_x").sum("ddiff_w").sum("ddiff_y").finish();
        // Zero balance columns plus the fixed column order in the select let the caller union this
        // set with the opening balance detail.
        allDataSet = allDataSet.addField("0.00", "diff_g_bal").addField("0.00", "diff_h_bal").addField("0.00", "diff_k_bal").addField("0.00", "diff_p_bal")
                .addField("0.00", "diff_q_bal").addField("0.00", "diff_r_bal")
                .addField("0.00", "diff_m_bal").addField("0.00", "diff_s_bal").addField("0.00", "diff_t_bal").addField("0.00", "diff_c_bal")
                .addField("0.00", "diff_x_bal").addField("0.00", "diff_w_bal").addField("0.00", "diff_y_bal");
        return allDataSet.select(groupField + ",diff_g_bal,diff_h_bal,diff_k_bal,diff_p_bal,diff_q_bal,diff_r_bal,diff_m_bal,diff_s_bal,diff_t_bal," +
                "diff_c_bal,diff_x_bal,diff_w_bal,diff_y_bal,ddiff_g,ddiff_h,ddiff_k,ddiff_p,ddiff_q,ddiff_r,ddiff_m,ddiff_s,ddiff_t,ddiff_c,ddiff_x,ddiff_w,ddiff_y");
    }

    /**
     * Runs the same bill query as the inbound detail, but for queue type 1 and without srcsys
     * handling. Amounts are renamed to outdiff_*, and every other amount column is set to zero,
     * giving the three-part column list of the outbound union.
     */
    private DataSet getOutStdCostDiffBillDetail(String diffAllocDims, DiffAllocParamterEntry paramEntry, Set<Object> materials) {
        //查询与成本核算属性、日期范围、会计期间、是否成本更新相匹配的标准成本差异调整单明细
        QFilter filter = new QFilter("costaccount", "=", paramEntry.getCostAccountId());//成本核算属性
        filter.and("bookdate", ">=", paramEntry.getStartDate());//日期范围
        filter.and("bookdate", "<=", paramEntry.getEndDate());
        filter.and("period", "=", paramEntry.getPeriodId());
        filter.and("billstatus", "=", "C");//审核状态C已审核
        filter.and("isupdatecost", "=", true);//成本更新已勾选
        filter.and("createtype", "not in", Sets.newHashSet("C1", "G"));
        filter.and("entryentity.accounttype", "=", "D");
        filter.and("entryentity.material", "in", materials);
        filter.and("entryentity.queuetype", "=", "1");//队列类型为出库;
        String dySelectFields = ExFieldHelper.getSelectFieldsStr("cal_stdcostdiffbill", diffAllocDims, "");
        String jsonSelectFields = dySelectFields + ",entryentity.subentryentity.costelement as costelement,entryentity.subentryentity.costsubelement as costsubelement," +
                "entryentity.subentryentity.ddiff_g*entryentity.signnum as ddiff_g,entryentity.subentryentity.ddiff_h*entryentity.signnum as ddiff_h,entryentity.subentryentity.ddiff_k*entryentity.signnum as ddiff_k," +
                "entryentity.subentryentity.ddiff_p*entryentity.signnum as ddiff_p,entryentity.subentryentity.ddiff_q*entryentity.signnum as ddiff_q,entryentity.subentryentity.ddiff_r*entryentity.signnum as ddiff_r," +
                "entryentity.subentryentity.ddiff_m*entryentity.signnum as ddiff_m,entryentity.subentryentity.ddiff_s*entryentity.signnum as ddiff_s,entryentity.subentryentity.ddiff_t*entryentity.signnum as ddiff_t," +
                "entryentity.subentryentity.ddiff_c*entryentity.signnum as ddiff_c,entryentity.subentryentity.ddiff_x*entryentity.signnum as ddiff_x,entryentity.subentryentity.ddiff_w*entryentity.signnum as ddiff_w," +
                "entryentity.subentryentity.ddiff_y*entryentity.signnum as ddiff_y,entryentity.noupdatecalfields as noupdatecalfields";
        DataSet allDataSet = JsonEntryServiceHelper.queryJsonSubEntryDataSet("kd.fi.calx.algox.helper.diff.NegativeUnitPriceProcess.getStdCostDiffBillDetail",
                "cal_stdcostdiffbill", jsonSelectFields, "entryentity.subentryentity", filter.toArray(), null);
        // Only the dimension, cost element and renamed amount columns survive here, together with
        // noupdatecalfields for the step below.
        allDataSet = allDataSet.select(diffAllocDims + ",costelement,costsubelement,ddiff_g as outdiff_g,ddiff_h as outdiff_h,ddiff_k as outdiff_k," +
                "ddiff_p as outdiff_p,ddiff_q as outdiff_q,ddiff_r as outdiff_r,ddiff_m as outdiff_m,ddiff_s as outdiff_s,ddiff_t as outdiff_t," +
                "ddiff_c as outdiff_c,ddiff_x as outdiff_x,ddiff_w as outdiff_w,ddiff_y as outdiff_y,noupdatecalfields");
        // DealAlgoNoUpdateCalFields is applied per material before summing, as in the other
        // queries.
        allDataSet = allDataSet.groupBy(new String[]{"material"}).reduceGroup(new DealAlgoNoUpdateCalFields(allDataSet.getRowMeta()));
        String groupField = diffAllocDims + ",costelement,costsubelement";
        allDataSet = allDataSet.groupBy(groupField.split(",")).sum("outdiff_g").sum("outdiff_h").sum("outdiff_k")
                .sum("outdiff_p").sum("outdiff_q").sum("outdiff_r").sum("outdiff_m")
                .sum("outdiff_s").sum("outdiff_t").sum("outdiff_c").sum("outdiff_x").sum("outdiff_w").sum("outdiff_y").finish();
        // The zero columns are added in a different order than the final select lists them, so the
        // closing select fixes the order the union depends on.
        allDataSet = allDataSet.addField("0.00", "diff_g_bal").addField("0.00", "diff_h_bal").addField("0.00", "diff_k_bal").addField("0.00", "diff_p_bal")
                .addField("0.00", "diff_q_bal").addField("0.00", "diff_r_bal")
                .addField("0.00", "diff_m_bal").addField("0.00", "diff_s_bal").addField("0.00", "diff_t_bal").addField("0.00", "diff_c_bal")
                .addField("0.00", "diff_x_bal").addField("0.00", "diff_w_bal").addField("0.00", "diff_y_bal")
                .addField("0.00", "ddiff_g").addField("0.00", "ddiff_p").addField("0.00", "ddiff_h")
                .addField("0.00", "ddiff_k").addField("0.00", "ddiff_q").addField("0.00", "ddiff_r").addField("0.00", "ddiff_m")
                .addField("0.00", "ddiff_s").addField("0.00", "ddiff_t").addField("0.00", "ddiff_c")
                .addField("0.00", "ddiff_x").addField("0.00", "ddiff_w").addField("0.00", "ddiff_y");
        return allDataSet.select(groupField + ",diff_g_bal,diff_h_bal,diff_k_bal,diff_p_bal,diff_q_bal,diff_r_bal,diff_m_bal,diff_s_bal,diff_t_bal," +
                "diff_c_bal,diff_x_bal,diff_w_bal,diff_y_bal,ddiff_g,ddiff_h,ddiff_k,ddiff_p,ddiff_q,ddiff_r,ddiff_m,ddiff_s,ddiff_t,ddiff_c,ddiff_x,ddiff_w,ddiff_y,outdiff_g,outdiff_h,outdiff_k," +
                "outdiff_p,outdiff_q,outdiff_r,outdiff_m,outdiff_s,outdiff_t,outdiff_c,outdiff_x,outdiff_w,outdiff_y");
    }

    /**
     * Sums the adjustamt of approved, cost-updating difference bill entries, multiplied by
     * signnum, as diff per key for queue type 0 or 1. Every other amount column is zero, so the
     * result unions with the balance and standard cost sets.
     */
    private DataSet getInAndOutComeDiff(String diffAllocDims, DiffAllocParamterEntry paramEntry, String queueType) {
        QFilter filter = new QFilter("costaccount", "=", paramEntry.getCostAccountId());//成本核算属性
        filter.and("bookdate", ">=", paramEntry.getStartDate());//日期范围
        filter.and("bookdate", "<=", paramEntry.getEndDate());
        filter.and("period", "=", paramEntry.getPeriodId());
        filter.and("billstatus", "=", "C");//审核状态C已审核
        filter.and("isupdatecost", "=", true);//成本更新已勾选
        filter.and("createtype", "not in", Sets.newHashSet("C1", "G"));
        filter.and("entryentity.accounttype", "=", "D");
        // An empty initial material set leaves the material unrestricted, so all materials of the
        // cost account are read.
        if (!paramEntry.getInitMatIdSet().isEmpty())
            filter.and("entryentity.material", "in", paramEntry.getInitMatIdSet());
        filter.and("entryentity.queuetype", "=", queueType);
        String dySelectFields = ExFieldHelper.getSelectFieldsStr("cal_stdcostdiffbill", diffAllocDims, "");
        DataSet stdCostBalanceData = QueryServiceHelper.queryDataSet(
                "kd.fi.calx.algox.helper.diff.NegativeUnitPriceProcess.getInComeDiff",
                "cal_stdcostdiffbill", dySelectFields +
                        ",0.00 as balqty,0.00 as balactcost,0.00 as standardcost,0.00 as qty," +
                        "entryentity.adjustamt*entryentity.signnum as diff,entryentity.noupdatecalfields as noupdatecalfields",
                filter.toArray(), null);
        stdCostBalanceData = stdCostBalanceData.groupBy(new String[]{"material"})
                .reduceGroup(new DealAlgoNoUpdateCalFields(stdCostBalanceData.getRowMeta()));
        // Summing per key collapses all bill entries of a key into one row.
        stdCostBalanceData = stdCostBalanceData.groupBy(diffAllocDims.split(",")).sum("balqty").sum("balactcost")
                .sum("standardcost").sum("qty").sum("diff").finish();
        return stdCostBalanceData;
    }

    /**
     * 获取当期出入库标准总成本
     */
    public DataSet getInAndOutComeStandCost(String diffAllocDims, DiffAllocParamterEntry paramEntry, String queueType) {
        // Reads cost record entries of the period that are neither opening bills nor
        // split-created, approved and of account type D. It fills standardcost and baseqty, both
        // multiplied by signnum.
        QFilter filter = new QFilter("costaccount", "=", paramEntry.getCostAccountId());//成本核算属性
        filter.and("bookdate", ">=", paramEntry.getStartDate());//日期范围
        filter.and("bookdate", "<=", paramEntry.getEndDate());
        filter.and("period", "=", paramEntry.getPeriodId());
        filter.and("isinitbill", "=", false);//期初标识:false 不是期初单据
        filter.and("issplitcreate", "=", false);//拆分单
        filter.and("billstatus", "=", "C");//审核状态C已审核
        filter.and("entry.queuetype", "=", queueType);//队列类型
        // As in the other queries, an empty initial material set means no material filter.
        if (!paramEntry.getInitMatIdSet().isEmpty())
            filter.and("entry.material", "in", paramEntry.getInitMatIdSet());
        filter.and("entry.accounttype", "=", "D");
        String dySelectStr = ExFieldHelper.getSelectFieldsStr("cal_costrecord_subentity", diffAllocDims, "");
        // Only standardcost and qty carry values; the zero balance and diff columns line up with
        // the other union inputs.
        dySelectStr += ",0.00 as balqty,0.00 as balactcost,entry.standardcost*entry.signnum as standardcost,entry.baseqty*entry.signnum qty,0.00 as diff,entry.noupdatecalfields noupdatecalfields";
        DataSet stdCostBalanceData = QueryServiceHelper.queryDataSet(
                "kd.fi.calx.algox.helper.diff.NegativeUnitPriceProcess.getInComeStandCost",
                "cal_costrecord_subentity", dySelectStr, filter.toArray(), null);
        stdCostBalanceData = stdCostBalanceData.groupBy(new String[]{"material"})
                .reduceGroup(new DealAlgoNoUpdateCalFields(stdCostBalanceData.getRowMeta()));
        stdCostBalanceData = stdCostBalanceData.groupBy(diffAllocDims.split(",")).sum("balqty").sum("balactcost")
                .sum("standardcost").sum("qty").sum("diff").finish();
        // For the outbound queue type, approved, cost-updating difference bills created with type
        // G for this cal org are added as extra standard cost. Their quantity is zero, so they
        // change the outbound cost but not outqty.
        if ("1".equals(queueType)) {
            QFilter stdFilter = new QFilter("costaccount", "=", paramEntry.getCostAccountId());//成本核算属性
            stdFilter.and("calorg", "=", paramEntry.getCalOrgId());
            stdFilter.and("bookdate", ">=", paramEntry.getStartDate());//日期范围
            stdFilter.and("bookdate", "<=", paramEntry.getEndDate());
            stdFilter.and("period", "=", paramEntry.getPeriodId());
            stdFilter.and("billstatus", "=", "C");//审核状态C已审核
            stdFilter.and("isupdatecost", "=", true);//成本更新已勾选
            stdFilter.and("createtype", "=", "G");
            stdFilter.and("entryentity.accounttype", "=", "D");
            if (!paramEntry.getInitMatIdSet().isEmpty())
                stdFilter.and("entryentity.material.id", "in", paramEntry.getInitMatIdSet());
            stdFilter.and("entryentity.queuetype", "=", queueType);
            String dySelectFields = ExFieldHelper.getSelectFieldsStr("cal_stdcostdiffbill", diffAllocDims, "");
            DataSet stdCostBillData = QueryServiceHelper.queryDataSet(
                    "kd.fi.calx.algox.helper.diff.NegativeUnitPriceProcess.getInComeDiff",
                    "cal_stdcostdiffbill", dySelectFields +
                            ",0.00 as balqty,0.00 as balactcost,entryentity.adjustamt*entryentity.signnum as standardcost,0.00 as qty," +
                            "0.00 as diff,entryentity.noupdatecalfields as noupdatecalfields",
                    stdFilter.toArray(), null);
            stdCostBillData = stdCostBillData.groupBy(new String[]{"material"})
                    .reduceGroup(new DealAlgoNoUpdateCalFields(stdCostBillData.getRowMeta()));
            // The cost record sums and the G bill sums are merged and summed again, giving one row
            // per key.
            DataSet dataSet = stdCostBalanceData.union(stdCostBillData);
            dataSet = dataSet.groupBy(diffAllocDims.split(",")).sum("balqty").sum("balactcost").sum("standardcost")
                    .sum("qty").sum("diff").finish();
            return dataSet;
        }
        return stdCostBalanceData;
    }

    /**
     * 获取实际成本期初余额
     */
    public DataSet getBalActualCost(String diffAllocDims, DiffAllocParamterEntry paramEntry) {
        // Period numbers before the current one are split into batches of period_batch_size to
        // keep each in-list bounded. Example: 25 periods with a size of 10 give three queries
        // covering 10, 10 and 5 periods.
        List<Integer> historyPeriodNumbers = PeriodHelper.getHistoryPeriodNumbers(paramEntry.getCostAccountId(),
                paramEntry.getPeriodId(), "<");
        int periodBatchSize = CalDbParamServiceHelper.getInteger("period_batch_size");
        String dySelectStr = ExFieldHelper.getSelectFieldsStr("cal_bal", diffAllocDims, "");
        String selectStr = dySelectStr + ",actualcost_bal as balactcost,0.00 as standardcost,0.00 as qty,0.00 as diff";
        DataSet dataSet = null;
        // With balance compression on, the batch filters are only collected. A single service call
        // then replaces the per-batch queries.
        Boolean balCompress = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION);
        List<QFilter> qFilterList = new ArrayList<>(16);
        for (List<Integer> periods : Lists.partition(historyPeriodNumbers, periodBatchSize)) {
            QFilter filter = new QFilter("period", "in", periods);
            // Only balance rows whose endperiod reaches the current period count, so each row of
            // the earlier periods is still open at the current one.
            filter.and("endperiod", ">=", paramEntry.getPeriod());
            filter.and("costaccount", "=", paramEntry.getCostAccountId());
            filter.and("accounttype", "=", "D");
            if (!paramEntry.getInitMatIdSet().isEmpty())
                filter.and("material", "in", paramEntry.getInitMatIdSet());
            if (balCompress) {
                qFilterList.add(filter);
            } else {
                // The first batch starts the set and later batches are unioned onto it.
                if (dataSet == null)
                    dataSet = QueryServiceHelper.queryDataSet("kd.fi.calx.algox.helper.diff.NegativeUnitPriceProcess.getBalActualCost",
                            "cal_bal", selectStr, filter.toArray(), null);
                else {
                    DataSet result = QueryServiceHelper.queryDataSet("kd.fi.calx.algox.helper.diff.NegativeUnitPriceProcess.getBalActualCost",
                            "cal_bal", selectStr, filter.toArray(), null);
                    dataSet = dataSet.union(result);
                }
            }
        }
        if (balCompress) {
            // The remote service returns a cache id. The cached set is turned into a DataSet and
            // narrowed to the same select list as the uncompressed path.
            String cacheId = (String) DispatchServiceHelper.invokeBizService("fi", "cal", "CalBalUncompressService", "getBalancDataSetDetail", new Object[]{false, false,
                    null, qFilterList});
            DataSet result = Algo.getCacheDataSet(cacheId).toDataSet(Algo.create("getBalanceDmData"), true);
            result = result.select(selectStr);
            dataSet = result;
        }
        // Reached as null only when compression is off and there are no earlier periods.
        if (dataSet == null)
            return dataSet;
        QFilter qFilter = new QFilter("period", "<", paramEntry.getPeriod());
        qFilter.and("endperiod", ">=", paramEntry.getPeriod());
        qFilter.and("costaccount", "=", paramEntry.getCostAccountId());
        qFilter.and("accounttype", "=", "D");
        if (!paramEntry.getInitMatIdSet().isEmpty())
            qFilter.and("material", "in", paramEntry.getInitMatIdSet());
        // The quantity is taken separately from balance rows of one cost subelement id, so a key's
        // quantity is not added once per cost subelement row.
        qFilter.and("costsubelement.id", "=", 773175233367685120L);
        DataSet qtyDataSet = QueryServiceHelper.queryDataSet("kd.fi.calx.algox.helper.diff.NegativeUnitPriceProcess.getBalActualCost",
                "cal_bal", dySelectStr + ",baseqty_bal as balqty", qFilter.toArray(), null);
        qtyDataSet = qtyDataSet.groupBy(diffAllocDims.split(",")).sum("balqty").finish();
        // The left join keeps cost rows without a quantity row, and every cost row of a key
        // receives the same balqty.
        JoinDataSet join = dataSet.leftJoin(qtyDataSet);
        for (String field : diffAllocDims.split(","))
            join.on(field, field);
        dataSet = join.select(dataSet.getRowMeta().getFieldNames(), new String[]{"balqty"}).finish();
        dataSet = dataSet.select(diffAllocDims + ",balqty,balactcost,standardcost,qty,diff");
        // max rather than sum keeps the quantity single. Example: three cost rows of one key, each
        // joined to balqty 10, would sum to 30 but give 10 with max.
        return dataSet.groupBy(diffAllocDims.split(",")).max("balqty")
                .sum("balactcost").sum("standardcost").sum("qty").sum("diff").finish();
    }

    /**
     * 获取标准成本差异期初余额明细
     */
    private DataSet getStandCostBalDetail(String diffAllocDims, DiffAllocParamterEntry paramEntry, Set<Object> materials) {
        // Reads opening standard-cost difference balances per key, cost element and subelement
        // from periods before the current one that are still open at it. The ddiff_* columns are
        // set to zero so the set unions with the period bill detail.
        QFilter filter = new QFilter("period", "<", paramEntry.getPeriod());
        filter.and("endperiod", ">=", paramEntry.getPeriod());
        filter.and("costaccount", "=", paramEntry.getCostAccountId());
        filter.and("material", "in", materials);
        String dySelectStr = ExFieldHelper.getSelectFieldsStr("cal_standcost_bal", diffAllocDims, "");
        String selectStr = dySelectStr + ",costelement,costsubelement,diff_g_bal,diff_h_bal,diff_k_bal,diff_p_bal," +
                "diff_q_bal,diff_r_bal,diff_m_bal,diff_s_bal,diff_t_bal,diff_c_bal,diff_x_bal,diff_w_bal,diff_y_bal";
        DataSet dataSet = QueryServiceHelper.queryDataSet(
                "kd.fi.calx.algox.helper.diff.NegativeUnitPriceProcess.getStandCostBalDetail",
                "cal_standcost_bal", selectStr, filter.toArray(), null
        );
        String groupField = diffAllocDims + ",costelement,costsubelement";
        dataSet = dataSet.groupBy(groupField.split(",")).sum("diff_g_bal").sum("diff_h_bal")
                .sum("diff_k_bal").sum("diff_p_bal").sum("diff_q_bal").sum("diff_r_bal").
                        sum("diff_m_bal").sum("diff_s_bal").sum("diff_t_bal").sum("diff_c_bal").
                        sum("diff_x_bal").sum("diff_w_bal").sum("diff_y_bal").finish();
        dataSet = dataSet.addField("0.00", "ddiff_g").addField("0.00", "ddiff_h").
                addField("0.00", "ddiff_k").addField("0.00", "ddiff_p").addField("0.00", "ddiff_q").addField("0.00", "ddiff_r").
                addField("0.00", "ddiff_m").addField("0.00", "ddiff_s").addField("0.00", "ddiff_t").addField("0.00", "ddiff_c").
                addField("0.00", "ddiff_x").addField("0.00", "ddiff_w").addField("0.00", "ddiff_y");
        return dataSet.select(groupField + ",diff_g_bal,diff_h_bal,diff_k_bal,diff_p_bal,diff_q_bal,diff_r_bal," +
                "diff_m_bal,diff_s_bal,diff_t_bal,diff_c_bal,diff_x_bal,diff_w_bal,diff_y_bal,ddiff_g,ddiff_h,ddiff_k,ddiff_p,ddiff_q,ddiff_r,ddiff_m,ddiff_s,ddiff_t,ddiff_c," +
                "ddiff_x,ddiff_w,ddiff_y");
    }

    /**
     * ReduceGroup函数test
     */
    private DataSetX test(DataSetX testX) {
        // Applies a TestFunction built from the distributed set's row meta to its groups.
        TestFunction test = new TestFunction(testX.getRowMeta());
        return testX.reduceGroup(test);
    }

    /**
     * 组装标准成本单据单头字段数据
     *
     * @param diffAllocDims 分摊维度
     * @param entry         分摊参数
     * @param matIds        物料ID集合
     */
    public Map<String, String> buildStdHeadData(String diffAllocDims, DiffAllocParamterEntry entry, Set<Object> matIds) {
        // Builds the header values of the bills to create for each key. The source is balance rows
        // of one cost subelement id whose period range covers the current period, that is period
        // up to the current one and endperiod after it.
        Map<String, String> dataMap = new HashMap<>(1000);
        QFilter filter = new QFilter("period", "<=", entry.getPeriod());
        filter.and("endperiod", ">", entry.getPeriod());
        filter.and("costaccount", "=", entry.getCostAccountId());//成本核算属性
        filter.and("material", "in", matIds);
        filter.and("costsubelement", "=", 773175233367685120L);
        String dySelectStr = ExFieldHelper.getSelectFieldsStr("cal_bal", diffAllocDims, "");
        String selectStr = dySelectStr + ",calorg as org,costaccount as account,currency,storageorgunit as storageorg,baseunit,invtype,invstatus,owner,calrange,caldimension,period,warehouse as store,location as position,stocktype";
        DataSet dataSet = QueryServiceHelper.queryDataSet("kd.fi.calx.algox.diff.DiffAllocDataFactory", "cal_bal",
                selectStr, filter.toArray(), null);
        // Where several balance rows share a key, max picks one value per header field.
        DataSet result = dataSet.groupBy(diffAllocDims.split(","))
                .max("org").max("account").max("currency").max("storageorg").max("material").max("baseunit").max("invtype")
                .max("invstatus").max("owner").max("calrange").max("caldimension").max("period").max("store").max("position").max("stocktype").finish();
        for (Row row : result) {
            StringBuilder key = new StringBuilder();
            // The key is the dimension values in diffAllocDims order joined by @, with the
            // trailing @ cut off. Example: dims material,lot with values 101 and L1 give 101@L1.
            for (String field : diffAllocDims.split(","))
                key.append(row.getString(field)).append("@");
            String mapKey = key.substring(0, key.toString().length() - 1);
            // The value is fifteen header fields joined by @ in a fixed order that the reduce
            // functions receive through the map. A null field becomes the text null through string
            // concatenation.
            String value = row.getString("org") + "@" + row.getString("account") + "@" + row.getString("currency") + "@" +
                    row.getString("storageorg") + "@" + row.getString("material") + "@" + row.getString("baseunit") + "@" +
                    row.getString("invtype") + "@" + row.getString("invstatus") + "@" + row.getString("owner") + "@" +
                    row.getString("calrange") + "@" + row.getString("caldimension") + "@" + row.getString("period") + "@" + row.getString("store") + "@"
                    + row.getString("position") + "@" + row.getString("stocktype");
            // A later row with the same key overwrites the earlier one, but grouping leaves one
            // row per key anyway.
            dataMap.put(mapKey, value);
        }
        return dataMap;
    }


    /**
     * 计算前,移除之前生成标准成本差异调整单。 直接数据库删除。
     */
    private Set<Long> deleteStdBillByCalcBefore(DiffAllocParamter param, DiffAllocParamterEntry paramEntry, Set<String> keyCols, Set<Object> materials,
                                                Set<Long> stds) {
        // Returns the invbillentryid of cross-period entries found for these keys; the result is
        // empty when no earlier bill matches.
        Set<Long> currCrossEntryIDs = new HashSet<>(16);
        // Bills created in this run are excluded, so only earlier W or G bills that are not
        // charged off and not of source B can be removed.
        QFilter filter = new QFilter("id", "not in", stds);
        filter.and("srcsys", "!=", "B");
        filter.and("ischargeoffed", "=", Boolean.FALSE);
        filter.and("ischargeoff", "=", Boolean.FALSE);
        filter.and("createtype", "in", Sets.newHashSet("W", "G"));
        filter.and("entryentity.material", "in", materials);
        filter.and("costaccount", "=", paramEntry.getCostAccountId());
        filter.and("calorg", "=", paramEntry.getCalOrgId());
        filter.and("bookdate", ">=", paramEntry.getStartDate());//日期范围
        filter.and("bookdate", "<=", paramEntry.getEndDate());
        filter.and("period", "=", paramEntry.getPeriodId());
        filter.and("entryentity.accounttype", "=", "D");
        // The dimension list is rebuilt exactly as in negativeUnitPriceDeal, so the hashes match
        // keyCols.
        String diffAllocDims = DiffAllocHelper.mergDiffAllocDims(param.getAllocDims(), param.getEquationSetDims());
        if (!diffAllocDims.contains("material")) {
            diffAllocDims += ("," + "material");
        }
        String dySelectFields = ExFieldHelper.getSelectFieldsStr("cal_stdcostdiffbill", diffAllocDims, "");
        dySelectFields += ",id,remark,entryentity.id entryid,entryentity.invbillentryid invbillentryid,entryentity.noupdatecalfields noupdatecalfields";
        DataSet dataSet = QueryServiceHelper.queryDataSet(
                "kd.fi.calx.algox.helper.diff.NegativeUnitPriceProcess.deleteStdBillByCalcBefore",
                "cal_stdcostdiffbill", dySelectFields, filter.toArray(), null);
        dataSet = dataSet.groupBy(new String[]{"material"}).reduceGroup(new DealAlgoNoUpdateCalFields(dataSet.getRowMeta()));
        // With no matching bills the method returns here, and the allocation trace records below
        // are left untouched.
        if (dataSet.isEmpty())
            return currCrossEntryIDs;
        // Remarks are matched against localized texts. The undistributed-allocation text is
        // checked first, so a remark containing both texts keeps its entry untouched. Cross-period
        // entries are not deleted, but their invbillentryid is returned. Any other entry of a
        // matching key is marked for deletion.
        String remark = ResManager.loadKDString("跨期", "CostAdjustBillHelper_0", "fi-calx-algox");
        String unDiffAllocRemark = ResManager.loadKDString("未分摊差异差异分摊生成", "UnDiffAllocWizardCostAdjustHelper_0", "fi-calx-algox");
        Set<Long> stdEntryIds = new HashSet<>(16);
        Set<Long> stdIds = new HashSet<>(16);
        for (Row row : dataSet) {
            // The hash is compared with keyCols as filled by the bill creation reduce, one entry
            // at a time.
            String valuesKeyCol = getValuesKeyCol(row, diffAllocDims);//当前批物料存货维度
            if (keyCols.contains(valuesKeyCol)) {
                String remarkContains = row.getString("remark");
                if (remarkContains.contains(unDiffAllocRemark)) {
                    continue;
                } else if (remarkContains.contains(remark)) {
                    currCrossEntryIDs.add(row.getLong("invbillentryid"));
                } else {
                    stdEntryIds.add(row.getLong("entryid"));
                    stdIds.add(row.getLong("id"));
                }
            }
        }
        // Entries are removed with plain SQL on the entry table. Bills are then re-read, and only
        // those returned with entryid 0 are deleted through DeleteServiceHelper.
        if (!stdEntryIds.isEmpty()) {
            //删除简单单据分录明细
            DB.execute(DBRoute.of("cal"), "delete t_cal_stdcostdiffentry where fentryid in (" + getStringIds(stdEntryIds) + ")");
            //判断单据是否还有其他物料分录, 没有则删除标准成本差异调整单.
            QFilter stdFilter = new QFilter("id", "in", stdIds);
            stdFilter.and("costaccount", "=", paramEntry.getCostAccountId());
            stdFilter.and("bookdate", ">=", paramEntry.getStartDate());//日期范围
            stdFilter.and("bookdate", "<=", paramEntry.getEndDate());
            DataSet stdDs = QueryServiceHelper.queryDataSet(
                    "kd.fi.calx.algox.helper.diff.NegativeUnitPriceProcess.deleteStdBillByCalcBefore",
                    "cal_stdcostdiffbill", "id,entryentity.id entryid", new QFilter[]{stdFilter}, null);
            Set<Long> delStdIds = new HashSet<>(16);
            // A row with entryid 0 is taken to mean that the bill has no entries left.
            for (Row stdD : stdDs)
                if (stdD.getLong("entryid") == 0)
                    delStdIds.add(stdD.getLong("id"));
            if (!delStdIds.isEmpty()) {
                DeleteServiceHelper.delete("cal_stdcostdiffbill", new QFilter[]{new QFilter("id", "in", delStdIds)});
            }

            // Bills whose entries point to a deleted entry through srcbillentryid are cleaned the
            // same way, one level deep.
            QFilter groupFilter = new QFilter("entryentity.srcbillentryid", "in", stdEntryIds);
            groupFilter.and("costaccount", "=", paramEntry.getCostAccountId());
            groupFilter.and("bookdate", ">=", paramEntry.getStartDate());//日期范围
            groupFilter.and("bookdate", "<=", paramEntry.getEndDate());
            DataSet groupDs = QueryServiceHelper.queryDataSet(
                    "kd.fi.calx.algox.helper.diff.NegativeUnitPriceProcess.deleteStdBillByCalcBefore",
                    "cal_stdcostdiffbill", "id,entryentity.id entryid", new QFilter[]{groupFilter}, null);
            if (!groupDs.isEmpty()) {
                Set<Long> delGrpEntryIds = new HashSet<>(16);
                Set<Long> deGrpStdIds = new HashSet<>(16);
                for (Row groupD : groupDs) {
                    delGrpEntryIds.add(groupD.getLong("entryid"));
                    deGrpStdIds.add(groupD.getLong("id"));
                }
                //删除简单单据分录明细
                DB.execute(DBRoute.of("cal"), "delete t_cal_stdcostdiffentry where fentryid in (" + getStringIds(delGrpEntryIds) + ")");
                //判断单据是否还有其他物料分录, 没有则删除标准成本差异调整单.
                DataSet grpStdDs = QueryServiceHelper.queryDataSet(
                        "kd.fi.calx.algox.helper.diff.NegativeUnitPriceProcess.deleteStdBillByCalcBefore",
                        "cal_stdcostdiffbill", "id,entryentity.id entryid", new QFilter[]{new QFilter("id", "in", deGrpStdIds)},
                        null);
                Set<Long> delIds = new HashSet<>(16);
                for (Row stdD : grpStdDs)
                    if (stdD.getLong("entryid") == 0)
                        delIds.add(stdD.getLong("id"));
                if (!delIds.isEmpty()) {
                    DeleteServiceHelper.delete("cal_stdcostdiffbill", new QFilter[]{new QFilter("id", "in", delIds)});
                }
            }
        }
        // Allocation trace records of these keys written after param's start time are deleted
        // before the rerun.
        QFilter qFilter = new QFilter("dimskeycol", "in", keyCols);
        qFilter.and("alloctime", ">", param.getStartTime());
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(
                "calx_diffallocrpt", "id", new QFilter[]{qFilter});

        Set<Long> idSet = new HashSet<>(16);
        for (DynamicObject dynamicObject : dynamicObjects)
            idSet.add(dynamicObject.getLong("id"));
        if (!idSet.isEmpty()) {
            // 删除差异分摊留痕
            DeleteServiceHelper.delete("calx_diffallocrpt", new QFilter[]{new QFilter("id", "in", idSet)});
        }
        return currCrossEntryIDs;
    }

    /**
     * Builds the key compared with keyCols. The dims are sorted by name, only dims in the fixed
     * system set contribute, and their values are concatenated without a separator before being
     * hashed to SHA-256 Base64 by CommonUtils.
     */
    private String getValuesKeyCol(Row row, String diffAllocDims) {
        HashSet<String> calSysDefaultDims = Sets.newHashSet("configuredcode", "assist", "tracknumber", "project", "lot", "costaccount", "material", "calorg");
        StringBuilder costDomainStr = new StringBuilder();
        String[] dims = diffAllocDims.split(",");
        List<String> dimsKeys = Arrays.asList(dims);
        // Sorting makes the key independent of dimension order. Example: warehouse,material,lot
        // sorts to lot,material,warehouse, and since warehouse is outside the set, only the lot
        // value then the material value are concatenated.
        Collections.sort(dimsKeys);
        for (String field : dimsKeys) {
            if (calSysDefaultDims.contains(field))
                costDomainStr.append(row.get(field));
        }
        return CommonUtils.getSHA256Base64Str(costDomainStr.toString());
    }

    /**
     * Joins ids with commas for the SQL in-list. Both callers pass only non-empty sets, since an
     * empty set gives an empty string.
     */
    private String getStringIds(Set<Long> ids) {
        StringJoiner stringJoiner = new StringJoiner(",");
        for (Long id : ids)
            stringJoiner.add(id.toString());
        return stringJoiner.toString();
    }

    /**
     * Extends the inbound rows with the period's outbound standard cost, quantity and difference
     * for queue type 1. It returns only keys whose remaining actual unit cost is negative.
     */
    private DataSet getOutDirectionDs(DiffAllocParamter param, String diffAllocDims, DiffAllocParamterEntry paramEntry, DataSet actCostDs) {

        //获取当前计算方向出库标准总成本
        DataSet outComeStandCostDs = getInAndOutComeStandCost(diffAllocDims, paramEntry, "1");
        // Outbound standard cost becomes outcost and its quantity outqty. Its diff column is zero,
        // so outdiff stays zero for these rows.
        outComeStandCostDs = outComeStandCostDs.select(diffAllocDims + ",standardcost as outcost,qty as outqty,diff as outdiff");
        //获取当期出库差异总额
        DataSet outComeDiffDataSet = getInAndOutComeDiff(diffAllocDims, paramEntry, "1");
        // The difference set has zero standard cost and quantity, so after the same renaming it
        // contributes only outdiff.
        outComeDiffDataSet = outComeDiffDataSet.select(diffAllocDims + ",standardcost as outcost,qty as outqty,diff as outdiff");
        //出库实际成本计算源
        DataSet outUnion = outComeStandCostDs.union(outComeDiffDataSet);
        //入库数据补齐出库字段
        actCostDs = actCostDs.addField("0.00", "outcost").addField("0.00", "outqty").addField("0.00", "outdiff");
        //出库数据补齐入库字段
        outUnion = outUnion.addField("0.00", "balqty").addField("0.00", "balactcost").addField("0.00", "standardcost")
                .addField("0.00", "qty").addField("0.00", "diff");
        //组织出实际成本的必传字段
        outUnion = outUnion.select(diffAllocDims + ",balqty,balactcost,standardcost,qty,diff,outcost,outqty,outdiff");
        //并集表
        actCostDs = actCostDs.union(outUnion);
        //过滤后分组汇总
        actCostDs = actCostDs.filter(new NegativeUnPriceDmsValFilter(actCostDs.getRowMeta(), param, paramEntry));
        // The sum merges balance, inbound and outbound rows of a key into one row, with zeros
        // filling each side's missing columns.
        actCostDs = actCostDs.groupBy(diffAllocDims.split(","))
                .sum("balqty").sum("balactcost").sum("standardcost").sum("qty").sum("diff").sum("outcost").sum("outqty").sum("outdiff")
                .finish();
        // Example: balactcost 100, standardcost 200 and diff 0 give inactcost 300; outcost 350
        // plus outdiff 10 give outactcost 360. balqty 10, qty 20 and outqty 25 give actqty 5.
        actCostDs = actCostDs.select(diffAllocDims + ",qty,balqty,outqty,balactcost+standardcost+diff as inactcost," + "outcost+outdiff as outactcost,balqty+qty-outqty as actqty").filter("actqty<>0");
        actCostDs = actCostDs.select(diffAllocDims + ",qty,balqty,outqty,inactcost-outactcost as actcost,actqty").filter("actqty<>0");
        // Continuing the example, actcost -60 over actqty 5 gives unitactcost -12, so the key is
        // returned with qty, balqty and outqty for the bill joins.
        actCostDs = actCostDs.select(diffAllocDims + ",qty,balqty,outqty,actcost/actqty as unitactcost").filter("unitactcost<0");
        return actCostDs;
    }

}
