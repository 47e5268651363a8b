/*
 * Writes recalculated costs back to cost record entries and their per-element detail rows for each
 * group given to reduce, then stamps a cost update time on the affected headers. reduce walks the
 * group once. It builds one parameter array per entry through createRecordUpdateObj and one per
 * cost element through createRecird_ElementUpdateObj, while gathering cost account ids, the
 * bizdate range and header ids, and it emits a small output row for each input row. Three write
 * phases then run in order: entries, element details, header timestamps. Each phase runs under a
 * sharding hint built from the gathered ids and dates, in chunks of BATCH_SIZE, each chunk in its
 * own new transaction.
 */
package kd.fi.calx.algox.function;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.config.client.util.JSONUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.calx.algox.constant.CostPriceSourceTypeEnum;

/**
 * @Description: 账簿分录更新分组处理
 */
public class CostRecordUpdateFunction extends GroupReduceFunction {

    protected static Log log = LogFactory.getLog(CostRecordUpdateFunction.class);

    private static final long serialVersionUID = 3934156157801826311L;

    /**
     * Parameter order is fixed: six unit/total pairs, then the calculated flag, the cost price
     * source and the designated flag, with the entry id last; createRecordUpdateObj builds its
     * arrays in exactly this order.
     */
    private static final String UPDATE_COSTRECORD= "update t_cal_calcostrecordentry set funitactualcost=? , factualcost = ?, "
            + "funitmaterialcost = ?, fmaterialcost = ?, funitfee = ?, ffee = ?, funitprocesscost = ?, fprocesscost = ?, "
            + "funitmanufacturecost = ?, fmanufacturecost = ?, funitresource = ?, fresource = ?, fiscalculated = ?, fcostpricesource = ?,"
            + "fdesignatedcost = ? "
            + "where fentryid = ?";

    /**
     * A detail row is addressed by entry id plus cost sub-element id;
     * createRecird_ElementUpdateObj returns unit cost, cost, entry id and element id in this
     * order.
     */
    private static final String UPDATE_COSTRECORD_DETAIL = "update t_cal_costrecord_detail set funitactualcost=? , factualcost = ? "
            + "where fentryid = ? and fcostsubelementid = ?";

    /**
     * 行原数据
     */
    private RowMeta rowMeta;

    /**
     * 结果meta
     */
    private RowMeta resultMeta;

    /**
     * 单价精度
     */
    private static final int priceprecision = 10;

    /**
     * 批次处理条数
     */
    private int BATCH_SIZE = 1000;

    /**
     * The BATCH_SIZE given here replaces the default of 1000 and sets the chunk size for all three
     * write phases; rowMeta is where every field name read in reduce and createRecordUpdateObj is
     * looked up.
     */
    public CostRecordUpdateFunction(RowMeta rowMeta, RowMeta resultMeta, Integer BATCH_SIZE) {
        this.rowMeta = rowMeta;
        this.resultMeta = resultMeta;
        this.BATCH_SIZE = BATCH_SIZE;
    }

    /**
     * Returns the caller-supplied meta for the rows collected in reduce, not the meta of the input
     * rows.
     */
    @Override
    public RowMeta getResultRowMeta() {
        return resultMeta;

    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        Iterator<RowX> rowIterator = iterable.iterator();

        List<Object[]> recordUpdate_list = new ArrayList<>();
        List<Object[]> elementUpdate_list = new ArrayList<>();

        // Both are sets, so repeats across rows of the group collapse; account ids feed the
        // sharding hints and header ids feed the final timestamp update.
        Set<Long> costAccountIds = new HashSet<>();
        Set<Long> headIds = new HashSet<>();

        // Earliest and latest bizdate in the group, used as the fbookdate bounds of the hints;
        // rows dated the 3rd, 1st and 9th leave startDate on the 1st and endDate on the 9th.
        Date startDate = null;
        Date endDate = null;

        while (rowIterator.hasNext()) {
            RowX row = rowIterator.next();
            Long entryid = row.getLong(rowMeta.getFieldIndex("entryid"));
            Long headid = row.getLong(rowMeta.getFieldIndex("headid"));
            String billTypeNum = row.getString(rowMeta.getFieldIndex("billtypenum"));
            costAccountIds.add(row.getLong(rowMeta.getFieldIndex("costAccount")));
            Date bizDate = row.getDate(rowMeta.getFieldIndex("bizdate"));
            if (startDate == null || startDate.after(bizDate)) {
                startDate = bizDate;
            }
            if (endDate == null || endDate.before(bizDate)) {
                endDate = bizDate;
            }
            BigDecimal baseqty = row.getBigDecimal(rowMeta.getFieldIndex("baseqty"));

            // One entry update per input row, with unit costs derived from baseqty wherever the
            // row carries none.
            Object[] recordUpdateparams = createRecordUpdateObj(entryid,baseqty, row);
            recordUpdate_list.add(recordUpdateparams);

            String elementinfo = row.getString(rowMeta.getFieldIndex("elementinfo"));
            String elementunitinfo = row.getString(rowMeta.getFieldIndex("elementunitinfo"));
            Map<String, BigDecimal> costMap = null;
            Map<String, BigDecimal> unitCostMap = null;
            try {
                // elementinfo maps element id strings to total cost, and elementunitinfo uses keys
                // of the form id + "unitcost"; a parse failure ends the whole group with a
                // KDBizException before any database write.
                costMap = JSONUtils.cast(elementinfo, Map.class, new Class[]{String.class, BigDecimal.class});
                unitCostMap = JSONUtils.cast(elementunitinfo, Map.class, new Class[]{String.class, BigDecimal.class});
            }catch (IOException e){
                throw new KDBizException(e.getMessage());
            }
            // One detail update per element key: for key "101" the unit cost is looked up under
            // "101unitcost", and if it is missing or zero the helper derives it from the total.
            for (Map.Entry<String, BigDecimal> entry : costMap.entrySet()) {
                Object[] elementUpdate_params = createRecird_ElementUpdateObj(entryid,baseqty,
                        Long.parseLong(entry.getKey()),entry.getValue(),unitCostMap.get(entry.getKey()+"unitcost"));
                elementUpdate_list.add(elementUpdate_params);
            }

            headIds.add(headid);
            // Output rows carry entryid, headid and bill type number, and they are collected
            // during the scan, ahead of the database writes below.
            collector.collect(new RowX(new Object[] {entryid, headid, billTypeNum}));

        }
        Date newStDate = startDate;
        Date newEdDate = endDate;

        log.info("#################CostRecordUpdateFunction->costAccountIDs:" + costAccountIds);
        log.info("#################CostRecordUpdateFunction—>recordUpdate_list.size:" + recordUpdate_list.size());
        log.info("#################CostRecordUpdateFunction—>elementUpdate_list.size:" + elementUpdate_list.size());


        // write db
        // 更新账簿分录
        DBRoute route = new DBRoute("cal");

        // The hint limits shard routing to the gathered account ids and the bizdate range; it
        // holds only inside this try block, so each phase opens its own.
        try (ShardingHintContext ignored = ShardingHintContext.create("t_cal_calcostrecord",
                new ShardingHintContext.ShardingHintCondition("fcostaccountid", FilterType.in_range, costAccountIds),
                new ShardingHintContext.ShardingHintCondition("fbookdate", FilterType.ge, newStDate),
                new ShardingHintContext.ShardingHintCondition("fbookdate", FilterType.le, newEdDate))) {
            ignored.set();
            // Lists.partition yields consecutive sublists of at most BATCH_SIZE, e.g. 2500 entries
            // with size 1000 give batches of 1000, 1000 and 500; an empty list gives no batch and
            // runs no statement.
            Lists.partition(recordUpdate_list, BATCH_SIZE).forEach(recordUpdate ->{
                Long startTime = System.currentTimeMillis();
                // requiresNew gives each batch its own transaction, so earlier batches stay
                // committed if a later one fails; the rethrown KDBizException ends the forEach,
                // and the later phases are not reached.
                try (TXHandle handler = TX.requiresNew()) {
                    try {
                        DB.executeBatch(route, UPDATE_COSTRECORD, recordUpdate);
                    } catch (Throwable erro) {
                        // Only the current batch's transaction is marked for rollback before the
                        // failure propagates.
                        handler.markRollback();
                        log.error("CostRecordUpdateFunction->recordUpdate_list Throwable erro", erro);
                        throw new KDBizException(erro.getMessage());
                    }
                }
                Long endTime = System.currentTimeMillis();
                // Elapsed time is divided as a long, so only whole seconds are logged: 1999 ms
                // shows as 1.
                log.info("#################CostRecordUpdateFunction—>更新COSTRECORDEntry分录："+recordUpdate.size()+"条,耗时"+(endTime-startTime)/1000+"秒");
                log.info("#################CostRecordUpdateFunction—>更新COSTRECORDEntry分录当前批次耗时："+(endTime-startTime)/1000+"秒");
            });
        }

        // 更新账簿分录执行明细
        try (ShardingHintContext ignored = ShardingHintContext.create("t_cal_calcostrecord",
                new ShardingHintContext.ShardingHintCondition("fcostaccountid", FilterType.in_range, costAccountIds),
                new ShardingHintContext.ShardingHintCondition("fbookdate", FilterType.ge, newStDate),
                new ShardingHintContext.ShardingHintCondition("fbookdate", FilterType.le, newEdDate))) {
            ignored.set();
            // Uses the same batching as the entry phase and starts only after every entry batch
            // has been written.
            Lists.partition(elementUpdate_list, BATCH_SIZE).forEach(elementUpdate ->{
                Long startTime = System.currentTimeMillis();
                try (TXHandle handler = TX.requiresNew()) {
                    try {
                        DB.executeBatch(route, UPDATE_COSTRECORD_DETAIL, elementUpdate);
                    } catch (Throwable erro) {
                        handler.markRollback();
                        log.error("CostRecordUpdateFunction->elementUpdate_list erro", erro);
                        throw new KDBizException(erro.getMessage());
                    }
                }
                Long endTime = System.currentTimeMillis();
                log.info("#################CostRecordUpdateFunction—>更新COSTRECORDEntry_Detail分录："+elementUpdate.size()+"条,耗时"+(endTime-startTime)/1000+"秒");
            });
        }

        // 更新账簿表头成本更新时间
        try (ShardingHintContext ignored = ShardingHintContext.create("t_cal_calcostrecord",
                new ShardingHintContext.ShardingHintCondition("fcostaccountid", FilterType.in_range, costAccountIds),
                new ShardingHintContext.ShardingHintCondition("fbookdate", FilterType.ge, newStDate),
                new ShardingHintContext.ShardingHintCondition("fbookdate", FilterType.le, newEdDate))) {
            ignored.set();
            // The set is copied into a list because Lists.partition takes a List; duplicates were
            // already removed by the set.
            Lists.partition(new ArrayList<>(headIds), BATCH_SIZE).forEach(headIdPartrition -> {
                Long startTime = System.currentTimeMillis();
                try (TXHandle handler = TX.requiresNew()) {
                    try {
                        StringBuilder sb = new StringBuilder();
                        for (Long headId : headIdPartrition) {
                            sb.append(headId).append(",");
                        }
                        // A partition is never empty, so dropping the trailing comma always leaves
                        // at least one id: ids 5 and 7 become "5,7".
                        String ids = sb.substring(0, sb.length() - 1);
                        // getDate() is evaluated by the database, so the stamp comes from the
                        // database server's clock.
                        String sql = "update t_cal_calcostrecord set fcostupdatetime = getDate() where fid in (" + ids+ ")";
                        DB.execute(route, sql);
                    } catch (Throwable erro) {
                        log.error("CostRecordUpdateFunction->elementUpdate_list erro", erro);
                        throw new KDBizException(erro.getMessage());
                    }
                }
                Long endTime = System.currentTimeMillis();
                log.info("#################CostRecordUpdateFunction—>更新COSTRECORDEntry_Detail分录："+headIdPartrition.size()+"条,耗时"+(endTime-startTime)/1000+"秒");
            });
        }

    }

    /**
     * Reads the six total cost fields and their unit counterparts. A unit value that is null or
     * numerically zero is replaced by total divided by qty at 10 decimal places with HALF_UP, so
     * actualcost 100 and qty 3 give 33.3333333333. compareTo makes 0.00 count as zero too. qty
     * must be non-zero whenever such a derivation happens, because BigDecimal.divide throws
     * ArithmeticException on a zero divisor.
     */
    private Object[] createRecordUpdateObj(Long recordId, BigDecimal qty ,RowX row) {

        BigDecimal actualcost = row.getBigDecimal(rowMeta.getFieldIndex("actualcost"));
        BigDecimal materialCost = row.getBigDecimal(rowMeta.getFieldIndex("materialcost"));
        BigDecimal fee = row.getBigDecimal(rowMeta.getFieldIndex("fee"));
        BigDecimal processcost = row.getBigDecimal(rowMeta.getFieldIndex("processcost"));
        BigDecimal manufacturecost = row.getBigDecimal(rowMeta.getFieldIndex("manufacturecost"));
        BigDecimal resource = row.getBigDecimal(rowMeta.getFieldIndex("resource"));

        BigDecimal unitactualcost = row.getBigDecimal(rowMeta.getFieldIndex("unitactualcost"));
        if (unitactualcost == null || unitactualcost.compareTo(BigDecimal.ZERO) == 0) {
            unitactualcost = actualcost.divide(qty, priceprecision, RoundingMode.HALF_UP);
        }

        BigDecimal unitmaterialcost = row.getBigDecimal(rowMeta.getFieldIndex("unitmaterialcost"));
        if (unitmaterialcost == null || unitmaterialcost.compareTo(BigDecimal.ZERO) == 0) {
            unitmaterialcost = materialCost.divide(qty, priceprecision, RoundingMode.HALF_UP);
        }

        BigDecimal unitfee = row.getBigDecimal(rowMeta.getFieldIndex("unitfee"));
        if (unitfee == null || unitfee.compareTo(BigDecimal.ZERO) == 0) {
            unitfee = fee.divide(qty, priceprecision, RoundingMode.HALF_UP);
        }

        BigDecimal unitprocesscost = row.getBigDecimal(rowMeta.getFieldIndex("unitprocesscost"));
        if (unitprocesscost == null || unitprocesscost.compareTo(BigDecimal.ZERO) == 0) {
            unitprocesscost = processcost.divide(qty, priceprecision, RoundingMode.HALF_UP);
        }

        BigDecimal unitmanufacturecost = row.getBigDecimal(rowMeta.getFieldIndex("unitmanufacturecost"));
        if (unitmanufacturecost == null || unitmanufacturecost.compareTo(BigDecimal.ZERO) == 0) {
            unitmanufacturecost = manufacturecost.divide(qty, priceprecision, RoundingMode.HALF_UP);
        }

        BigDecimal unitresource = row.getBigDecimal(rowMeta.getFieldIndex("unitresource"));
        if (unitresource == null || unitresource.compareTo(BigDecimal.ZERO) == 0) {
            unitresource = resource.divide(qty, priceprecision, RoundingMode.HALF_UP);
        }

        // The boolean is turned into the "1"/"0" string the column stores; the source type checks
        // below may still change it.
        boolean designatedcost = row.getBoolean(rowMeta.getFieldIndex("designatedcost"));
        String costpricesource = row.getString(rowMeta.getFieldIndex("costpricesource"));
        String designatedcostStr = "0";
        if(designatedcost == true) {
            designatedcostStr = "1";
        }
        // 取单据来源分录类型
        String costpricesourcetype = row.getString(rowMeta.getFieldIndex("costpricesourcetype"));
        // A split-bill source type sets the price source to a single space and forces the
        // designated flag to "0", whatever the row holds.
        if ("splitbill".equals(costpricesourcetype)) {
            // 不显示指定，置为空
            costpricesource = " ";
            designatedcostStr = "0";
        }
        else if(StringUtils.isNotEmpty(costpricesourcetype)){
            // For any other non-empty type the enum lookup can only raise the flag to "1", never
            // lower it, and the stored source is recomputed from the row's source and the type; an
            // empty type keeps both row values.
            String designated = CostPriceSourceTypeEnum.getDesignatedByCostPriceSource(costpricesourcetype);
            if("1".equals(designated)){
                designatedcostStr = "1";
            }
            costpricesource = CostPriceSourceTypeEnum.getCostPriceSourceValue(costpricesource,costpricesourcetype);
        }

        // The literal "1" fills fiscalculated, so every entry written here is marked as
        // calculated.
        return new Object[] {unitactualcost, actualcost, unitmaterialcost, materialCost, unitfee, fee
                , unitprocesscost, processcost, unitmanufacturecost, manufacturecost, unitresource, resource
                , "1", costpricesource, designatedcostStr, recordId};

    }

    /**
     * Uses the same rule as the entry fields: a null or zero unitCost becomes cost / qty at 10
     * places with HALF_UP, so cost 50 and qty 4 give 12.5000000000.
     */
    private Object[] createRecird_ElementUpdateObj(Long recordId, BigDecimal qty , long elementId
            , BigDecimal cost, BigDecimal unitCost) {
        BigDecimal currentUnitCost = unitCost;
        if (currentUnitCost == null || currentUnitCost.compareTo(BigDecimal.ZERO) == 0) {
            currentUnitCost = cost.divide(qty, priceprecision, RoundingMode.HALF_UP);
        }
        return new Object[] {currentUnitCost, cost, recordId, elementId};
    }
}
