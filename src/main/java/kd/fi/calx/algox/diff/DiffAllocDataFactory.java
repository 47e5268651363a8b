/*
 * Builds the data sets and ORM inputs that a standard cost difference allocation run reads:
 * outbound cost records, group records and grouped inbound records, zero-balance dimensions,
 * opening and current differences, outbound difference rows and standard cost balances. Filters
 * come from the DiffAllocParamterEntry held or passed in, and dimensions come from
 * DiffAllocParamter. The constructor builds the row metas that type the OrmInputs and the empty
 * placeholder inputs, so it completes before any getter runs. isBizGroup chooses between one
 * lazily created BizGroupRecordHelper, released by closeBizGroup, and cal_account_grouprecord
 * queries. getGenCrossMonthGroupBill also writes: it clones difference bills across periods, saves
 * them and audits them under the new balance mode.
 */
package kd.fi.calx.algox.diff;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TimeZone;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Input;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.diff.function.DealAlgoNoUpdateCalFields;
import kd.fi.calx.algox.diff.function.FilterDataSetFunction;
import kd.fi.calx.algox.diff.function.FilterNoAllocEntryIdsFunction;
import kd.fi.calx.algox.diff.helper.DiffAllocHelper;
import kd.fi.calx.algox.diff.helper.ExFieldHelper;
import kd.fi.calx.algox.helper.AcctGroupModelHelper;
import kd.fi.calx.algox.helper.BizGroupRecordHelper;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;
import kd.fi.calx.algox.helper.CalLogHelper;
import kd.fi.calx.algox.helper.JsonEntryServiceHelper;
import kd.fi.calx.algox.helper.PeriodHelper;

import org.apache.commons.lang.StringUtils;

/**
 * 差异分摊数据集获取
 */

public class DiffAllocDataFactory {
  /**
   * Log target for printLog and for the cross-period info lines written through
   * DiffAllocHelper.writeLog.
   */
  private static final Log logger = LogFactory.getLog(DiffAllocDataFactory.class);
  /**
   * Algo key passed to every query, OrmInput and Algo.create call here, so all data sets of one
   * run share one algorithm context name.
   */
  private static final String ALGOKEY = "kd.fi.calx.algox.diff.DiffAllocDataFactory";
  /**
   * Run-wide settings: allocation and equation-set dimensions, material condition type, parallel
   * flag, cross-record entry ids and the new-balance switch.
   */
  private DiffAllocParamter allocParam;
  /**
   * The cost account, period, date range, calculation range and material set this factory serves.
   * Several methods take another entry as an argument, but the group record filters and the
   * parallel split always read this field.
   */
  private DiffAllocParamterEntry allocParamEntry;
  private RowMeta balanceDataMeta;
  private RowMeta costRecordDataMeta;
  private RowMeta costAdjDataMeta;
  private RowMeta stdCostBalaDataMeta;
  private RowMeta bizDataMeta;
  private RowMeta gbizDataMeta;
  private RowMeta groupDataMeta;
  /**
   * Read once per instance at construction. When true, every group lookup goes through the shared
   * BizGroupRecordHelper data set instead of querying cal_account_grouprecord. The two sources
   * name their id column differently (groupid versus bizgrouprecordid), so each branch renames to
   * a common shape.
   */
  protected Boolean isBizGroup = AcctGroupModelHelper.isBizGroupModel();
  /**
   * Null until the first getBizGroupDS call creates it; after that every caller reuses the same
   * helper until closeBizGroup.
   */
  private BizGroupRecordHelper bizGroupRecordHelper = null;

  // 差异字段
  private static String[] entryDiffField =
      {"diff_g", "diff_h", "diff_k", "diff_p", "diff_q", "diff_r", "diff_m",
          "diff_s", "diff_t", "diff_c", "diff_x", "diff_w", "diff_y"};
  /**
   * The subentry form of entryDiffField, with each code prefixed by d. buildStdBillDetails
   * produces the same keys by adding the prefix at runtime.
   */
  private static String[] subEntryDiffField =
      {"ddiff_g", "ddiff_h", "ddiff_k", "ddiff_p", "ddiff_q", "ddiff_r",
          "ddiff_m", "ddiff_s", "ddiff_t", "ddiff_c", "ddiff_x", "ddiff_w", "ddiff_y"};

  /**
   * Releases the group helper. It does nothing when no biz-group data set was ever requested, so
   * it can be called after any run.
   */
  public void closeBizGroup() {
    if (bizGroupRecordHelper != null) {
      bizGroupRecordHelper.close();
    }
  }

  /**
   * Business object numbers whose presence among the outbound cost records makes
   * checkIsHashMatTrans throw. The set is filled by an instance-initializer block of an anonymous
   * HashSet subclass, which is why it carries its own serialVersionUID.
   */
  private static final Set<String> billTypes =
      new HashSet<String>(16) {
        private static final long serialVersionUID = 1L;

        {
          add("im_adjustbill");
          add("im_assembbill");
          add("im_disassemblebill");
          add("im_mdc_omproorder");
          add("im_mdc_omreturnorder");
        }
      };

  /**
   * Stores the parameters before building the row metas, because buildBizRowMeta and
   * buildBizGroupRowMeta generate their select strings from allocParam's dimensions; building
   * first would dereference null. All metas are fixed for the life of the factory, so later
   * changes to the dimensions do not reach them.
   */
  public DiffAllocDataFactory(DiffAllocParamter param, DiffAllocParamterEntry allocParamEntry) {
    this.allocParam = param;
    this.allocParamEntry = allocParamEntry;
    buildBalanceRowMeta();
    buildCostRecordRowMeta();
    buildCostAdjRowMeta();
    buildStdCostBalaRowMeta();
    buildBizRowMeta();
    buildBizGroupRowMeta();
    buildGroupDataRowMeta();
  }

  // 出库记录
  public Input[] getOutBillQtyByOrmInput() {
    // The transfer-bill check runs only when allocation is not by cost system and the database
    // parameter enables it. It throws before any input is built, so the caller gets no partial
    // result.
    if (!allocParam.isAllocByCostSys()
        && CalDbParamServiceHelper.getBoolean(CalDbParamConstant.DIFF_CHECK_MATTRAN_BYCAL)) {
      checkIsHashMatTrans();
    }
    // Parallel mode returns one ORM input per material batch, or one when materials are excluded.
    if (allocParam.isParallel()) {
      return getOutBillQtyByOrmInputByTask();
    }
    return getOutBillQtyByOrmInputByNomal();
  }

  /**
   * Builds one OrmInput over cal_costrecord_subentity that covers every outbound (queuetype 1)
   * entry of the period and date range for the cost account. It is typed by bizDataMeta, so the
   * downstream algorithm sees the field list from getCostRecordBizFieldByOrmInput.
   */
  private Input[] getOutBillQtyByOrmInputByNomal() {
    ArrayList<Input> inputList = new ArrayList<>();
    QFilter filter = new QFilter("period.id", "=", allocParamEntry.getPeriodId());
    filter.and("bookdate", ">=", allocParamEntry.getStartDate());
    filter.and("bookdate", "<=", allocParamEntry.getEndDate());
    filter.and("costaccount.id", "=", allocParamEntry.getCostAccountId());
    // A calculation range id of 0 means the whole cost account, so no range condition is added.
    if (allocParamEntry.getCalRangeId() != 0) {
      filter.and("entry.calrange", "=", allocParamEntry.getCalRangeId());
    }
    filter.and("entry.queuetype", "=", "1");
    filter.and("billstatus", "=", "C");
    filter.and("isinitbill", "=", Boolean.FALSE);
    filter.and("issplitcreate", "=", Boolean.FALSE);
    filter.and(getMatFilter("entry.material.id", allocParam, allocParamEntry));
    filter.and("entry.accounttype", "=", "D");
    // Entries listed in the parameter's cross-record set are left out of the outbound records.
    filter.and("entry.id", "not in", allocParam.getCrossRecordEntryIds());
    inputList.add(new OrmInput(ALGOKEY, "cal_costrecord_subentity",
        getCostRecordBizFieldByOrmInput(allocParamEntry), filter.toArray(), bizDataMeta));
    return inputList.toArray(new Input[inputList.size()]);
  }

  /**
   * Builds the same filter as the normal path, then splits it by material so that each parallel
   * task reads one slice.
   */
  private Input[] getOutBillQtyByOrmInputByTask() {
    ArrayList<Input> inputList = new ArrayList<>();
    QFilter filter = new QFilter("period.id", "=", allocParamEntry.getPeriodId());
    filter.and("bookdate", ">=", allocParamEntry.getStartDate());
    filter.and("bookdate", "<=", allocParamEntry.getEndDate());
    filter.and("costaccount.id", "=", allocParamEntry.getCostAccountId());
    if (allocParamEntry.getCalRangeId() != 0) {
      filter.and("entry.calrange", "=", allocParamEntry.getCalRangeId());
    }
    filter.and("entry.queuetype", "=", "1");
    filter.and("billstatus", "=", "C");
    filter.and("isinitbill", "=", Boolean.FALSE);
    filter.and("issplitcreate", "=", Boolean.FALSE);
    filter.and(getMatFilter("entry.material.id", allocParam, allocParamEntry));
    filter.and("entry.accounttype", "=", "D");
    filter.and("entry.id", "not in", allocParam.getCrossRecordEntryIds());

    // With condition type B, the material set is an exclusion list that getMatFilter already
    // applied as not in. Splitting it would not partition the records, so one input covers
    // everything.
    if ("B".equals(allocParam.getMatConditionType())) {
      inputList.add(new OrmInput(ALGOKEY, "cal_costrecord_subentity",
          getCostRecordBizFieldByOrmInput(allocParamEntry), filter.toArray(), bizDataMeta));
      return inputList.toArray(new Input[inputList.size()]);
    }
    // batchSize is the material count divided by the batch parameter, plus the parameter itself.
    // For 1000 materials and a parameter of 10 it is 1000/10+10 = 110, giving nine inputs of 110
    // and one of 10. A parameter of 0 throws ArithmeticException, and an empty material set yields
    // an empty array.
    int batch = CalDbParamServiceHelper.getInteger(CalDbParamConstant.DIFFALLOC_QUERYBATCH);
    int batchSize = allocParamEntry.getMatIdSet().size() / batch + batch;
    Set<Object> matIds = new HashSet<>(batchSize);
    for (Object matId : allocParamEntry.getMatIdSet()) {
      matIds.add(matId);
      if (matIds.size() >= batchSize) {
        // Each slice input keeps the full filter, whose material condition already covers the
        // whole set, and adds an in condition for just this slice.
        QFilter matFilter = new QFilter("entry.material.id", "in", matIds);
        inputList.add(new OrmInput(ALGOKEY, "cal_costrecord_subentity",
            getCostRecordBizFieldByOrmInput(allocParamEntry),
            new QFilter[] {filter, matFilter}, bizDataMeta));
        matIds = new HashSet<>(batchSize);
      }
    }
    // Materials left after the last full batch form a final, smaller input.
    if (matIds.size() > 0) {
      QFilter matFilter = new QFilter("entry.material.id", "in", matIds);
      inputList.add(new OrmInput(ALGOKEY, "cal_costrecord_subentity",
          getCostRecordBizFieldByOrmInput(allocParamEntry),
          new QFilter[] {filter, matFilter}, bizDataMeta));
    }
    return inputList.toArray(new Input[inputList.size()]);
  }

  // 业务组数据
  protected DataSet getBizGroupDS() {
    if (bizGroupRecordHelper == null) {
      String selectFields =
          "groupid,iscompleted,type,bizbillid,costrecordentryid,weight,material,occupiedqty,0.0 as totalweight,calentryid,period";
      bizGroupRecordHelper = new BizGroupRecordHelper(allocParam, selectFields);
    }
    DataSet groupBillRecordDS = bizGroupRecordHelper.getGroupBillRecordDS();
    return groupBillRecordDS;
  }

  // 单据组信息
  public Input[] getSrcGroupDataSet() {
    // Biz-group mode returns one in-memory input, renamed to the groupDataMeta names that the
    // query branch uses.
    if (isBizGroup) {
      DataSet groupDataSet = getBizGroupDS();
      groupDataSet = groupDataSet.select(
          "groupid as bizgrouprecordid,costrecordentryid as calRecordEntryid,iscompleted,occupiedqty,type,weight,totalweight");
      return new Input[] {new DataSetInput(groupDataSet)};
    }
    ArrayList<Input> inputList = new ArrayList<>();
    Algo algo = Algo.create(ALGOKEY);
    // Works in two steps: first the ids of group records touching this period, cost account and
    // material scope, then their entry rows in batches sized by QUERY_IN_SPRITSIZE.
    QFilter acctGrpRecordFilter =
        new QFilter("entryentity.period.id", "=", allocParamEntry.getPeriodId());
    acctGrpRecordFilter
        .and(new QFilter("entryentity.costaccount.id", "=", allocParamEntry.getCostAccountId()));
    acctGrpRecordFilter.and(getMatFilter("entryentity.material.id", allocParam, allocParamEntry));
    DataSet groupData =
        QueryServiceHelper.queryDataSet(ALGOKEY,
            "cal_account_grouprecord", "id", acctGrpRecordFilter.toArray(), null);
    Set<Long> groupIds = new HashSet<Long>(10);
    for (Row row : groupData) {
      groupIds.add(row.getLong("id"));
      // A batch is flushed once it exceeds the split size, so with a split size of 500 each
      // OrmInput carries 501 ids. The parameter is read again for every row.
      if (groupIds.size() > CalDbParamServiceHelper
          .getInteger(CalDbParamConstant.QUERY_IN_SPRITSIZE)) {
        QFilter filter2 = new QFilter("id", "in", groupIds);
        inputList.add(new OrmInput(ALGOKEY, "cal_account_grouprecord",
            "TO_CHAR(bizgrouprecordid) as bizgrouprecordid,"
                + "entryentity.costrecordentryid as calRecordEntryid,iscompleted,"
                + "entryentity.occupiedqty as occupiedqty,entryentity.type as type,"
                + "entryentity.weight as weight,0.0 as totalweight", filter2.toArray(), groupDataMeta));
        groupIds = new HashSet<Long>(10);
      }
    }
    if (groupIds.size() > 0) {
      QFilter filter2 = new QFilter("id", "in", groupIds);
      inputList.add(new OrmInput(ALGOKEY, "cal_account_grouprecord",
          "TO_CHAR(bizgrouprecordid) as bizgrouprecordid,"
              + "entryentity.costrecordentryid as calRecordEntryid,iscompleted,"
              + "entryentity.occupiedqty as occupiedqty,entryentity.type as type,"
              + "entryentity.weight as weight,0.0 as totalweight", filter2.toArray(), groupDataMeta));
    }

    // An empty data set typed by groupDataMeta is always appended, so the array is never empty,
    // even when no group record matches.
    DataSet emptySet = algo.createDataSet(new ArrayList(), groupDataMeta);
    inputList.add(new DataSetInput(emptySet, groupDataMeta));
    return inputList.toArray(new Input[inputList.size()]);
  }

  // 分组单据
  public Input[] getGroupBillDataSet() {
    ArrayList<Input> inputList = new ArrayList<>();
    Algo algo = Algo.create(ALGOKEY);
    Set<Long> costRecordEntryIds = new HashSet<Long>(1000);
    if (isBizGroup) {
      // The helper data set is taken whole, with no type filter, and distinct removes repeated
      // entry ids.
      DataSet groupDataSet = getBizGroupDS().select("costrecordentryid").distinct();
      for (Row row : groupDataSet) {
        Long costrecordEntryId = row.getLong("costrecordentryid");
        if (!allocParam.getCrossRecordEntryIds().contains(costrecordEntryId)) {
          costRecordEntryIds.add(costrecordEntryId);
        }
      }
    } else {
      // Query mode reads only group entries of type 1, using the same batched two-step pattern as
      // getSrcGroupDataSet.
      QFilter acctGrpRecordFilter =
          new QFilter("entryentity.period.id", "=", allocParamEntry.getPeriodId());
      acctGrpRecordFilter.and(new QFilter("entryentity.costaccount.id", "=",
          allocParamEntry.getCostAccountId()));
      acctGrpRecordFilter.and(getMatFilter("entryentity.material.id", allocParam, allocParamEntry));
      DataSet groupData =
          QueryServiceHelper.queryDataSet(ALGOKEY,
              "cal_account_grouprecord", "id", acctGrpRecordFilter.toArray(), null);
      Set<Long> groupIds = new HashSet<Long>(100);
      for (Row row : groupData) {
        groupIds.add(row.getLong("id"));
        if (groupIds.size() > CalDbParamServiceHelper
            .getInteger(CalDbParamConstant.QUERY_IN_SPRITSIZE)) {
          QFilter filter2 = new QFilter("id", "in", groupIds);
          filter2.and("entryentity.type", "=", "1");
          DataSet groupMatData = QueryServiceHelper.queryDataSet(ALGOKEY,
              "cal_account_grouprecord",
              "entryentity.costrecordentryid as costrecordentryid", filter2.toArray(), null);
          for (Row groupRow : groupMatData) {
            Long costrecordEntryId = groupRow.getLong("costrecordentryid");
            if (!allocParam.getCrossRecordEntryIds().contains(costrecordEntryId)) {
              costRecordEntryIds.add(costrecordEntryId);
            }
          }
          groupIds = new HashSet<Long>(10);
        }
      }
      if (groupIds.size() > 0) {
        QFilter filter2 = new QFilter("id", "in", groupIds);
        filter2.and("entryentity.type", "=", "1");
        DataSet groupMatData = QueryServiceHelper.queryDataSet(ALGOKEY,
            "cal_account_grouprecord",
            "entryentity.costrecordentryid as costrecordentryid", filter2.toArray(), null);
        for (Row groupRow : groupMatData) {
          Long costrecordEntryId = groupRow.getLong("costrecordentryid");
          if (!allocParam.getCrossRecordEntryIds().contains(costrecordEntryId)) {
            costRecordEntryIds.add(costrecordEntryId);
          }
        }
      }
    }
    QFilter filter = new QFilter("period.id", "=", allocParamEntry.getPeriodId());
    filter.and("bookdate", ">=", allocParamEntry.getStartDate());
    filter.and("bookdate", "<=", allocParamEntry.getEndDate());
    filter.and("costaccount.id", "=", allocParamEntry.getCostAccountId());
    if (allocParamEntry.getCalRangeId() != 0) {
      filter.and("entry.calrange", "=", allocParamEntry.getCalRangeId());
    }
    filter.and("entry.queuetype", "=", "0");
    filter.and("billstatus", "=", "C");
    filter.and("isinitbill", "=", Boolean.FALSE);
    filter.and("issplitcreate", "=", Boolean.FALSE);

    // 分组内入库单据
    if (costRecordEntryIds.size() < CalDbParamServiceHelper
        .getInteger(CalDbParamConstant.QUERY_IN_SPRITSIZE)) {
      QFilter entryIdFilter = new QFilter("entry.id", "in", costRecordEntryIds);
      inputList.add(new OrmInput(ALGOKEY, "cal_costrecord_subentity",
          getGroupCostRecordBizField(allocParamEntry),
          new QFilter[] {filter, entryIdFilter}, gbizDataMeta));
    } else {
      Set<Long> tempCostRecordEntryIds = new HashSet<Long>(16);
      for (Long id : costRecordEntryIds) {
        tempCostRecordEntryIds.add(id);
        if (tempCostRecordEntryIds.size() > CalDbParamServiceHelper
            .getInteger(CalDbParamConstant.QUERY_IN_SPRITSIZE)) {
          QFilter entryIdFilter = new QFilter("entry.id", "in", tempCostRecordEntryIds);
          inputList.add(new OrmInput(ALGOKEY, "cal_costrecord_subentity",
              getGroupCostRecordBizField(allocParamEntry),
              new QFilter[] {filter, entryIdFilter}, gbizDataMeta));
          tempCostRecordEntryIds = new HashSet<Long>(10);
        }
      }
      if (tempCostRecordEntryIds.size() > 0) {
        QFilter entryIdFilter = new QFilter("entry.id", "in", tempCostRecordEntryIds);
        inputList.add(new OrmInput(ALGOKEY, "cal_costrecord_subentity",
            getGroupCostRecordBizField(allocParamEntry),
            new QFilter[] {filter, entryIdFilter}, gbizDataMeta));
      }
    }

    // A trailing empty input typed by gbizDataMeta means the result always has at least one
    // element.
    DataSet emptySet = algo.createDataSet(new ArrayList(), gbizDataMeta);
    inputList.add(new DataSetInput(emptySet, gbizDataMeta));
    return inputList.toArray(new Input[inputList.size()]);
  }

  // 本期存货期末余额数量为零的维度
  public Input[] getBalQtyIsZero(DiffAllocParamterEntry entry, Set<Long> matIds) {
    String diffallocDims =
        DiffAllocHelper.mergDiffAllocDims(allocParam.getAllocDims(),
            allocParam.getEquationSetDims());
    // material is appended when missing, because the grouped rows are read back by material below.
    if (!diffallocDims.contains("material")) {
      diffallocDims += ",material";
    }
    String dySelectStr =
        ExFieldHelper.getSelectFieldsStr("cal_bal", diffallocDims, "");
    String selectStr = "id,material.id as materialid,"
        + dySelectStr + ",costelement as costelement,costsubelement as costsubelement,baseqty_bal as qty";

    // The <= operator includes the current period in the history list; getTotalDiffData uses < for
    // the difference balances.
    List<Integer> historyPeriodNumbers =
        PeriodHelper.getHistoryPeriodNumbers(entry.getCostAccountId(), entry.getPeriodId(), "<=");
    int periodBatchSize = CalDbParamServiceHelper.getInteger("period_batch_size");
    DataSet stdCostBalanceData = null;
    // Lists.partition splits the period numbers into runs of period_batch_size. For example, 25
    // periods with a size of 10 give three queries whose results are unioned. A size below one
    // makes Guava throw IllegalArgumentException.
    for (List<Integer> periods : Lists.partition(historyPeriodNumbers, periodBatchSize)) {
      QFilter filter = new QFilter("period", "in", periods);
      // endperiod must be greater than the current period, so only balance rows still open after
      // it count.
      filter.and("endperiod", ">", Integer.valueOf(entry.getPeriod()));
      filter.and("costaccount.id", "=", entry.getCostAccountId());
      filter.and(getMatFilter("material.id", allocParam, entry));
      filter.and("costsubelement.id", "=", Long.valueOf(773175233367685120L));
      DataSet dataSet =
          QueryServiceHelper.queryDataSet(ALGOKEY, "cal_bal",
              selectStr, filter.toArray(), null);
      if (stdCostBalanceData == null) {
        stdCostBalanceData = dataSet;
      } else {
        stdCostBalanceData = stdCostBalanceData.union(dataSet);
      }
    }
    // No history period means no query ran, and that is reported as missing opening data instead
    // of returning an empty input.
    if (stdCostBalanceData == null) {
      throw new KDBizException(ResManager.loadKDString("未获取到期初数据", "DiffAllocDataFactory_1", "fi-cal-business",
          new Object[0]));
    }
    StringBuilder selectfields = new StringBuilder();
    selectfields.append(diffallocDims).append(",qty");
    DataSet allDataSet = stdCostBalanceData.select(selectfields.toString());
    // Quantities are summed per dimension combination before the zero test. So +5 in one period
    // row and −5 in another make a zero group, even though neither row is zero.
    allDataSet = allDataSet.groupBy(diffallocDims.split(",")).sum("qty").finish();
    allDataSet = allDataSet.filter("qty == 0");
    // The loop reads a copy, so allDataSet itself is still unread when it is handed to the
    // returned input.
    for (Row row : allDataSet.copy()) {
      matIds.add(row.getLong("material"));
    }
    CalLogHelper.printLog("kd.fi.calx.algox.diff.DiffAllocDataFactory.getBalQtyIsZero:", allDataSet);
    ArrayList<Input> inputList = new ArrayList<>();
    inputList.add(new DataSetInput(allDataSet, allDataSet.getRowMeta()));
    return inputList.toArray(new Input[inputList.size()]);
  }

  /*
   * 期初期间差异额+当期差异额
   */
  public Input[] getTotalDiffData(DiffAllocParamterEntry entry, Set<Long> matIds) {
    String diffallocDims =
        DiffAllocHelper.mergDiffAllocDims(allocParam.getAllocDims(),
            allocParam.getEquationSetDims());
    if (!diffallocDims.contains("material")) {
      diffallocDims += ",material";
    }
    DataSet stdCostBalanceData = null;
    // Only periods strictly before the current one are read from cal_standcost_bal; the current
    // period's share comes from getInputDiffData instead.
    List<Integer> historyPeriodNumbers =
        PeriodHelper.getHistoryPeriodNumbers(entry.getCostAccountId(), entry.getPeriodId(), "<");
    int periodBatchSize = CalDbParamServiceHelper.getInteger("period_batch_size");
    for (List<Integer> periods : Lists.partition(historyPeriodNumbers, periodBatchSize)) {
      QFilter filter = new QFilter("period", "in", periods);
      // endperiod must be at least the current period, so balance rows closed before it are
      // excluded.
      filter.and("endperiod", ">=", Integer.valueOf(entry.getPeriod()));
      filter.and("costaccount.id", "=", entry.getCostAccountId());
      // Unlike the other balance queries here, the materials come straight from matIds, without
      // the material condition type.
      filter.and("material.id", "in", matIds);
      if (stdCostBalanceData == null) {
        stdCostBalanceData =
            QueryServiceHelper.queryDataSet(ALGOKEY,
                "cal_standcost_bal", getAllDiffFieldByNewBalance(entry),
                filter.toArray(), null);
      } else {
        DataSet dataSet =
            QueryServiceHelper.queryDataSet(ALGOKEY,
                "cal_standcost_bal", getAllDiffFieldByNewBalance(entry),
                filter.toArray(), null);
        stdCostBalanceData = stdCostBalanceData.union(dataSet);
      }
    }
    if (stdCostBalanceData == null) {
      throw new KDBizException(ResManager.loadKDString("未获取到期初数据", "DiffAllocDataFactory_1", "fi-cal-business",
          new Object[0]));
    }
    // The inbound differences are computed for the same matIds, and their field list sets the
    // shape the balance rows are cut to.
    DataSet inputDiffDataSet = getInputDiffData(entry, matIds);
    DataSet totalDiffData = null;
    if (stdCostBalanceData != null) {
      // Selecting the inbound field names drops id, materialid and begindiffamt from the balance
      // rows, so the two sets line up for the union.
      stdCostBalanceData = stdCostBalanceData.select(inputDiffDataSet.getRowMeta().getFieldNames());
      totalDiffData = inputDiffDataSet.union(stdCostBalanceData);
    } else {
      totalDiffData = inputDiffDataSet;
    }
    // Balance and current rows for the same combination collapse into one row. For example, an
    // opening ddiff_g of 120 and a current inbound ddiff_g of −20 give 100.
    String groupfields = diffallocDims + ",costelement,costsubelement";
    GroupbyDataSet groupbyDataSet = totalDiffData.groupBy(groupfields.split(","));
    groupbyDataSet.sum("ddiff_g");
    groupbyDataSet.sum("ddiff_h");
    groupbyDataSet.sum("ddiff_k");
    groupbyDataSet.sum("ddiff_m");
    groupbyDataSet.sum("ddiff_p");
    groupbyDataSet.sum("ddiff_q");
    groupbyDataSet.sum("ddiff_r");
    groupbyDataSet.sum("ddiff_s");
    groupbyDataSet.sum("ddiff_t");
    groupbyDataSet.sum("ddiff_c");
    groupbyDataSet.sum("ddiff_w");
    groupbyDataSet.sum("ddiff_x");
    groupbyDataSet.sum("ddiff_y");
    groupbyDataSet.sum("ddiff");
    stdCostBalanceData = groupbyDataSet.finish();
    // The balance quantity comes from cal_bal rows open across the current period, for the same
    // subelement id used in getBalQtyIsZero, summed per dimension combination.
    QFilter balfilter = new QFilter("period", "<=", entry.getPeriod());// 取不可追溯的期初数
    balfilter.and("endperiod", ">", Integer.valueOf(entry.getPeriod()));
    balfilter.and("costaccount.id", "=", entry.getCostAccountId());
    balfilter.and(getMatFilter("material.id", allocParam, entry));
    balfilter.and("costsubelement.id", "=", Long.valueOf(773175233367685120L));
    String dySelectStr =
        ExFieldHelper.getSelectFieldsStr("cal_bal", diffallocDims, "");
    String selectStr = dySelectStr + ",baseqty_bal as balqty";
    DataSet balQtyData =
        QueryServiceHelper.queryDataSet(ALGOKEY, "cal_bal",
            selectStr, balfilter.toArray(), null);
    GroupbyDataSet groupbyBalDataSet = balQtyData.groupBy(diffallocDims.split(","));
    groupbyBalDataSet.sum("balqty");
    balQtyData = groupbyBalDataSet.finish();

    // The left join on every dimension keeps difference rows that have no matching balance; their
    // balqty is null.
    JoinDataSet joinAllDataSet = stdCostBalanceData.leftJoin(balQtyData);
    for (String field : diffallocDims.split(",")) {
      joinAllDataSet.on(field, field);
    }
    stdCostBalanceData =
        joinAllDataSet.select(stdCostBalanceData.getRowMeta().getFieldNames(), new String[] {"balqty"}).finish();

    CalLogHelper.printLog("kd.fi.calx.algox.diff.DiffAllocDataFactory.getTotalDiffData:",
        stdCostBalanceData);
    ArrayList<Input> inputList = new ArrayList<>();
    inputList.add(new DataSetInput(stdCostBalanceData, stdCostBalanceData.getRowMeta()));
    return inputList.toArray(new Input[inputList.size()]);
  }

  // 本期入库差异额数据
  public DataSet getInputDiffData(DiffAllocParamterEntry entry, Set<Long> matIds) {
    String diffallocDims =
        DiffAllocHelper.mergDiffAllocDims(allocParam.getAllocDims(),
            allocParam.getEquationSetDims());
    // 按分摊的维度分组进行汇总
    QFilter filter = new QFilter("costaccount.id", "=", entry.getCostAccountId());
    // Both the date range and the period id restrict the bills.
    filter.and("bookdate", ">=", entry.getStartDate());
    filter.and("bookdate", "<=", entry.getEndDate());
    filter.and("period", "=", entry.getPeriodId());
    filter.and("billstatus", "=", "C");
    // Only bills with billstatus C, accounttype D and isupdatecost set contribute.
    filter.and(new QFilter("entryentity.queuetype", "=", "0"));
    filter.and("entryentity.accounttype", "=", "D");
    filter.and("entryentity.material.id", "in", matIds);
    filter.and("isupdatecost", "=", true);

    // 差异额
    String dySelectFields = ExFieldHelper.getSelectFieldsStr("cal_stdcostdiffbill", diffallocDims, "");
    // Each subentry row carries the entry's signnum, so the amounts can be signed after the query.
    String jsonSelectFields = dySelectFields
        + ",entryentity.subentryentity.costelement as costelement,entryentity.subentryentity.costsubelement as costsubelement"
        + ",entryentity.subentryentity.ddiff_g as ddiff_g,entryentity.subentryentity.ddiff_h as ddiff_h"
        + ",entryentity.subentryentity.ddiff_k as ddiff_k,entryentity.subentryentity.ddiff_p as ddiff_p"
        + ",entryentity.subentryentity.ddiff_q as ddiff_q,entryentity.subentryentity.ddiff_r as ddiff_r"
        + ",entryentity.subentryentity.ddiff_m as ddiff_m,entryentity.subentryentity.ddiff_s as ddiff_s"
        + ",entryentity.subentryentity.ddiff_t as ddiff_t,entryentity.subentryentity.ddiff_w as ddiff_w"
        + ",entryentity.subentryentity.ddiff_x as ddiff_x,entryentity.subentryentity.ddiff_y as ddiff_y"
        + ",entryentity.subentryentity.ddiff_c as ddiff_c,entryentity.subentryentity.sub_adjustamt as sub_adjustamt"
        + ",entryentity.signnum as signnum"
        + ",entryentity.noupdatecalfields as noupdatecalfields";

    DataSet allDataSet = JsonEntryServiceHelper.queryJsonSubEntryDataSet(ALGOKEY,
        "cal_stdcostdiffbill", jsonSelectFields, "entryentity.subentryentity", filter.toArray(), null);

    // Every difference is multiplied by signnum. A subentry ddiff_g of 40 on an entry with signnum
    // −1 therefore enters the sums as −40. sub_adjustamt becomes the total column ddiff.
    String selectFields =
        diffallocDims + "," + "costelement,costsubelement,ddiff_g*signnum as ddiff_g,ddiff_h*signnum as ddiff_h"
            + ",ddiff_k*signnum as ddiff_k,ddiff_p*signnum as ddiff_p,ddiff_q*signnum as ddiff_q"
            + ",ddiff_r*signnum as ddiff_r,ddiff_m*signnum as ddiff_m,ddiff_s*signnum as ddiff_s"
            + ",ddiff_t*signnum as ddiff_t,ddiff_w*signnum as ddiff_w,ddiff_x*signnum as ddiff_x"
            + ",ddiff_y*signnum as ddiff_y,ddiff_c*signnum as ddiff_c,sub_adjustamt*signnum as ddiff"
            + ",noupdatecalfields";
    allDataSet = allDataSet.select(selectFields);
    // 处理不更新成本的单据金额 同一个物料下不更新成本的字段过滤
    allDataSet = allDataSet.groupBy(new String[] {"material"})
        .reduceGroup(new DealAlgoNoUpdateCalFields(allDataSet.getRowMeta()));

    String groupFields =
        diffallocDims + ",costelement,costsubelement";

    // The thirteen detail columns and the total ddiff are summed over each combination of
    // dimensions, element and subelement.
    GroupbyDataSet groupAllDataSet = allDataSet.groupBy(groupFields.split(","));
    groupAllDataSet.sum("ddiff_g");
    groupAllDataSet.sum("ddiff_h");
    groupAllDataSet.sum("ddiff_k");
    groupAllDataSet.sum("ddiff_p");
    groupAllDataSet.sum("ddiff_q");
    groupAllDataSet.sum("ddiff_r");
    groupAllDataSet.sum("ddiff_m");
    groupAllDataSet.sum("ddiff_s");
    groupAllDataSet.sum("ddiff_t");
    groupAllDataSet.sum("ddiff_w");
    groupAllDataSet.sum("ddiff_x");
    groupAllDataSet.sum("ddiff_y");
    groupAllDataSet.sum("ddiff_c");
    groupAllDataSet.sum("ddiff");
    return groupAllDataSet.finish();
  }

  // 本期出库差异数据
  public Input[] getOutputDiffData(DiffAllocParamterEntry entry, Set<Long> matIds) {
    String diffallocDims =
        DiffAllocHelper.mergDiffAllocDims(allocParam.getAllocDims(),
            allocParam.getEquationSetDims());
    if (!diffallocDims.contains("material")) {
      diffallocDims += ",material";
    }

    QFilter filter = new QFilter("costaccount.id", "=", entry.getCostAccountId());
    filter.and("bookdate", ">=", entry.getStartDate());
    filter.and("bookdate", "<=", entry.getEndDate());
    filter.and("period", "=", entry.getPeriodId());
    filter.and("billstatus", "=", "C");
    filter.and("entryentity.queuetype", "=", "1");
    filter.and("entryentity.accounttype", "=", "D");
    filter.and("entryentity.material.id", "in", matIds);
    filter.and("isupdatecost", "=", true);
    // Bills with createtype G are excluded from the outbound rows.
    filter.and("createtype", "!=", "G");

    // 差异额
    String dySelectFields =
        ExFieldHelper.getSelectFieldsStr("cal_stdcostdiffbill", diffallocDims, "");
    // Both the entry-level diff fields and the subentry ddiff fields are read, so callers get the
    // entry totals next to each subentry amount.
    String jsonSelectFields = dySelectFields
        + ",bizdate as bizdate,entryentity.invbillentryid as invbillentryid,entryentity.id as entryid,createtype as createtype"
        + ",entryentity.subentryentity.costelement as costelement,entryentity.subentryentity.costsubelement as costsubelement"
        + ",entryentity.subentryentity.ddiff_g as ddiff_g,entryentity.subentryentity.ddiff_h as ddiff_h"
        + ",entryentity.subentryentity.ddiff_k as ddiff_k,entryentity.subentryentity.ddiff_p as ddiff_p"
        + ",entryentity.subentryentity.ddiff_q as ddiff_q,entryentity.subentryentity.ddiff_r as ddiff_r"
        + ",entryentity.subentryentity.ddiff_m as ddiff_m,entryentity.subentryentity.ddiff_s as ddiff_s"
        + ",entryentity.subentryentity.ddiff_t as ddiff_t,entryentity.subentryentity.ddiff_w as ddiff_w"
        + ",entryentity.subentryentity.ddiff_x as ddiff_x,entryentity.subentryentity.ddiff_y as ddiff_y"
        + ",entryentity.subentryentity.ddiff_c as ddiff_c,entryentity.subentryentity.sub_adjustamt as sub_adjustamt"
        + ",entryentity.diff_g as diff_g,entryentity.diff_h as diff_h"
        + ",entryentity.diff_k as diff_k,entryentity.diff_p as diff_p"
        + ",entryentity.diff_q as diff_q,entryentity.diff_r as diff_r"
        + ",entryentity.diff_m as diff_m,entryentity.diff_s as diff_s"
        + ",entryentity.diff_t as diff_t,entryentity.diff_w as diff_w"
        + ",entryentity.diff_x as diff_x,entryentity.diff_y as diff_y"
        + ",entryentity.diff_c as diff_c,entryentity.adjustamt as adjustamt" + ",entryentity.signnum as signnum"
        + ",entryentity.noupdatecalfields as noupdatecalfields";
    DataSet allDataSet = JsonEntryServiceHelper.queryJsonSubEntryDataSet(ALGOKEY, "cal_stdcostdiffbill",
        jsonSelectFields, "entryentity.subentryentity", filter.toArray(), null);

    // Uses the same signnum rule as the inbound query: subentry amounts become outddiff_*, entry
    // amounts become outdiff_*, and the totals become outddiff and outdiff.
    String selectFields =
        diffallocDims + "," + "bizdate,invbillentryid,entryid,createtype,costelement,costsubelement"
            + ",ddiff_g*signnum as outddiff_g,ddiff_h*signnum as outddiff_h,ddiff_k*signnum as outddiff_k"
            + ",ddiff_p*signnum as outddiff_p,ddiff_q*signnum as outddiff_q,ddiff_r*signnum as outddiff_r"
            + ",ddiff_m*signnum as outddiff_m,ddiff_s*signnum as outddiff_s,ddiff_t*signnum as outddiff_t"
            + ",ddiff_w*signnum as outddiff_w,ddiff_x*signnum as outddiff_x,ddiff_y*signnum as outddiff_y"
            + ",ddiff_c*signnum as outddiff_c,sub_adjustamt*signnum as outddiff"
            + ",diff_g*signnum as outdiff_g,diff_h*signnum as outdiff_h,diff_k*signnum as outdiff_k"
            + ",diff_p*signnum as outdiff_p,diff_q*signnum as outdiff_q,diff_r*signnum as outdiff_r"
            + ",diff_m*signnum as outdiff_m,diff_s*signnum as outdiff_s,diff_t*signnum as outdiff_t"
            + ",diff_w*signnum as outdiff_w,diff_x*signnum as outdiff_x,diff_y*signnum as outdiff_y"
            + ",diff_c*signnum as outdiff_c,adjustamt*signnum as outdiff"
            + ",noupdatecalfields";
    allDataSet = allDataSet.select(selectFields);

    // 获取单据分录上的子分录数据
    DataSet jsonData = QueryServiceHelper.queryDataSet("", "cal_stdcostdiffbill",
        "entryentity.id as entryid,entryentity.subentryentity_json as subentryentity", filter.toArray(), null);
    // The left join keeps rows with no JSON match, leaving their subentryentity null.
    allDataSet = allDataSet.leftJoin(jsonData).on("entryid", "entryid")
        .select(allDataSet.getRowMeta().getFieldNames(), new String[] {"subentryentity"})
        .finish();

    // 处理不更新成本的单据金额 同一个物料下不更新成本的字段过滤
    allDataSet = allDataSet.groupBy(new String[] {"material"})
        .reduceGroup(new DealAlgoNoUpdateCalFields(allDataSet.getRowMeta()));

    // 根据单据分录ID关联出成组的出库成本记录
    QFilter acctGrpRecordFilter =
        new QFilter("entryentity.period.id", "=", allocParamEntry.getPeriodId());
    // These group record filters use the factory's own allocParamEntry rather than the entry
    // argument, and they apply only in query mode.
    acctGrpRecordFilter
        .and(new QFilter("entryentity.costaccount.id", "=", allocParamEntry.getCostAccountId()));
    acctGrpRecordFilter.and("entryentity.material.id", "in", matIds);
    DataSet groupData = null;
    // Biz-group mode takes every entry id in the helper data set; query mode takes group entries
    // of this period, cost account and matIds.
    if (isBizGroup) {
      groupData = getBizGroupDS();
      groupData = groupData.select("costrecordentryid as gcostrecordentryid");
    } else {
      groupData =
          QueryServiceHelper.queryDataSet(ALGOKEY,
              "cal_account_grouprecord",
              "entryentity.costrecordentryid as gcostrecordentryid", acctGrpRecordFilter.toArray(),
              null);
    }
    // distinct keeps the left join one-to-one; an entry id appearing in several group rows would
    // otherwise repeat each difference row.
    groupData = groupData.distinct();
    // Rows whose invbillentryid is not a group member keep gcostrecordentryid null, which
    // separates grouped outbound bills from the rest.
    allDataSet =
        allDataSet.leftJoin(groupData).on("invbillentryid", "gcostrecordentryid")
            .select(allDataSet.getRowMeta().getFieldNames(), new String[] {"gcostrecordentryid"})
            .finish();

    ArrayList<Input> inputList = new ArrayList<>();
    inputList.add(new DataSetInput(allDataSet, allDataSet.getRowMeta()));
    return inputList.toArray(new Input[inputList.size()]);
  }

  /**
   * Returns the entry ids of outbound group infos whose every inbound counterpart in the same
   * group matches. A match needs the same calculation range (or an outbound info marked empty) and
   * equal calculation-dimension values; for im_adjustbill or im_locationtransfer it also needs the
   * same material. The result always contains 0L, so it is never empty. Groups without inbound
   * infos are skipped.
   */
  private Set<Long> getNOOverCalRgBills(Set<GroupBillInfo> outBillGroupInfos,
      Map<String, List<GroupBillInfo>> inBillGroupInfos) {
    Set<Long> result = new HashSet<Long>(16);
    result.add(0L);
    for (GroupBillInfo outGroupBillInfo : outBillGroupInfos) {
      List<GroupBillInfo> inGroupBillInfos = inBillGroupInfos.get(outGroupBillInfo.getGroupId());

      if (inGroupBillInfos == null) {
        continue;
      }
      boolean isOver = true;
      // Example: an im_adjustbill out info with range 5 and dimension value 10+3 is checked
      // against an in info with range 5 and 10+3 but another material. It fails the material test,
      // so isOver turns false and the entry is not added.
      for (GroupBillInfo inGroupBillInfo : inGroupBillInfos) {
        if ((outGroupBillInfo.isEmpt()
            || outGroupBillInfo.getCalRangeId().compareTo(inGroupBillInfo.getCalRangeId()) == 0)
            && outGroupBillInfo.getCaldimensionVal().equals(inGroupBillInfo.getCaldimensionVal())
            && (!"im_adjustbill".equals(outGroupBillInfo.getBillType())
                && !"im_locationtransfer".equals(outGroupBillInfo.getBillType())
                || outGroupBillInfo.getMatId().compareTo(
                    inGroupBillInfo.getMatId()) == 0)) {
          continue;
        }
        isOver = false;
        break;
      }
      if (isOver) {
        result.add(outGroupBillInfo.getEntryId());
      }
    }

    return result;
  }

  /**
   * Joins the row's values for the given fields with a plus sign. Values 7 and null give 7+null,
   * because StringBuilder appends null as text. An empty field list gives an empty string.
   */
  private String getDivideBasisVal(Row row, String[] divideBasis) {
    StringBuilder divideBasisVal = new StringBuilder();
    for (String field : divideBasis) {
      divideBasisVal.append((Object) row.get(field));
      divideBasisVal.append("+");
    }
    if (divideBasisVal.length() > 0) {
      divideBasisVal.deleteCharAt(divideBasisVal.length() - 1);
    }
    return divideBasisVal.toString();
  }

  /**
   * The row's caldimension column holds a comma list of field names, and their values are joined
   * with a plus sign. For example, caldimension warehouse,lot with values 4 and L1 gives 4+L1. A
   * null or empty caldimension gives an empty string.
   */
  private String getCaldimensionVal(Row row) {
    String caldimensions = row.getString("caldimension");
    if (caldimensions == null || caldimensions.length() < 1) {
      return "";
    }
    String[] caldimensionsArray = caldimensions.split(",");
    StringBuilder caldimensionVal = new StringBuilder();
    for (String field : caldimensionsArray) {
      caldimensionVal.append((Object) row.get(field));
      caldimensionVal.append("+");
    }
    if (caldimensionVal.length() > 0) {
      caldimensionVal.deleteCharAt(caldimensionVal.length() - 1);
    }
    return caldimensionVal.toString();
  }

  /**
   * 取出库记录成本记录单据字段（财务成本核算维度）
   */
  private String getCostRecordBizField() {
    ExFieldHelper exFieldHelper = new ExFieldHelper();
    return "id as costrecordid,bookdate as bizdate,auditdate,billno as costrecordbillno,"
        + "entry.id as costrecordentryid,entry.seq as costrecordseq,billnumber as outbillno,"
        + "bizbillid as outbillid,entry.id as outbillentryid,entry.seq as outbillseq,"
        + "billtype as outbilltypeid,billtype.name as outbilltypename,"
        + "bizentityobject.number as bizentityobject,costaccount as costaccountid,"
        + "costaccount.calsystem as calsystemid,costaccount.calpolicy as calpolicyid,"
        + "costaccount.costtype as costtypeid,costaccount.booktype as costaccounttypeid,"
        + "entry.material as materialid,period as periodid,calorg,entry.owner as owner,storageorgunit,"
        + "entry.warehouse as warehouse,entry.location as location,entry.project as project,"
        + "entry.tracknumber as tracknumber,entry.configuredcode as configuredcode,"
        + "entry.productline as productline,entry.noupdatecalfields as noupdatecalfields,"
        + "entry.stocktype as stocktype,entry.assist as assist,entry.lot as lot,entry.mversion as mversion ,"
        + "entry.calrange as calrangeid,entry.baseqty as baseqty,entry.standardcost as standardcost,"
        + "entry.caldimension as caldimensionid,entry.caldimension.caldimension as caldimension,"
        + "adminorg,biztype,transtype,supplier,customer,entry.queuetype as queuetype,"
        + "entry.signnum as signnum,entry.ecostcenter as ecostcenter"
        + exFieldHelper.getAllExFields("cal_costrecord_subentity");
  }

  /**
   * Same shape as getCostRecordBizField, but without book and audit dates, project, tracking
   * number, configured code, product line, stock type, queue type and sign, and with accounttype
   * added.
   */
  private String getCostRecordNoRequestBizField() {
    ExFieldHelper exFieldHelper = new ExFieldHelper();
    return "id as costrecordid,billno as costrecordbillno,"
        + "entry.id as costrecordentryid,entry.seq as costrecordseq,billnumber as outbillno,"
        + "bizbillid as outbillid,entry.id as outbillentryid,entry.seq as outbillseq,"
        + "billtype as outbilltypeid,billtype.name as outbilltypename,"
        + "bizentityobject.number as bizentityobject,costaccount as costaccountid,"
        + "costaccount.calsystem as calsystemid,costaccount.calpolicy as calpolicyid,"
        + "costaccount.costtype as costtypeid,costaccount.booktype as costaccounttypeid,"
        + "entry.material as materialid,period as periodid,calorg,entry.owner as owner,storageorgunit,"
        + "entry.warehouse as warehouse,entry.location as location,"
        + "entry.assist as assist,entry.lot as lot,entry.mversion as mversion ,"
        + "entry.calrange as calrangeid,entry.baseqty as baseqty,entry.standardcost as standardcost,"
        + "entry.caldimension as caldimensionid,entry.caldimension.caldimension as caldimension,"
        + "adminorg,biztype,transtype,supplier,customer,entry.accounttype as accounttype,"
        + "entry.ecostcenter as ecostcenter"
        + exFieldHelper.getAllExFields("cal_costrecord_subentity");
  }

  /**
   * The extension part keeps only fields named by getExFieldNoCalSet, taking each type from
   * getAllExSimpleFields. A listed name with no matching simple field is left out.
   * bizgrouprecordid is appended last as a string.
   */
  private void buildCostRecordRowMeta() {
    Field[] beginFields = new Field[] {new Field("costrecordid", DataType.LongType),
        new Field("bizdate", DataType.DateType), new Field("auditdate", DataType.DateType),
        new Field("costrecordbillno", DataType.StringType),
        new Field("costrecordentryid", DataType.LongType),
        new Field("costrecordseq", DataType.LongType),
        new Field("outbillno", DataType.StringType),
        new Field("outbillid", DataType.LongType),
        new Field("outbillentryid", DataType.LongType),
        new Field("outbillseq", DataType.LongType),
        new Field("outbilltypeid", DataType.LongType),
        new Field("outbilltypename", DataType.StringType),
        new Field("bizentityobject", DataType.StringType),
        new Field("costaccountid", DataType.LongType),
        new Field("calsystemid", DataType.LongType),
        new Field("calpolicyid", DataType.LongType),
        new Field("costtypeid", DataType.LongType),
        new Field("costaccounttypeid", DataType.LongType),
        new Field("materialid", DataType.LongType),
        new Field("periodid", DataType.LongType)};
    Field[] dynamicFields = new Field[] {new Field("calorg", DataType.LongType),
        new Field("owner", DataType.LongType),
        new Field("storageorgunit", DataType.LongType),
        new Field("warehouse", DataType.LongType),
        new Field("location", DataType.LongType),
        new Field("project", DataType.LongType),
        new Field("tracknumber", DataType.LongType),
        new Field("configuredcode", DataType.LongType),
        new Field("productline", DataType.LongType),
        new Field("noupdatecalfields", DataType.StringType),
        new Field("stocktype", DataType.LongType),
        new Field("assist", DataType.LongType),
        new Field("lot", DataType.StringType),
        new Field("mversion", DataType.LongType)};
    Field[] endFields = new Field[] {new Field("calrangeid", DataType.LongType),
        new Field("baseqty", DataType.BigDecimalType),
        new Field("standardcost", DataType.BigDecimalType),
        new Field("caldimensionid", DataType.LongType),
        new Field("caldimension", DataType.StringType),
        new Field("adminorg", DataType.LongType),
        new Field("biztype", DataType.LongType),
        new Field("transtype", DataType.StringType),
        new Field("supplier", DataType.LongType),
        new Field("customer", DataType.LongType),
        new Field("queuetype", DataType.StringType),
        new Field("signnum", DataType.IntegerType),
        new Field("ecostcenter", DataType.LongType)};
    ExFieldHelper exFieldHelper = new ExFieldHelper();
    Field[] exFields = exFieldHelper.getAllExSimpleFields("cal_costrecord_subentity");

    String exFieldStrs = exFieldHelper.getExFieldNoCalSet("cal_costrecord_subentity");
    String[] exFieldArray = exFieldStrs.split(",");
    List<Field> exNewFields = new ArrayList<>(16);
    for (String exField : exFieldArray) {
      for (Field field : exFields) {
        if (exField.equals(field.getName())) {
          exNewFields.add(new Field(exField, field.getDataType()));
        }
      }
    }
    Field[] exNewField = exNewFields.toArray(new Field[0]);
    Field[] bizgropuFields = new Field[] {new Field("bizgrouprecordid", DataType.StringType)};
    // The five groups are concatenated in order, so field positions follow beginFields,
    // dynamicFields, endFields, the extension fields, then bizgrouprecordid.
    costRecordDataMeta = new RowMeta(
        concat(concat(concat(concat(beginFields, dynamicFields), endFields), exNewField), bizgropuFields));
    printLog("costRecordDataMeta:", costRecordDataMeta);
  }

  /*
   * 余额字段
   */
  private void buildBalanceRowMeta() {
    // Balance meta: cost account and material keys, then storage dimensions, then opening, inbound
    // and closing quantities and amounts.
    Field[] beginFields = new Field[] {new Field("costaccountid", DataType.LongType),
        new Field("calsystemid", DataType.LongType),
        new Field("calpolicyid", DataType.LongType),
        new Field("costtypeid", DataType.LongType),
        new Field("costaccounttypeid", DataType.LongType),
        new Field("materialid", DataType.LongType),
        new Field("periodid", DataType.LongType)};
    Field[] dynamicFields = new Field[] {new Field("calorg", DataType.LongType),
        new Field("owner", DataType.LongType),
        new Field("storageorgunit", DataType.LongType),
        new Field("warehouse", DataType.LongType),
        new Field("location", DataType.LongType),
        new Field("assist", DataType.LongType),
        new Field("lot", DataType.StringType)};

    Field[] endFields = new Field[] {new Field("calrangeid", DataType.LongType),
        new Field("beginqty", DataType.BigDecimalType),
        new Field("beginamt", DataType.BigDecimalType),
        new Field("periodinqty", DataType.BigDecimalType),
        new Field("periodinstandardcost", DataType.BigDecimalType),

        new Field("periodendqty", DataType.BigDecimalType)};
    balanceDataMeta = new RowMeta(concat(concat(beginFields, dynamicFields), endFields));
    printLog("balanceDataMeta:", balanceDataMeta);
  }

  private void buildCostAdjRowMeta() {
    // Cost adjustment meta: identification and precision columns, storage dimensions, display
    // names, then element, amount and rate columns and the string keys dividebasisval and
    // caldimensionval.
    Field[] beginFields = new Field[] {new Field("difftype", DataType.StringType),
        new Field("costaccount", DataType.LongType),
        new Field("calsystemid", DataType.LongType),
        new Field("calpolicyid", DataType.LongType),
        new Field("amtprecision", DataType.IntegerType),
        new Field("costtypeid", DataType.LongType),
        new Field("costaccounttypeid", DataType.LongType),
        new Field("dividebasis", DataType.StringType),
        new Field("material", DataType.LongType),
        new Field("periodid", DataType.LongType),
        new Field("enddate", DataType.DateType)};
    Field[] dynamicFields = new Field[] {new Field("calorg", DataType.LongType),
        new Field("owner", DataType.LongType),
        new Field("storageorgunit", DataType.LongType),
        new Field("warehouse", DataType.LongType),
        new Field("location", DataType.LongType),
        new Field("assist", DataType.LongType),
        new Field("lot", DataType.StringType)};

    Field[] endFields = new Field[] {new Field("storageorgunitname", DataType.StringType),
        new Field("warehousename", DataType.StringType),
        new Field("locationname", DataType.StringType),
        new Field("calorgname", DataType.StringType),
        new Field("ownername", DataType.StringType),
        new Field("calrangeid", DataType.LongType),
        new Field("caldimensionid", DataType.LongType),
        new Field("caldimension", DataType.StringType),
        new Field("accounttype", DataType.StringType),
        new Field("currencyid", DataType.LongType),
        new Field("baseunitid", DataType.LongType),
        new Field("precision", DataType.IntegerType),
        new Field("invtypeid", DataType.LongType),
        new Field("invstatusid", DataType.LongType),
        new Field("ownertypeid", DataType.StringType), new Field("elementid", DataType.LongType),
        new Field("subelementid", DataType.LongType),
        new Field("sourDiffId", DataType.LongType),
        new Field("diffamt", DataType.BigDecimalType),
        new Field("begindiffamt", DataType.BigDecimalType),
        new Field("allocedAmt", DataType.BigDecimalType),
        new Field("diffRate", DataType.BigDecimalType),
        new Field("dividebasisval", DataType.StringType),
        new Field("caldimensionval", DataType.StringType),
        new Field("newcalrangeid", DataType.LongType)};
    costAdjDataMeta = new RowMeta(concat(concat(beginFields, dynamicFields), endFields));
    printLog("costAdjDataMeta:", costAdjDataMeta);
  }

  // 标准成本
  private void buildStdCostBalaRowMeta() {
    // assist is a string in this meta, while the other metas type it as a long.
    Field[] fields = new Field[] {new Field("difftype", DataType.StringType),
        new Field("costaccountid", DataType.LongType),
        new Field("calsystemid", DataType.LongType),
        new Field("calpolicyid", DataType.LongType),
        new Field("costaccounttypeid", DataType.LongType),
        new Field("materialid", DataType.LongType),
        new Field("periodid", DataType.LongType),

        new Field("calorg", DataType.LongType),
        new Field("owner", DataType.LongType),
        new Field("storageorgunit", DataType.LongType),
        new Field("warehouse", DataType.LongType),
        new Field("location", DataType.LongType),
        new Field("assist", DataType.StringType),
        new Field("lot", DataType.StringType),
        new Field("ownertypeid", DataType.StringType),

        new Field("sourDiffId", DataType.LongType), new Field("elementid", DataType.LongType),
        new Field("subelementid", DataType.LongType),
        new Field("begindiffamt", DataType.BigDecimalType)};
    stdCostBalaDataMeta = new RowMeta(fields);
    printLog("stdCostBalaDataMeta:", stdCostBalaDataMeta);
  }

  /**
   * Always returns a filter; the 1 = 1 seed keeps it valid to AND into another filter even when no
   * material condition is added. With materials {10,11}, type B yields matField not in (10,11) and
   * any other type yields matField in (10,11). A null or empty set adds nothing.
   */
  private QFilter getMatFilter(String matField, DiffAllocParamter allocParam,
      DiffAllocParamterEntry paramEntry) {
    QFilter filter = new QFilter("1", "=", 1);
    if (paramEntry.getMatIdSet() != null && paramEntry.getMatIdSet().size() > 0) {
      String matConditionType = allocParam.getMatConditionType();
      filter.and(matField, "B".equals(matConditionType) ? "not in" : "in", paramEntry.getMatIdSet());
    }
    return filter;
  }

  /**
   * Arrays.copyOf keeps the runtime element type, so the result is a Field[]. For example, 20 and
   * 14 elements give 34, first then second.
   */
  private <T> T[] concat(T[] first, T[] second) {
    T[] result = Arrays.copyOf(first, first.length + second.length);
    System.arraycopy(second, 0, result, first.length, second.length);
    return result;
  }

  /**
   * Logs only when DIFFALLOC_IS_DEBUG is on. It writes the description followed by each field name
   * after a comma, for example balanceDataMeta:,costaccountid,calsystemid and so on.
   */
  private void printLog(String logDesc, RowMeta rowMeta) {
    if (!CalDbParamServiceHelper.getBoolean(CalDbParamConstant.DIFFALLOC_IS_DEBUG)) {
      return;
    }
    StringBuilder sb = new StringBuilder();
    for (String f : rowMeta.getFieldNames()) {
      sb.append(",").append(f);
    }
    logger.info(logDesc + sb);
  }

  @Deprecated
  public Set<Object> getAllMats() {
    // Unions the material sets of every parameter entry; entries with null or empty sets are
    // skipped.
    Set<Object> mats = new HashSet<>();
    mats.add(1L);// 加上 1,保证不全为所有物料
    for (Map.Entry<String, DiffAllocParamterEntry> entry : allocParam.getEntityEntry().entrySet()) {
      DiffAllocParamterEntry paramEntry = entry.getValue();
      if (paramEntry.getMatIdSet() == null || paramEntry.getMatIdSet().size() <= 0) {
        continue;
      }
      mats.addAll(paramEntry.getMatIdSet());
    }
    return mats;
  }

  // 生成跨期成组出入库的差异调整单，返回跨期成组的成本记录分录
  public Set<Long> getGenCrossMonthGroupBill() {
    // Maps each earlier-period entry id to the set of @-joined info strings of the current entries
    // in the same group.
    Map<Long, Set<String>> historyBillInfoMap = new HashMap<>(16);
    // Maps each difference bill id to the earlier entry ids it adjusts.
    Map<Long, Set<Long>> adjInvBillMap = new HashMap<>(16);
    // Current entries in cross-period groups; trimmed below and returned.
    Set<Long> currCrossEntryIDs = new HashSet<>();
    ExFieldHelper exFieldHelper = new ExFieldHelper();
    // Business bill ids behind the earlier-period group entries; the earlier cost records read for
    // quantities must belong to these.
    Set<Long> srcBizBillIds = new HashSet<>(16);

    DataSet currPerdGrpData = null;
    DataSet grpDatas = null;
    if (isBizGroup) {
      grpDatas = getBizGroupDS();
      grpDatas = grpDatas.select("groupid as bizgrouprecordid,calentryid as inbillid,"
          + "costrecordentryid as billentryid,type,bizbillid,material as materialid,period as periodid");
    } else {
      // Query mode selects group records with a type 1 entry for this period and scope, then
      // reloads all entries of those records, of any period.
      QFilter currPerdGrpFilter =
          new QFilter("entryentity.period.id", "=", allocParamEntry.getPeriodId());
      currPerdGrpFilter.and("entryentity.costaccount.id", "=", allocParamEntry.getCostAccountId());
      currPerdGrpFilter.and("costaccounttype.id", "=", allocParamEntry.getCostAccountTypeId());
      currPerdGrpFilter.and(getMatFilter("entryentity.material.id", allocParam, allocParamEntry));
      currPerdGrpFilter.and("entryentity.type", "=", "1");

      grpDatas = QueryServiceHelper.queryDataSet(ALGOKEY,
          "cal_account_grouprecord", "id", currPerdGrpFilter.toArray(), null);

      Set<Long> groupRecrodIds = new HashSet<Long>(100);
      for (Row row : grpDatas) {
        groupRecrodIds.add(row.getLong("id"));
      }
      QFilter qfilter = new QFilter("id", "in", groupRecrodIds);
      grpDatas = QueryServiceHelper.queryDataSet(ALGOKEY, "cal_account_grouprecord",
          "TO_CHAR(bizgrouprecordid) bizgrouprecordid,entryentity.calentryid as inbillid ,"
              + "entryentity.costrecordentryid as billentryid,entryentity.type as type,"
              + "entryentity.bizbillid as bizbillid,entryentity.material as materialid,"
              + "entryentity.period.id as periodid",
          qfilter.toArray(), null);
      // TO_CHAR makes the id text, and the meta type is forced to string so this set has the same
      // bizgrouprecordid type as the biz-group branch.
      grpDatas.getRowMeta().getField("bizgrouprecordid").setDataType(DataType.StringType);
    }

    // Index 0 holds type 1 entries of this period and index 1 holds type 0 entries of earlier
    // periods; rows matching neither are not used.
    DataSet[] grpDataArray = grpDatas.splitByFilter(new String[] {
        "type='1' and periodid = " + allocParamEntry.getPeriodId().toString(),
        "type='0' and periodid < " + allocParamEntry.getPeriodId().toString()}, false);
    currPerdGrpData = grpDataArray[0];

    // Under the new group model, bizbillid is on the group rows; otherwise it is read from
    // cal_groupbillrecord by group id, parsing the text ids back to long.
    if (AcctGroupModelHelper.isNewGroupModel()) {
      for (Row row : grpDataArray[1]) {
        srcBizBillIds.add(row.getLong("bizbillid"));
      }
    } else {

      Set<Long> bizGroupIds = new HashSet<>(16);
      for (Row row : grpDataArray[1]) {
        bizGroupIds.add(Long.valueOf(row.getString("bizgrouprecordid")));
      }

      QFilter bizGroupFilter = new QFilter("id", "in", bizGroupIds);
      DataSet bizGroupDatas = QueryServiceHelper.queryDataSet(ALGOKEY,
          "cal_groupbillrecord", "entryentity.bizbillid as bizbillid",
          bizGroupFilter.toArray(), null);

      for (Row row : bizGroupDatas) {
        srcBizBillIds.add(row.getLong("bizbillid"));
      }
    }

    // No earlier-period business bill means no group crosses periods, so nothing is generated and
    // an empty set is returned.
    if (srcBizBillIds.isEmpty()) {
      return currCrossEntryIDs;
    }
    QFilter filter = new QFilter("period.id", "=", allocParamEntry.getPeriodId());
    Long costAccountId = allocParamEntry.getCostAccountId();
    filter.and("costaccount.id", "=", costAccountId);
    filter.and("bookdate", ">=", allocParamEntry.getStartDate());
    filter.and("bookdate", "<=", allocParamEntry.getEndDate());
    if (allocParamEntry.getCalRangeId() != 0) {
      filter.and("entry.calrange", "=", allocParamEntry.getCalRangeId());
    }
    filter.and("isinitbill", "=", Boolean.FALSE);
    filter.and("issplitcreate", "=", Boolean.FALSE);
    filter.and(getMatFilter("entry.material.id", allocParam, allocParamEntry));
    filter.and("entry.accounttype", "=", "D");
    String[] allocDims =
        DiffAllocHelper.mergDiffAllocDims(allocParam.getAllocDims(),
            allocParam.getEquationSetDims()).split(",");
    // Besides the cost record fields, the list carries billtype twice (as billtype and
    // invbilltype), a constant cstype of 0, and the aliased allocation dimensions.
    String selectFileds = "id as costrecordid,"
        + "bookdate as bizdate,auditdate as auditdate,billno,entry.id as costrecordentryid,entry.seq as costrecordseq,billnumber as outbillno,bizbillid as outbillid,entry.id as outbillentryid,entry.seq as outbillseq,"
        + "billtype ,bizentityobject.number as bizentityobject,costaccount,0 as cstype,billtype as invbilltype,costaccount.calsystem as calsystemid,costaccount.calpolicy as calpolicyid,"
        + "costaccount.costtype as costtypeid,costaccount.booktype as costaccounttypeid,entry.material.id as materialid,entry.material.id as material,period as periodid,"
        + "calorg,entry.owner as owner,storageorgunit,entry.warehouse as warehouse,entry.location as location," + "entry.project as project,entry.tracknumber as tracknumber,entry.configuredcode as configuredcode,entry.productline as productline,entry.ecostcenter as ecostcenter,entry.noupdatecalfields as noupdatecalfields,entry.stocktype as stocktype,entry.assist as assist,"
        + "entry.lot as lot,entry.mversion as mversion ,entry.calrange as calrangeid,entry.baseqty as baseqty,entry.standardcost as standardcost,entry.caldimension as caldimensionid,entry.caldimension.caldimension as caldimension,"
        + "adminorg,biztype as invbiztype,transtype,"
        + "supplier,customer,entry.queuetype as queuetype,entry.signnum as signnum "
        + exFieldHelper.getAllExFields("cal_costrecord_subentity")
        + ",calbilltype,entry.accounttype as accounttype,entry.ownertype as ownertype,entry.invstatus as invstatus,entry.invtype as invtype"
        + DiffAllocHelper.getDiffAllocDimsAlias("cal_costrecord_subentity", allocDims, "");
    DataSet costRecordBillData =
        QueryServiceHelper.queryDataSet(ALGOKEY,
            "cal_costrecord_subentity", selectFileds,
            filter.toArray(), null);
    // FilterDataSetFunction receives the parameter and entry and drops cost records by its own
    // rule before the join.
    costRecordBillData = costRecordBillData.filter(
        new FilterDataSetFunction(costRecordBillData.getRowMeta(), allocParam, allocParamEntry));
    // Each current group entry is joined to its cost record. Entries whose record was filtered out
    // or lies outside the period come back with a null materialid and are dropped.
    JoinDataSet outBillJoin =
        currPerdGrpData.leftJoin(costRecordBillData).on("billentryid", "costrecordentryid");
    currPerdGrpData = outBillJoin.select(new String[] {"bizgrouprecordid"},
        new String[] {"billno", "costrecordid", "costrecordentryid", "calrangeid", "storageorgunit",
            "warehouse", "materialid", "billtype", "cstype", "supplier", "customer", "invbilltype",
            "invtype", "transtype", "invbiztype", "invstatus", "baseqty", "calbilltype", "queuetype",
            "signnum" })
        .finish().filter("materialid is not null");

    Set<Long> bizgrouprecordids = new HashSet<>(16);
    Set<String> bizgrouprecordidStr = new HashSet<>(16);
    // The copy is iterated so currPerdGrpData can still be joined below. Query mode collects long
    // ids and biz-group mode collects text ids.
    for (Row row : currPerdGrpData.copy()) {
      if (!isBizGroup) {
        bizgrouprecordids.add(row.getLong("bizgrouprecordid"));
      } else {
        bizgrouprecordidStr.add(row.getString("bizgrouprecordid"));
      }
    }

    DataSet historyPerdGrpData = null;
    if (isBizGroup) {
      historyPerdGrpData = getBizGroupDS();
      // The ids are quoted and joined into the where text, for example ('7','9'); an empty set
      // yields ('').
      historyPerdGrpData = historyPerdGrpData
          .where("type = '0' and period < " + allocParamEntry.getPeriodId()
              + " and groupid in ('" + StringUtils.join(bizgrouprecordidStr, "','") + "')");

      historyPerdGrpData = historyPerdGrpData
          .select("groupid as bizgrouprecordid,calentryid as inbillid,costrecordentryid as billentryid,type");
    } else {
      QFilter historyPerdGrpFilter =
          new QFilter("entryentity.period.id", "<", allocParamEntry.getPeriodId());
      historyPerdGrpFilter.and("bizgrouprecordid", "in", bizgrouprecordids);
      historyPerdGrpFilter.and("entryentity.costaccount.id", "=",
          allocParamEntry.getCostAccountId());
      historyPerdGrpFilter.and("costaccounttype.id", "=",
          allocParamEntry.getCostAccountTypeId());
      historyPerdGrpFilter.and("entryentity.type", "=", "0");
      historyPerdGrpData = QueryServiceHelper.queryDataSet(ALGOKEY,
          "cal_account_grouprecord",
          "TO_CHAR(bizgrouprecordid) bizgrouprecordid,entryentity.calentryid as inbillid ,"
              + "entryentity.costrecordentryid as billentryid,entryentity.type as type",
          historyPerdGrpFilter.toArray(), null);
    }
    // Pairs every current entry with every earlier type 0 entry of the same group; the null test
    // drops current entries whose group has no earlier part.
    JoinDataSet crossMonthGrpData = currPerdGrpData.leftJoin(historyPerdGrpData).on("bizgrouprecordid",
        "bizgrouprecordid");
    DataSet crossMonthData = crossMonthGrpData.select(new String[] {
        "bizgrouprecordid as srcBbizgrouprecordid",
        "billno as srcbillno",
        "costrecordid as srccostrecordid",
        "costrecordentryid as srcBillentryid", "calrangeid", "storageorgunit", "warehouse",
        "materialid", "billtype", "cstype", "supplier", "customer", "invbilltype",
        "invtype", "transtype", "invbiztype", "invstatus", "baseqty", "calbilltype", "queuetype",
        "signnum" },
        new String[] {
            "bizgrouprecordid as decBbizgrouprecordid",
            "billentryid as decBillentryid" })
        .finish().filter("decBillentryid is not null");

    Map<Long, Set<Long>> groupRecordEntryIdMap = new HashMap<>(16);
    for (Row row : crossMonthData) {
      // Builds twenty @-separated fields whose positions are read later: 0 calrange, 1 storage
      // org, 2 material, 3 bill number, 4 cost record id, 5 entry id, 6 warehouse, 7 bill type, 8
      // cstype, 9 supplier, 10 invbilltype, 11 invtype, 12 transtype, 13 invbiztype, 14 invstatus,
      // 15 customer, 16 baseqty, 17 calbilltype, 18 queuetype, 19 signnum. A value containing @
      // would shift every later position.
      String infos = row.getLong("calrangeid") + "@" +
          row.getLong("storageorgunit") + "@"
          + row.getLong("materialid") + "@"
          + row.getString("srcbillno") + "@"
          + row.getLong("srccostrecordid") + "@"
          + row.getLong("srcBillentryid") + "@" +
          row.getLong("warehouse") + "@" +
          // 单据字段
          row.getString("billtype") + "@" + row.getString("cstype") + "@" +
          row.getString("supplier") + "@" + row.getString("invbilltype") + "@" +
          row.getString("invtype") + "@" + row.getString("transtype") + "@" +
          row.getString("invbiztype") + "@" + row.getString("invstatus") + "@" +
          row.getString("customer") + "@" + row.getBigDecimal("baseqty") + "@" + row.getString("calbilltype") + "@"
          + row.getString("queuetype") + "@" + row.getInteger("signnum");
      historyBillInfoMap.computeIfAbsent(row.getLong("decBillentryid"), r -> new HashSet<>()).add(infos);
      currCrossEntryIDs.add(row.getLong("srcBillentryid"));

      // Maps each earlier entry id to the current entry ids sharing its group; this decides which
      // entries of a cloned bill belong to the current info.
      groupRecordEntryIdMap.computeIfAbsent(row.getLong("decBillentryid"), r -> new HashSet<>())
          .add(row.getLong("srcBillentryid"));
    }
    // The hint gives the sharded t_cal_stdcostdiff table the cost account and book date range for
    // the lookup inside the block; try-with-resources closes it at the end.
    try (ShardingHintContext ctx = ShardingHintContext.create("t_cal_stdcostdiff",
        new ShardingHintContext.ShardingHintCondition[] {
            new ShardingHintContext.ShardingHintCondition("fcostaccount", FilterType.eq,
                costAccountId),
            new ShardingHintContext.ShardingHintCondition("fbookdate", FilterType.ge,
                allocParamEntry.getStartDate()),
            new ShardingHintContext.ShardingHintCondition("fbookdate", FilterType.le,
                allocParamEntry.getEndDate())})) {
      ctx.set();
      // Current entries that already have a difference bill (billsrctype D) whose remark contains
      // the localized cross-period word are removed, so a rerun does not clone them again.
      QFilter existAjdFilter =
          new QFilter("entryentity.invbillentryid", "in", currCrossEntryIDs);
      existAjdFilter.and("billsrctype", "=", "D");
      DataSet existInAdjBillData =
          QueryServiceHelper.queryDataSet(ALGOKEY,
              "cal_stdcostdiffbill",
              "id,remark,entryentity.invbillentryid as invbillentryid,ischargeoffed,ischargeoff",
              existAjdFilter.toArray(), null);
      String remark = ResManager.loadKDString("跨期", "CostAdjustBillHelper_3", "fi-calx-algox", new Object[0]);
      for (Row row : existInAdjBillData) {
        if (row.getString("remark").contains(remark)) {
          currCrossEntryIDs.remove(row.getLong("invbillentryid"));
        }
      }
    }
    // The difference bills on the earlier entries are the ones to be cloned.
    QFilter ajdFilter =
            new QFilter("entryentity.invbillentryid", "in", historyBillInfoMap.keySet());
    ajdFilter.and("billsrctype", "=", "D");
    DataSet adjbillData =
            QueryServiceHelper.queryDataSet(ALGOKEY, "cal_stdcostdiffbill",
                    "id,entryentity.invbillentryid as invbillentryid", ajdFilter.toArray(),
                    null);
    List<Object> adjPks = new ArrayList<>(16);
    for (Row row : adjbillData) {
      adjPks.add(row.get("id"));
      adjInvBillMap.computeIfAbsent(row.getLong("id"), r -> new HashSet<>())
              .add(row.getLong("invbillentryid"));
    }
    // The quantities of the earlier entries, restricted to the business bills found above, are the
    // divisor when scaling.
    QFilter costRecordFilter = new QFilter("entry.id", "in",
            historyBillInfoMap.keySet());
    costRecordFilter.and("bizbillid", "in", srcBizBillIds);
    DataSet historyCostRecordData =
            QueryServiceHelper.queryDataSet(ALGOKEY,
                    "cal_costrecord_subentity",
                    "entry.id as entryid,entry.baseqty as baseqty",
                    costRecordFilter.toArray(), null);
    Map<Long, BigDecimal> recordAndQtyMap = new HashMap<>();
    for (Row row : historyCostRecordData) {
      recordAndQtyMap.put(row.getLong("entryid"), row.getBigDecimal("baseqty"));
    }

    MainEntityType costAdjustEntityType =
            MetadataServiceHelper.getDataEntityType("cal_stdcostdiffbill");
    DynamicObject[] adjbills =
            BusinessDataServiceHelper.load(adjPks.toArray(), costAdjustEntityType);

    // If no current entry remains after loading, there is nothing to clone.
    if (currCrossEntryIDs.size() == 0) {
      return currCrossEntryIDs;
    }
    List<DynamicObject> newAdjbills = new ArrayList<>(adjbills.length);
    // One CloneUtils instance serves both cloning passes.
    CloneUtils cloneUitls = new CloneUtils(false, true);
    String userId = RequestContext.get().getUserId();
    Date date = TimeServiceHelper.now();
    String outRemark =
            ResManager.loadKDString("差异分摊自动生成—跨期成组出库", "CostAdjustBillHelper_4", "fi-calx-algox",
                    new Object[0]);
    String inRemark =
            ResManager.loadKDString("差异分摊自动生成—跨期成组入库", "CostAdjustBillHelper_5", "fi-calx-algox",
                    new Object[0]);
    // One clone is made for each difference bill, each earlier entry it adjusts, and each current
    // info string of that entry's group. For example, one bill on one earlier entry whose group
    // has two current entries yields two clones.
    for (DynamicObject adjBill : adjbills) {
      Set<Long> costRecordIds = adjInvBillMap.get(adjBill.getLong("id"));
      for (Long costRecordId : costRecordIds) {
        Set<String> costRecordInfoSet = historyBillInfoMap.get(costRecordId);
        if (costRecordInfoSet.isEmpty()) {
          continue;
        }
        for (String costRecordInfoStr : costRecordInfoSet) {
          DiffAllocHelper.writeLog(logger,
              ResManager.loadKDString("跨期成组出库/入库对应的核算成本记录数据集==>{}", "DiffAllocDataFactory_2",
                  "fi-calx-algox", new Object[0]),
              costRecordInfoStr);
          int amtprecision = adjBill.getInt("currency.amtprecision");
          // Each clone gets a new global id and a ZBTZ bill number built from it, and is dated at
          // the entry's end date in the current period.
          DynamicObject newAdjBill = (DynamicObject) cloneUitls.clone(costAdjustEntityType, adjBill);
          long ID = DB.genGlobalLongId();
          newAdjBill.set("id", ID);
          newAdjBill.set("billno", "ZBTZ" + ID);
          newAdjBill.set("period_id", allocParamEntry.getPeriodId());
          newAdjBill.set("bizdate", allocParamEntry.getEndDate());
          newAdjBill.set("bookdate", allocParamEntry.getEndDate());
          // The remark follows the source bill's biztype; biztype itself is replaced below from
          // the current info's calbilltype.
          newAdjBill.set("remark",
                  "A".equals(adjBill.getString("biztype")) ? outRemark : inRemark);
          newAdjBill.set("isvoucher", "0");
          newAdjBill.set("vouchernum", " ");
          // 单据状态
          newAdjBill.set("billstatus", "B");
          DynamicObjectCollection entrys = newAdjBill.getDynamicObjectCollection("entryentity");
          if (entrys != null && !entrys.isEmpty()) {
            // Indexes of entries to drop are recorded during the loop; the removal is deferred
            // until the loop over entrys ends.
            List<Integer> removeIdexs = new ArrayList<>(16);
            int indexEntry = 0;
            for (DynamicObject billEntry : entrys) {
              String[] costRecordInfos = costRecordInfoStr.split("@");
              Set<Long> invBillEntryIds =
                      groupRecordEntryIdMap.get(billEntry.getLong("invbillentryid"));
              // An entry is dropped when its earlier entry has no group mapping, or when its group
              // does not contain the current entry of this info string (position 5).
              if (invBillEntryIds == null || !invBillEntryIds.contains(Long.parseLong(costRecordInfos[5]))) {
                removeIdexs.add(indexEntry);
              } else if (!currCrossEntryIDs.contains(Long.valueOf(costRecordInfos[5]))) {
                // The current entry already has a cross-period bill, so this entry is dropped.
                // Both drop paths advance indexEntry exactly once: here by the post-increment
                // before continue, and in the first branch by the increment at the end of the
                // loop.
                removeIdexs.add(indexEntry++);
                continue;
              } else {
                // calbilltype OUT sets biztype B and anything else sets A. cstype and the
                // counterparty follow from it: supplier at position 9 for A, customer at position
                // 15 for B.
                newAdjBill.set("biztype", "OUT".equals(costRecordInfos[17]) ? "B" : "A");
                newAdjBill.set("billtype_id", costRecordInfos[7]);
                newAdjBill.set("cstype", "A".equals(newAdjBill.getString("biztype")) ? "bd_supplier" : "bd_customer");
                newAdjBill.set("custsupplier_id",
                    "A".equals(newAdjBill.getString("biztype")) ? costRecordInfos[9]
                        : costRecordInfos[15]);
                // The quantity of the earlier entry this bill entry adjusts; the current quantity
                // comes from position 16 of the info string.
                BigDecimal historyCostRecordQty =
                        recordAndQtyMap.get(billEntry.getLong("invbillentryid"));
                // An entry whose earlier record has no quantity, or zero, is dropped from the
                // clone. Skipping it is what keeps the division below from dividing by zero.
                if (historyCostRecordQty == null || BigDecimal.ZERO.compareTo(historyCostRecordQty) == 0) {
                  removeIdexs.add(indexEntry++);
                  continue;
                }
                // The entry is repointed from the earlier cost record to the current one, with
                // positions 0 to 14 supplying the ids and codes.
                billEntry.set("invbillid", costRecordInfos[4]);
                billEntry.set("invbillentryid", costRecordInfos[5]);
                billEntry.set("invbillnum", costRecordInfos[3]);
                billEntry.set("calrange_id", costRecordInfos[0]);
                billEntry.set("storageorgunit_id",
                        costRecordInfos[1]);
                billEntry.set("material_id", costRecordInfos[2]);
                billEntry.set("warehouse_id", costRecordInfos[6]);
                billEntry.set("invbilltype_id", costRecordInfos[10]);
                billEntry.set("invtype_id", costRecordInfos[11]);
                billEntry.set("transtype", costRecordInfos[12]);
                billEntry.set("invbiztype_id", costRecordInfos[13]);
                billEntry.set("invstatus_id", costRecordInfos[14]);

                // The source bill's id and number are kept on the entry as its origin.
                billEntry.set("srcbillid", adjBill.get("id"));
                billEntry.set("srcbillnum", adjBill.get("billno"));
                billEntry.set("srcbizentityobject",
                        "cal_costadjust_subentity");
                billEntry.set("queuetype", costRecordInfos[18]);
                billEntry.set("signnum", Integer.valueOf(costRecordInfos[19]));

                DynamicObjectCollection entrysDetails = billEntry.getDynamicObjectCollection("subentryentity");
                BigDecimal entryAdjAmt = BigDecimal.ZERO;
                BigDecimal diff_g = BigDecimal.ZERO;
                BigDecimal diff_h = BigDecimal.ZERO;
                BigDecimal diff_k = BigDecimal.ZERO;
                BigDecimal diff_p = BigDecimal.ZERO;
                BigDecimal diff_q = BigDecimal.ZERO;
                BigDecimal diff_r = BigDecimal.ZERO;
                BigDecimal diff_m = BigDecimal.ZERO;
                BigDecimal diff_s = BigDecimal.ZERO;
                BigDecimal diff_t = BigDecimal.ZERO;
                BigDecimal diff_c = BigDecimal.ZERO;
                BigDecimal diff_w = BigDecimal.ZERO;
                BigDecimal diff_x = BigDecimal.ZERO;
                BigDecimal diff_y = BigDecimal.ZERO;
                for (DynamicObject entrysDetail : entrysDetails) {
                  entrysDetail.getBigDecimal("sub_adjustamt");
                  BigDecimal oldDiff_g = entrysDetail.getBigDecimal("ddiff_g");
                  BigDecimal oldDiff_h = entrysDetail.getBigDecimal("ddiff_h");
                  BigDecimal oldDiff_k = entrysDetail.getBigDecimal("ddiff_k");
                  BigDecimal oldDiff_p = entrysDetail.getBigDecimal("ddiff_p");
                  BigDecimal oldDiff_q = entrysDetail.getBigDecimal("ddiff_q");
                  BigDecimal oldDiff_r = entrysDetail.getBigDecimal("ddiff_r");
                  BigDecimal oldDiff_m = entrysDetail.getBigDecimal("ddiff_m");
                  BigDecimal oldDiff_s = entrysDetail.getBigDecimal("ddiff_s");
                  BigDecimal oldDiff_t = entrysDetail.getBigDecimal("ddiff_t");
                  BigDecimal oldDiff_c = entrysDetail.getBigDecimal("ddiff_c");
                  BigDecimal oldDiff_w = entrysDetail.getBigDecimal("ddiff_w");
                  BigDecimal oldDiff_x = entrysDetail.getBigDecimal("ddiff_x");
                  BigDecimal oldDiff_y = entrysDetail.getBigDecimal("ddiff_y");

                  BigDecimal currAdjAmt = BigDecimal.ZERO;
                  // Each difference is spread per unit of the earlier quantity at ten decimals,
                  // then multiplied by the current quantity and rounded to the currency's amount
                  // precision. Example: 100 over an earlier quantity of 30 gives 3.3333333333;
                  // times a current quantity of 10 gives 33.333333333, stored as 33.33 at
                  // precision 2.
                  BigDecimal currDdiff_g = oldDiff_g.divide(historyCostRecordQty, 10,
                          RoundingMode.HALF_UP).multiply(new BigDecimal(costRecordInfos[16]))
                          .setScale(amtprecision, RoundingMode.HALF_UP);
                  // sub_adjustamt is rebuilt as the sum of the thirteen rounded parts rather than
                  // by scaling the old sub_adjustamt, so it always equals their sum.
                  currAdjAmt = currAdjAmt.add(currDdiff_g);

                  BigDecimal currDdiff_h = oldDiff_h.divide(historyCostRecordQty, 10,
                          RoundingMode.HALF_UP).multiply(new BigDecimal(costRecordInfos[16]))
                          .setScale(amtprecision, RoundingMode.HALF_UP);
                  currAdjAmt = currAdjAmt.add(currDdiff_h);

                  BigDecimal currDdiff_k = oldDiff_k.divide(historyCostRecordQty, 10,
                          RoundingMode.HALF_UP).multiply(new BigDecimal(costRecordInfos[16]))
                          .setScale(amtprecision, RoundingMode.HALF_UP);
                  currAdjAmt = currAdjAmt.add(currDdiff_k);

                  BigDecimal currDdiff_p = oldDiff_p.divide(historyCostRecordQty, 10,
                          RoundingMode.HALF_UP).multiply(new BigDecimal(costRecordInfos[16]))
                          .setScale(amtprecision, RoundingMode.HALF_UP);
                  currAdjAmt = currAdjAmt.add(currDdiff_p);

                  BigDecimal currDdiff_q = oldDiff_q.divide(historyCostRecordQty, 10,
                          RoundingMode.HALF_UP).multiply(new BigDecimal(costRecordInfos[16]))
                          .setScale(amtprecision, RoundingMode.HALF_UP);
                  currAdjAmt = currAdjAmt.add(currDdiff_q);

                  BigDecimal currDdiff_r = oldDiff_r.divide(historyCostRecordQty, 10,
                          RoundingMode.HALF_UP).multiply(new BigDecimal(costRecordInfos[16]))
                          .setScale(amtprecision, RoundingMode.HALF_UP);
                  currAdjAmt = currAdjAmt.add(currDdiff_r);

                  BigDecimal currDdiff_m = oldDiff_m.divide(historyCostRecordQty, 10,
                          RoundingMode.HALF_UP).multiply(new BigDecimal(costRecordInfos[16]))
                          .setScale(amtprecision, RoundingMode.HALF_UP);
                  currAdjAmt = currAdjAmt.add(currDdiff_m);

                  BigDecimal currDdiff_s = oldDiff_s.divide(historyCostRecordQty, 10,
                          RoundingMode.HALF_UP).multiply(new BigDecimal(costRecordInfos[16]))
                          .setScale(amtprecision, RoundingMode.HALF_UP);
                  currAdjAmt = currAdjAmt.add(currDdiff_s);

                  BigDecimal currDdiff_t = oldDiff_t.divide(historyCostRecordQty, 10,
                          RoundingMode.HALF_UP).multiply(new BigDecimal(costRecordInfos[16]))
                          .setScale(amtprecision, RoundingMode.HALF_UP);
                  currAdjAmt = currAdjAmt.add(currDdiff_t);

                  BigDecimal currDdiff_c = oldDiff_c.divide(historyCostRecordQty, 10,
                          RoundingMode.HALF_UP).multiply(new BigDecimal(costRecordInfos[16]))
                          .setScale(amtprecision, RoundingMode.HALF_UP);
                  currAdjAmt = currAdjAmt.add(currDdiff_c);

                  BigDecimal currDdiff_w = oldDiff_w.divide(historyCostRecordQty, 10,
                          RoundingMode.HALF_UP).multiply(new BigDecimal(costRecordInfos[16]))
                          .setScale(amtprecision, RoundingMode.HALF_UP);
                  currAdjAmt = currAdjAmt.add(currDdiff_w);

                  BigDecimal currDdiff_x = oldDiff_x.divide(historyCostRecordQty, 10,
                          RoundingMode.HALF_UP).multiply(new BigDecimal(costRecordInfos[16]))
                          .setScale(amtprecision, RoundingMode.HALF_UP);
                  currAdjAmt = currAdjAmt.add(currDdiff_x);

                  BigDecimal currDdiff_y = oldDiff_y.divide(historyCostRecordQty, 10,
                          RoundingMode.HALF_UP).multiply(new BigDecimal(costRecordInfos[16]))
                          .setScale(amtprecision, RoundingMode.HALF_UP);
                  currAdjAmt = currAdjAmt.add(currDdiff_y);

                  entrysDetail.set("sub_adjustamt", currAdjAmt);
                  entrysDetail.set("ddiff_g", currDdiff_g);
                  entrysDetail.set("ddiff_h", currDdiff_h);
                  entrysDetail.set("ddiff_k", currDdiff_k);
                  entrysDetail.set("ddiff_p", currDdiff_p);
                  entrysDetail.set("ddiff_q", currDdiff_q);
                  entrysDetail.set("ddiff_r", currDdiff_r);
                  entrysDetail.set("ddiff_m", currDdiff_m);

                  entrysDetail.set("ddiff_s", currDdiff_s);
                  entrysDetail.set("ddiff_t", currDdiff_t);
                  entrysDetail.set("ddiff_c", currDdiff_c);
                  entrysDetail.set("ddiff_w", currDdiff_w);
                  entrysDetail.set("ddiff_x", currDdiff_x);
                  entrysDetail.set("ddiff_y", currDdiff_y);

                  // The entry totals add up the rebuilt subentry amounts field by field.
                  entryAdjAmt = entryAdjAmt.add(currAdjAmt);
                  diff_g = diff_g.add(currDdiff_g);
                  diff_h = diff_h.add(currDdiff_h);
                  diff_k = diff_k.add(currDdiff_k);
                  diff_p = diff_p.add(currDdiff_p);
                  diff_q = diff_q.add(currDdiff_q);
                  diff_r = diff_r.add(currDdiff_r);
                  diff_m = diff_m.add(currDdiff_m);
                  diff_s = diff_s.add(currDdiff_s);
                  diff_t = diff_t.add(currDdiff_t);
                  diff_c = diff_c.add(currDdiff_c);
                  diff_w = diff_w.add(currDdiff_w);
                  diff_x = diff_x.add(currDdiff_x);
                  diff_y = diff_y.add(currDdiff_y);
                }

                BigDecimal oldAmt =
                        billEntry.getBigDecimal("adjustamt");
                // The totals replace the entry's amounts only when the entry had an adjustamt
                // value.
                if (oldAmt != null && historyCostRecordQty != null
                        && historyCostRecordQty.compareTo(BigDecimal.ZERO) != 0) {
                  billEntry.set("adjustamt", entryAdjAmt);

                  billEntry.set("diff_g", diff_g);
                  billEntry.set("diff_h", diff_h);
                  billEntry.set("diff_k", diff_k);
                  billEntry.set("diff_p", diff_p);
                  billEntry.set("diff_q", diff_q);
                  billEntry.set("diff_r", diff_r);
                  billEntry.set("diff_m", diff_m);
                  billEntry.set("diff_s", diff_s);
                  billEntry.set("diff_t", diff_t);
                  billEntry.set("diff_c", diff_c);
                  billEntry.set("diff_w", diff_w);
                  billEntry.set("diff_x", diff_x);
                  billEntry.set("diff_y", diff_y);
                }
              }
              indexEntry++;
            }

            // Removal runs from the highest index down, so each removal leaves the lower indexes
            // in place. Removing 0 and 2 from three entries deletes 2 first, then 0.
            if (!removeIdexs.isEmpty()) {
              for (int i = removeIdexs.size() - 1; i >= 0; i--) {
                entrys.remove((int) removeIdexs.get(i));
              }
            }
            // Creator, modifier and auditor are the current user, all stamped with one timestamp
            // taken before the loop.
            newAdjBill.set("creator", userId);
            newAdjBill.set("createtime", date);
            newAdjBill.set("modifier", userId);
            newAdjBill.set("modifytime", date);
            newAdjBill.set("auditor", userId);
            newAdjBill.set("auditdate", date);
            // A clone whose entries were all removed is not kept.
            if (!newAdjBill.getDynamicObjectCollection("entryentity").isEmpty()) {
              newAdjbills.add(newAdjBill);
            }
          }
        }
      }
    }
    // The first-pass clones are saved and, under the new balance mode, audited before the second
    // pass clones them again.
    Object[] billIds = SaveServiceHelper.save(newAdjbills.toArray(new DynamicObject[0]));
    updateBal(billIds);

    // 跨期成组入库单据
    Set<Long> targCostRecordEntryIds = new HashSet<>(16);
    // Second pass: find the groups of the current cross entries, then the type 1 entries of those
    // groups in this period.
    DataSet currTargGrpData = null;
    // Maps each current cross entry id to its group id, used to find the target info for each
    // cloned entry.
    Map<Long, String> outBillBizGroupIdMap = new HashMap<>(16);
    if (isBizGroup) {
      DataSet currGrpData = getBizGroupDS();
      currGrpData = currGrpData.select(
          "groupid as bizgrouprecordid,calentryid as inbillid ,costrecordentryid as billentryid,type");
      // An empty id set becomes the always-false condition 1<>1, which keeps the where text valid.
      if (currCrossEntryIDs.isEmpty()) {
        currGrpData = currGrpData.where("1<>1");
      } else {
        Set<String> currCrossEntryIDStr = new HashSet<>(16);
        for (Long currCrossEntryID : currCrossEntryIDs) {
          currCrossEntryIDStr.add(currCrossEntryID.toString());
        }
        // Biz-group mode applies no period condition here, while query mode below requires the
        // current period.
        currGrpData = currGrpData.where("type = '0' and billentryid in("
            + String.join(",", currCrossEntryIDStr) + ")");
      }
      Set<String> bizGroupIds = new HashSet<>(16);
      for (Row row : currGrpData) {
        bizGroupIds.add("'" + row.getString("bizgrouprecordid") + "'");
        outBillBizGroupIdMap.put(row.getLong("billentryid"),
            row.getString("bizgrouprecordid"));
      }

      currTargGrpData = getBizGroupDS();
      currTargGrpData = currTargGrpData.select(
          "groupid as bizgrouprecordid,calentryid as inbillid,costrecordentryid as billentryid,type,period");
      if (bizGroupIds.isEmpty()) {
        currTargGrpData = currTargGrpData.where("1<>1");
      } else {
        // The group ids were quoted when collected, so they can be joined directly into the in
        // list.
        currTargGrpData = currTargGrpData.where("type = '1' and bizgrouprecordid in("
            + String.join(",", bizGroupIds) + ") and period = " + allocParamEntry.getPeriodId());
      }

      // The copy leaves currTargGrpData for the join below.
      for (Row row : currTargGrpData.copy()) {
        targCostRecordEntryIds.add(row.getLong("billentryid"));
      }
    } else {
      QFilter currGrpFilter =
          new QFilter("entryentity.period.id", "=", allocParamEntry.getPeriodId());
      currGrpFilter.and(new QFilter("entryentity.costaccount.id", "=", allocParamEntry.getCostAccountId()));
      currGrpFilter.and("entryentity.costrecordentryid", "in", currCrossEntryIDs);
      currGrpFilter.and("entryentity.type", "=", "0");
      DataSet currGrpData =
          QueryServiceHelper.queryDataSet(ALGOKEY,
              "cal_account_grouprecord",
              "bizgrouprecordid,entryentity.calentryid as inbillid ,"
                  + "entryentity.costrecordentryid as billentryid,entryentity.type as type",
              currGrpFilter.toArray(), null);

      Set<Long> bizGroupIds = new HashSet<>(16);
      for (Row row : currGrpData) {
        bizGroupIds.add(row.getLong("bizgrouprecordid"));
        outBillBizGroupIdMap.put(row.getLong("billentryid"),
            row.getString("bizgrouprecordid"));
      }

      QFilter currTargGrpFilter =
          new QFilter("bizgrouprecordid", "in", bizGroupIds);
      currTargGrpFilter.and("entryentity.period.id", "=", allocParamEntry.getPeriodId());
      currTargGrpFilter.and("entryentity.type", "=", "1");
      currTargGrpData =
          QueryServiceHelper.queryDataSet(ALGOKEY,
              "cal_account_grouprecord",
              "TO_CHAR(bizgrouprecordid) as bizgrouprecordid,entryentity.calentryid as inbillid ,"
                  + "entryentity.costrecordentryid as billentryid,entryentity.type as type",
              currTargGrpFilter.toArray(), null);

      for (Row row : currTargGrpData.copy()) {
        targCostRecordEntryIds.add(row.getLong("billentryid"));
      }
    }
    // Reads the cost records of the target entries; they are joined back to their group so each
    // info string can be keyed by group id.
    QFilter rcdFilter = new QFilter("entry.id", "in", targCostRecordEntryIds);
    DataSet currCostRecordBillData =
        QueryServiceHelper.queryDataSet(ALGOKEY, "cal_costrecord_subentity",
            "billno,id as costrecordid,entry.queuetype as queuetype,"
                + "entry.id as costrecordentryid,"
                + "entry.calrange as calrangeid,"
                + "storageorgunit,billtype"
                + ",0 as cstype,supplier,"
                + "customer,calbilltype,"
                + "entry.warehouse as warehouse,"
                + "entry.material as materialid,"
                + "entry.baseqty as baseqty,"
                + "billtype as invbilltype,entry.invtype as invtype,transtype as transtype,"
                + "biztype as invbiztype,"
                + "entry.invstatus as invstatus,ischargeoff,entry.signnum as signnum",
                rcdFilter.toArray(), null);

    JoinDataSet currCostRecordBillJoinData =
        currCostRecordBillData.leftJoin(currTargGrpData).on("costrecordentryid", "billentryid");
    // Records without a group row are dropped by the null test.
    DataSet currCostRecordBill = currCostRecordBillJoinData.select(new String[] {"billno",
        "costrecordid", "costrecordentryid", "calrangeid", "materialid",
        "storageorgunit", "warehouse", "billtype", "cstype", "supplier", "customer",
        "invbilltype", "invtype", "transtype", "invbiztype", "invstatus", "calbilltype", "queuetype",
        "ischargeoff", "signnum" },
        new String[] {"bizgrouprecordid"}).finish().filter("bizgrouprecordid is not null");
    Map<String, String> currCostRecordInfoMap = new HashMap<>();
    for (Row row : currCostRecordBill) {
      // The layout differs from the first pass: there is no baseqty, so 16 is calbilltype, 17 is
      // queuetype, 18 is ischargeoff and 19 is signnum.
      String infos = row.getLong("calrangeid") + "@" +
          row.getLong("storageorgunit") + "@"
          + row.getLong("materialid") + "@"
          + row.getString("billno") + "@"
          + row.getLong("costrecordid") + "@"
          + row.getLong("costrecordentryid") + "@" +
          row.getLong("warehouse") + "@" +
          // 单据字段
          row.getString("billtype") + "@" + row.getString("cstype") + "@" +
          row.getString("supplier") + "@" + row.getString("invbilltype") + "@" +
          row.getString("invtype") + "@" + row.getString("transtype") + "@" +
          row.getString("invbiztype") + "@" + row.getString("invstatus") + "@" +
          row.getString("customer") + "@" + row.getString("calbilltype") + "@" + row.getString("queuetype")
          + "@" + row.getString("ischargeoff") + "@" + row.getInteger("signnum");
      // The map is keyed by group id. When a group has several target entries, the last row read
      // wins, so each group maps to one target.
      currCostRecordInfoMap.put(row.getString("bizgrouprecordid"), infos);
    }
    List<DynamicObject> newCurrAdjbills = new ArrayList<>(newAdjbills.size());
    // Every saved first-pass clone is cloned again, and its entries are paired by position with
    // those of the source clone.
    for (DynamicObject newAdjbill : newAdjbills) {
      DynamicObject newCurrAdjBill =
          (DynamicObject) cloneUitls.clone(costAdjustEntityType, newAdjbill);
      long ID = DB.genGlobalLongId();
      newCurrAdjBill.set("id", ID);
      newCurrAdjBill.set("billno", "ZBTZ" + ID);
      newCurrAdjBill.set("period_id", allocParamEntry.getPeriodId());
      newCurrAdjBill.set("bizdate", allocParamEntry.getEndDate());
      newCurrAdjBill.set("bookdate", allocParamEntry.getEndDate());
      newCurrAdjBill.set("creator", userId);
      newCurrAdjBill.set("createtime", date);
      newCurrAdjBill.set("modifier", userId);
      newCurrAdjBill.set("modifytime", date);
      newCurrAdjBill.set("auditor", userId);
      newCurrAdjBill.set("auditdate", date);
      newCurrAdjBill.set("isvoucher", "0");
      newCurrAdjBill.set("vouchernum", " ");
      // 单据状态
      newCurrAdjBill.set("billstatus", "B");
      DynamicObjectCollection entrys = newCurrAdjBill.getDynamicObjectCollection("entryentity");
      DynamicObjectCollection srcEntrys = newAdjbill.getDynamicObjectCollection("entryentity");
      int entryIndex = 0;
      for (DynamicObject billEntry : entrys) {
        DynamicObject srcEntry = srcEntrys.get(entryIndex++);
        // invbillentryid now holds the current cross entry set in the first pass, which leads
        // through its group to the target info.
        String bizGroupId = outBillBizGroupIdMap.get(billEntry.getLong("invbillentryid"));
        String currCostRecordInfoStr = currCostRecordInfoMap.get(bizGroupId);
        // The first entry without a target ends this bill's loop. Entries already filled stay, and
        // the bill is kept only if at least one entry was filled.
        if (currCostRecordInfoStr == null) {
          break;
        }
        String[] currCostRecordInfos = currCostRecordInfoStr.split("@");
        // calbilltype IN gives biztype A and the inbound remark; anything else gives B and the
        // outbound remark.
        newCurrAdjBill.set("biztype", "IN".equals(currCostRecordInfos[16]) ? "A" : "B");
        newCurrAdjBill.set("remark",
                "IN".equals(currCostRecordInfos[16]) ? inRemark : outRemark);
        newCurrAdjBill.set("billtype_id", currCostRecordInfos[7]);
        newCurrAdjBill.set("cstype", "A".equals(newCurrAdjBill.getString("biztype")) ? "bd_supplier" : "bd_customer");
        newCurrAdjBill.set("custsupplier_id",
            "A".equals(newCurrAdjBill.getString("biztype")) ? currCostRecordInfos[9]
                : currCostRecordInfos[15]);
        billEntry.set("invbillid", currCostRecordInfos[4]);
        billEntry.set("invbillentryid", currCostRecordInfos[5]);
        billEntry.set("invbillnum", currCostRecordInfos[3]);
        billEntry.set("calrange_id", currCostRecordInfos[0]);
        billEntry.set("storageorgunit_id",
                currCostRecordInfos[1]);
        billEntry.set("material_id", currCostRecordInfos[2]);
        billEntry.set("warehouse_id", currCostRecordInfos[6]);

        billEntry.set("invbilltype_id", currCostRecordInfos[10]);
        billEntry.set("invtype_id", currCostRecordInfos[11]);
        billEntry.set("transtype", currCostRecordInfos[12]);
        billEntry.set("invbiztype_id", currCostRecordInfos[13]);
        billEntry.set("invstatus_id", currCostRecordInfos[14]);
        billEntry.set("queuetype", currCostRecordInfos[17]);
        billEntry.set("signnum", Integer.valueOf(currCostRecordInfos[19]));
        // Links back to the first-pass entry and bill this one was cloned from.
        billEntry.set("srcbillentryid", srcEntry.get("id"));
        billEntry.set("srcbillid", newAdjbill.get("id"));
        billEntry.set("srcbillnum", newAdjbill.get("billno"));
        // A target record marked as charged off has every amount negated by reverseAmount.
        String isChargeOff = currCostRecordInfos[18];
        if ("true".equals(isChargeOff)) {
          reverseAmount(billEntry);
        }
        // List contains compares the objects, so each bill is added once; only the target entry of
        // the bill's first filled entry joins currCrossEntryIDs.
        if (!newCurrAdjbills.contains(newCurrAdjBill)) {
          currCrossEntryIDs.add(Long.parseLong(currCostRecordInfos[5]));
          newCurrAdjbills.add(newCurrAdjBill);
        }
      }
    }
    // Second-pass clones are saved and audited the same way as the first pass before the enlarged
    // id set is returned.
    billIds = SaveServiceHelper.save(newCurrAdjbills.toArray(new DynamicObject[0]));
    updateBal(billIds);
    return currCrossEntryIDs;
  }

  // 取得所有二级科目内码
  public String getSubElementIds() {
    // Returns the comma-joined ids of every cad_subelement row, with no filter, for example
    // 11,12,13; the result is empty when the table has none.
    DataSet data =
        QueryServiceHelper.queryDataSet(ALGOKEY + ".getSubElementIds",
            "cad_subelement", "id", null, null);
    StringBuilder subelementIds = new StringBuilder();
    for(Row row : data){
      subelementIds.append(row.getString("id")).append(",");
    }
    return subelementIds.length() > 0 ? subelementIds.substring(0, subelementIds.length() - 1) : "";
  }

  // 存在生成后冲销时没有分摊记录的的成本记录单据
  public Input[] getFixDiffOutBillEntryData() {
    ArrayList<Input> inputList = new ArrayList<>();
    RowMeta dataMeta = ORM.create().createRowMeta("cal_stdcostdiffbill",
        "entryentity.invbillentryid as fixDiffCostRecordEntryId");

    DataSet allGroupData = null;
    Algo algo = Algo.create(ALGOKEY);
    // Meta for the group columns; groupid is forced to string because the query branch reads it
    // through TO_CHAR.
    RowMeta groupDdataMeta = ORM.create().createRowMeta("cal_account_grouprecord",
            "id as groupid,entryentity.costrecordentryid as costrecordentryid,"
                    + "entryentity.type as type,entryentity.period as period");
    groupDdataMeta.getField("groupid").setDataType(DataType.StringType);
    if (isBizGroup) {
      allGroupData = getBizGroupDS();
      allGroupData = allGroupData.select("groupid,costrecordentryid,type,period");
    } else {
      // Query mode reads group records with a type 1 entry in this period and scope, then all
      // their entries up to the current period, in batches.
      QFilter acctGrpRecordFilter =
          new QFilter("entryentity.period.id", "=", allocParamEntry.getPeriodId());
      acctGrpRecordFilter.and(new QFilter("entryentity.costaccount.id", "=",
          allocParamEntry.getCostAccountId()));
      acctGrpRecordFilter.and(getMatFilter("entryentity.material.id", allocParam, allocParamEntry));
      acctGrpRecordFilter.and("entryentity.type", "=", "1");
      DataSet groupData =
          QueryServiceHelper.queryDataSet(ALGOKEY,
              "cal_account_grouprecord", "id", acctGrpRecordFilter.toArray(), null);
      Set<Long> groupIds = new HashSet<Long>(10);
      Set<DataSet> groupDatas = new HashSet<>(16);

      for (Row row : groupData) {
        groupIds.add(row.getLong("id"));
        if (groupIds.size() > CalDbParamServiceHelper
                .getInteger(CalDbParamConstant.QUERY_IN_SPRITSIZE)) {
          QFilter filter3 = new QFilter("id", "in", groupIds);
          filter3.and("entryentity.period", "<=", allocParamEntry.getPeriodId());
          DataSet data = QueryServiceHelper.queryDataSet(ALGOKEY, "cal_account_grouprecord",
                  "TO_CHAR(id) as groupid,entryentity.costrecordentryid as costrecordentryid,"
                          + "entryentity.type as type,entryentity.period as period",
                  filter3.toArray(), null);
          groupDatas.add(data);
          groupIds = new HashSet<Long>(10);
        }
      }
      if (groupIds.size() > 0) {
        QFilter filter3 = new QFilter("id", "in", groupIds);
        filter3.and("entryentity.period", "<=", allocParamEntry.getPeriodId());
        DataSet data = QueryServiceHelper.queryDataSet(ALGOKEY, "cal_account_grouprecord",
                "TO_CHAR(id) as groupid,entryentity.costrecordentryid as costrecordentryid,"
                        + "entryentity.type as type,entryentity.period as period",
                filter3.toArray(), null);
        groupDatas.add(data);
      }
      DataSet emptyGroupData = algo.createDataSet(new ArrayList(), groupDdataMeta);
      // If no group record exists at all, a single empty input is returned at once.
      if (groupDatas.isEmpty()) {
        DataSet emptySet = algo.createDataSet(new ArrayList(), dataMeta);
        inputList.add(new DataSetInput(emptySet, dataMeta));
        return inputList.toArray(new Input[inputList.size()]);
      }
      // The empty set typed by groupDdataMeta is the base of the union, so every batch is appended
      // to one known shape.
      allGroupData = emptyGroupData.union(groupDatas.toArray(new DataSet[0]));
    }

    // 本期成本记录
    QFilter filter = new QFilter("period.id", "=",
        allocParamEntry.getPeriodId());
    filter.and("bookdate", ">=", allocParamEntry.getStartDate());
    filter.and("bookdate", "<=", allocParamEntry.getEndDate());
    filter.and("costaccount.id", "=",
        allocParamEntry.getCostAccountId());
    if (allocParamEntry.getCalRangeId() != 0) {
      filter.and("entry.calrange", "=", allocParamEntry.getCalRangeId());
    }
    filter.and("billstatus", "=", "C");
    filter.and("isinitbill", "=", Boolean.FALSE);
    filter.and("issplitcreate", "=", Boolean.FALSE);
    filter.and(getMatFilter("entry.material.id", allocParam, allocParamEntry));
    filter.and("entry.accounttype", "=", "D");
    DataSet costRecordData = QueryServiceHelper.queryDataSet(ALGOKEY,
        "cal_costrecord_subentity", "bizentityobject,entry.id as costrecordentryid",
        filter.toArray(), null);
    // bizentityobject is non-null only for entries with a cost record in this period and scope, of
    // either queue type.
    allGroupData = allGroupData.leftJoin(costRecordData).on("costrecordentryid",
        "costrecordentryid")
        .select(allGroupData.getRowMeta().getFieldNames(),
            new String[] {"bizentityobject"})
        .finish();// 关联本期发生的成本记录
    DataSet noDiffAllocEntryIds = allGroupData.groupBy(new String[] {"groupid"})
        .reduceGroup(new FilterNoAllocEntryIdsFunction());// 过滤出未分摊入库记录
    DataSet adjbillData = noDiffAllocEntryIds
        .select("costrecordentryid as fixDiffCostRecordEntryId");
    // The copy goes into the input, so adjbillData can still be read to build fixEntryIds.
    inputList.add(new DataSetInput(adjbillData.copy(), dataMeta));

    Set<Long> fixEntryIds = new HashSet<>();
    for (Row row : adjbillData) {
      fixEntryIds.add(row.getLong("fixDiffCostRecordEntryId"));
    }
    DataSet allGrpData = null;

    // Both modes then collect the full groups that contain a fix entry as a type 0 entry.
    if (isBizGroup) {
      Set<String> fixEntryIdStr = new HashSet<>(16);
      for (Long fixEntryId : fixEntryIds) {
        fixEntryIdStr.add(fixEntryId.toString());
      }
      DataSet ds = getBizGroupDS();
      if (fixEntryIdStr.isEmpty()) {
        ds = ds.where("1<>1");
      } else {
        // The ids are numeric text joined into the where clause; the group ids below are quoted
        // because groupid is text.
        ds = ds.where("type = '0' and costrecordentryid in (" + String.join(",", fixEntryIdStr) + ")");
      }
      ds = ds.select("groupid");

      Set<String> groupids = new HashSet<>(16);
      for (Row row : ds) {
        groupids.add("'" + row.getString("groupid") + "'");
      }
      ds = getBizGroupDS();
      if (groupids.isEmpty()) {
        allGrpData = ds.where("1<>1");
      } else {
        allGrpData = ds.where("groupid in (" + String.join(",", groupids) + ")");
      }
    } else {
      QFilter grpRecordFilter =
              new QFilter("entryentity.period.id", "=", allocParamEntry.getPeriodId());
      grpRecordFilter
              .and(new QFilter("entryentity.costaccount.id", "=", allocParamEntry.getCostAccountId()));
      grpRecordFilter.and("entryentity.costrecordentryid", "in", fixEntryIds);
      grpRecordFilter.and("entryentity.type", "=", "0");
      // 单据组信息
      DataSet grpData =
              QueryServiceHelper.queryDataSet(ALGOKEY, "cal_account_grouprecord",
                      "id", grpRecordFilter.toArray(), null);
      Set<Long> grpIds = new HashSet<Long>(10);
      Set<DataSet> grpDatas = new HashSet<>(16);

      for (Row row : grpData) {
        grpIds.add(row.getLong("id"));
        if (grpIds.size() > CalDbParamServiceHelper
                .getInteger(CalDbParamConstant.QUERY_IN_SPRITSIZE)) {
          QFilter filter3 = new QFilter("id", "in", grpIds);
          DataSet data =
                  QueryServiceHelper.queryDataSet(ALGOKEY,
                          "cal_account_grouprecord",
                          "TO_CHAR(id) as groupid,entryentity.costrecordentryid as costrecordentryid,"
                                  + "entryentity.type as type,entryentity.period as period",
                          filter3.toArray(), null);
          grpDatas.add(data);
          grpIds = new HashSet<Long>(10);

        }
      }
      if (grpIds.size() > 0) {
        QFilter filter3 = new QFilter("id", "in", grpIds);
        DataSet data =
                QueryServiceHelper.queryDataSet(ALGOKEY,
                        "cal_account_grouprecord",
                        "TO_CHAR(id) as groupid,entryentity.costrecordentryid as costrecordentryid,"
                                + "entryentity.type as type,entryentity.period as period",
                        filter3.toArray(), null);
        grpDatas.add(data);
      }
      // In query mode, if no such group exists, only the first input is returned, without the
      // trailing empty one.
      if (grpDatas.isEmpty()) {
        return inputList.toArray(new Input[inputList.size()]);
      }
      DataSet emptyGroupData1 = algo.createDataSet(new ArrayList(), groupDdataMeta);
      allGrpData = emptyGroupData1.union(grpDatas.toArray(new DataSet[0]));
    }

    // 本期出库成本记录
    QFilter billFilter = new QFilter("period.id", "=",
        allocParamEntry.getPeriodId());
    billFilter.and("bookdate", ">=", allocParamEntry.getStartDate());
    billFilter.and("bookdate", "<=", allocParamEntry.getEndDate());
    billFilter.and("costaccount.id", "=",
        allocParamEntry.getCostAccountId());
    if (allocParamEntry.getCalRangeId() != 0) {
      billFilter.and("entry.calrange", "=", allocParamEntry.getCalRangeId());
    }
    // Only OUT cost records are joined, so the null test below keeps group entries that are not
    // this period's outbound records.
    billFilter.and("calbilltype", "=", "OUT");
    billFilter.and("billstatus", "=", "C");
    billFilter.and("isinitbill", "=", Boolean.FALSE);
    billFilter.and("issplitcreate", "=", Boolean.FALSE);
    billFilter.and(getMatFilter("entry.material.id", allocParam, allocParamEntry));
    billFilter.and("entry.accounttype", "=", "D");
    DataSet outCostRecordData =
        QueryServiceHelper.queryDataSet(ALGOKEY, "cal_costrecord_subentity",
            "bizentityobject,entry.id as costrecordentryid",
            billFilter.toArray(), null);
    allGrpData =
        allGrpData.leftJoin(outCostRecordData).on("costrecordentryid",
            "costrecordentryid")
            .select(allGrpData.getRowMeta().getFieldNames(),
                new String[] {"bizentityobject"})
            .finish();// 过滤出本期该组发生的出库记录
    DataSet targOutBillEntrys = allGrpData.filter("bizentityobject is null");

    DataSet adjbillData1 = targOutBillEntrys
        .select("costrecordentryid as fixDiffCostRecordEntryId");
    inputList.add(new DataSetInput(adjbillData1, dataMeta));
    // A trailing empty input typed by dataMeta ends the array on the normal path.
    DataSet emptySet = algo.createDataSet(new ArrayList(), dataMeta);
    inputList.add(new DataSetInput(emptySet, dataMeta));
    return inputList.toArray(new Input[inputList.size()]);

  }

  /**
   * Returns the seconds elapsed since local midnight: the current time is floored to a whole UTC
   * day and the raw zone offset is subtracted. In a zone eight hours ahead, at 10:00 local the
   * floor gives UTC midnight, eight hours earlier is local midnight, and the result is 36000.
   */
  private long getRandomValue() {
    long current = System.currentTimeMillis();// 当前时间毫秒数
    long zero = current / (1000 * 3600 * 24) * (1000 * 3600 * 24)
        - TimeZone.getDefault().getRawOffset();// 今天零点零分零秒的毫秒数
    return (current - zero) / 1000;
  }

  /**
   * Applies the same outbound filter as the normal input path and throws if any record's business
   * object is in billTypes. The message tells the user to run the allocation in the standard cost
   * module.
   */
  private void checkIsHashMatTrans() {
    QFilter filter = new QFilter("period.id", "=",
        allocParamEntry.getPeriodId());
    filter.and("bookdate", ">=", allocParamEntry.getStartDate());
    filter.and("bookdate", "<=", allocParamEntry.getEndDate());
    filter.and("costaccount.id", "=",
        allocParamEntry.getCostAccountId());
    if (allocParamEntry.getCalRangeId() != 0) {
      filter.and("entry.calrange", "=", allocParamEntry.getCalRangeId());
    }
    filter.and("entry.queuetype", "=", "1");
    filter.and("billstatus", "=", "C");
    filter.and("isinitbill", "=", Boolean.FALSE);
    filter.and("issplitcreate", "=", Boolean.FALSE);
    filter.and(getMatFilter("entry.material.id", allocParam, allocParamEntry));
    filter.and("entry.accounttype", "=", "D");
    filter.and("entry.id", "not in",
        allocParam.getCrossRecordEntryIds());
    QFilter billTypeFilter = new QFilter("bizentityobject", "in", billTypes);
    DataSet outBillData =
        QueryServiceHelper.queryDataSet(ALGOKEY, "cal_costrecord_subentity", "id",
            new QFilter[] {filter, billTypeFilter}, null);
    if (!outBillData.isEmpty()) {
      throw new KDBizException(ResManager.loadKDString("分摊范围内存在组装单、拆卸单、形态转换单、委外领料单或委外退料单，请在“标准成本核算”模块执行差异分摊。",
          "DiffAllocDataFactory_0", "fi-calx-algox", new Object[0]));
    }
  }

  // 与出库共有字段在前,不同字段在后
  private String getCostRecordBizFieldByOrmInput(DiffAllocParamterEntry entry) {
    ExFieldHelper exFieldHelper = new ExFieldHelper();
    // A null entry, as passed by buildBizRowMeta, uses the current date, which only shapes the
    // meta's enddate column.
    Date enddate = new Date();
    if (entry != null) {
      enddate = entry.getEndDate();
    }
    // The digits 00:00:00 are not pattern letters, so every end date renders as its day at
    // midnight.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd 00:00:00");
    String[] allocDims = DiffAllocHelper.mergDiffAllocDims(allocParam.getAllocDims(),
            allocParam.getEquationSetDims()).split(",");
    return "id as costrecordid,bookdate as bizdate,auditdate as auditdate,billno as costrecordbillno,"
        + "entry.id as costrecordentryid,entry.seq as costrecordseq,billnumber as outbillno,"
        + "bizbillid as outbillid,entry.id as outbillentryid,entry.seq as outbillseq,"
        + "billtype as outbilltypeid,billtype.name as outbilltypename,"
        + "bizentityobject.number as bizentityobject,costaccount,"
        + "costaccount.calsystem as calsystemid,costaccount.calpolicy as calpolicyid,"
        + "costaccount.costtype as costtypeid,costaccount.booktype as costaccounttypeid,"
        + "entry.material as material,period as periodid,"
        + "calorg,entry.owner as owner,storageorgunit,entry.warehouse as warehouse,"
        + "entry.location as location,entry.project as project,entry.tracknumber as tracknumber,"
        + "entry.configuredcode as configuredcode,entry.productline as productline,"
        + "entry.ecostcenter as ecostcenter,entry.noupdatecalfields as noupdatecalfields,"
        + "entry.stocktype as stocktype,entry.assist as assist,entry.lot as lot,entry.mversion as mversion ,"
        + "entry.calrange as calrangeid,entry.baseqty as baseqty,entry.standardcost as standardcost,"
        + "entry.caldimension as caldimensionid,entry.caldimension.caldimension as caldimension,"
        + "adminorg,biztype,transtype,supplier,customer,"
        + "entry.queuetype as queuetype,entry.signnum as signnum "
        + exFieldHelper.getAllExFields("cal_costrecord_subentity")
        + ",calbilltype,entry.accounttype as accounttype,entry.ownertype as ownertype,"
        + "entry.invstatus as invstatus,entry.invtype as invtypeid,entry.baseunit as baseunitid,"
        + "localcurrency as currencyid,entry.subentrycostelement.costelement as elementid,"
        + "entry.subentrycostelement.costsubelement as subelementid,"
        + "to_date('" + sdf.format(enddate) + "') as enddate ,'' as costdomain,"
        + "0 as diffType_G,0 as diffType_H,0 as diffType_K,0 as diffType_M,0 as diffType_P,0 as diffType_Q,0 as diffType_R,0 as diffType_S,0 as diffType_T,0 as diffType_C,0 as diffType_W,0 as diffType_X,0 as diffType_Y,"
        // 差异分摊单部分字段
        + "'0' as adjtype," + "' ' as adjsutbillno,'0' as adjsutbillid," + "' ' as stdcostdiffbillno,'0' as stdcostdiffbillid"
        + DiffAllocHelper.getDiffAllocDimsAlias("cal_costrecord_subentity", allocDims, "");
  }

  // 与出库共有字段在前,不同字段在后
  private String getGroupCostRecordBizField(DiffAllocParamterEntry entry) {
    ExFieldHelper exFieldHelper = new ExFieldHelper();
    Date enddate = new Date();
    if (entry != null) {
      enddate = entry.getEndDate();
    }
    // Unlike the outbound list, this pattern keeps the end date's time of day.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    String[] allocDims = DiffAllocHelper.mergDiffAllocDims(allocParam.getAllocDims(),
            allocParam.getEquationSetDims()).split(",");

    return "id as gcostrecordid,bookdate as gbizdate,auditdate as gauditdate,billno as gcostrecordbillno,"
            + "entry.id as gcostrecordentryid,entry.seq as gcostrecordseq,billnumber as goutbillno,"
            + "bizbillid as goutbillid,entry.id as goutbillentryid,entry.seq as goutbillseq,"
            + "billtype as goutbilltypeid,billtype.name as goutbilltypename,"
            + "bizentityobject.number as gbizentityobject,costaccount as gcostaccount,"
            + "costaccount.calsystem as gcalsystemid,costaccount.calpolicy as gcalpolicyid,"
            + "costaccount.costtype as gcosttypeid,costaccount.booktype as gcostaccounttypeid,"
            + "entry.material as gmaterial,period as gperiodid,calorg as gcalorg,entry.owner as gowner,"
            + "storageorgunit as gstorageorgunit,entry.warehouse as gwarehouse,entry.location as glocation,"
            + "entry.project as gproject,entry.tracknumber as gtracknumber,"
            + "entry.configuredcode as gconfiguredcode,entry.productline as gproductline,"
            + "entry.ecostcenter as gecostcenter,entry.noupdatecalfields as gnoupdatecalfields,"
            + "entry.stocktype as gstocktype,entry.assist as gassist,entry.lot as glot,"
            + "entry.mversion as gmversion ,entry.calrange as gcalrangeid,entry.baseqty as gbaseqty,"
            + "entry.standardcost as gstandardcost,entry.caldimension as gcaldimensionid,"
            + "entry.caldimension.caldimension as gcaldimension,adminorg as gadminorg,biztype as gbiztype,"
            + "transtype as gtranstype,supplier as gsupplier,customer as gcustomer,"
            + "entry.queuetype as gqueuetype,entry.signnum as gsignnum "
            + exFieldHelper.getAllExFields("cal_costrecord_subentity", "g")
            + ",calbilltype as gcalbilltype,entry.accounttype as gaccounttype,"
            + "entry.ownertype as gownertype,entry.invstatus as ginvstatus,entry.invtype as ginvtypeid,"
            + "entry.baseunit as gbaseunitid,localcurrency as gcurrencyid,"
            + "entry.subentrycostelement.costelement as gelementid,"
            + "entry.subentrycostelement.costsubelement as gsubelementid,"
            + "to_date('" + sdf.format(enddate) + "') as genddate ,"
            + "'' as gcostdomain,"
            + "0 as gdiffType_G,0 as gdiffType_H,0 as gdiffType_K,0 as gdiffType_M,0 as gdiffType_P,0 as gdiffType_Q,0 as gdiffType_R,0 as gdiffType_S,0 as gdiffType_T,0 as gdiffType_C,0 as gdiffType_W,0 as gdiffType_X,0 as gdiffType_Y,"
            + " '0' as gadjtype," + "' ' as gadjsutbillno,'0' as gadjsutbillid," + "' ' as gstdcostdiffbillno,'0' as gstdcostdiffbillid"
            + DiffAllocHelper.getDiffAllocDimsAlias("cal_costrecord_subentity", allocDims, "g")
            + ",0L as gcalRecordEntryid, '0' as giscompleted, 0 as goccupiedqty";
  }

  private void buildBizRowMeta() {
    // The meta is derived from the select string, then the constant and computed columns get fixed
    // types: element ids long, the diffType columns BigDecimal, enddate a date and the placeholder
    // texts strings.
    bizDataMeta =
        ORM.create().createRowMeta("cal_costrecord_subentity",
            getCostRecordBizFieldByOrmInput(null));
    bizDataMeta.getField("elementid").setDataType(DataType.LongType);
    bizDataMeta.getField("subelementid").setDataType(DataType.LongType);
    bizDataMeta.getField("costdomain").setDataType(DataType.StringType);
    bizDataMeta.getField("diffType_G").setDataType(DataType.BigDecimalType);
    bizDataMeta.getField("diffType_H").setDataType(DataType.BigDecimalType);
    bizDataMeta.getField("diffType_K").setDataType(DataType.BigDecimalType);
    bizDataMeta.getField("diffType_M").setDataType(DataType.BigDecimalType);
    bizDataMeta.getField("diffType_P").setDataType(DataType.BigDecimalType);
    bizDataMeta.getField("diffType_Q").setDataType(DataType.BigDecimalType);
    bizDataMeta.getField("diffType_R").setDataType(DataType.BigDecimalType);
    bizDataMeta.getField("diffType_S").setDataType(DataType.BigDecimalType);
    bizDataMeta.getField("diffType_T").setDataType(DataType.BigDecimalType);
    bizDataMeta.getField("diffType_C").setDataType(DataType.BigDecimalType);
    bizDataMeta.getField("diffType_W").setDataType(DataType.BigDecimalType);
    bizDataMeta.getField("diffType_X").setDataType(DataType.BigDecimalType);
    bizDataMeta.getField("diffType_Y").setDataType(DataType.BigDecimalType);
    bizDataMeta.getField("enddate").setDataType(DataType.DateType);
    bizDataMeta.getField("adjtype").setDataType(DataType.StringType);
    bizDataMeta.getField("adjsutbillno").setDataType(DataType.StringType);
    bizDataMeta.getField("adjsutbillid").setDataType(DataType.StringType);
    bizDataMeta.getField("stdcostdiffbillno").setDataType(DataType.StringType);
    bizDataMeta.getField("stdcostdiffbillid").setDataType(DataType.StringType);
  }

  private void buildBizGroupRowMeta() {
    // Same derivation for the group list, plus gcalRecordEntryid as long, giscompleted as boolean
    // and goccupiedqty as BigDecimal.
    gbizDataMeta =
            ORM.create().createRowMeta("cal_costrecord_subentity",
                    getGroupCostRecordBizField(null));
    gbizDataMeta.getField("gelementid").setDataType(DataType.LongType);
    gbizDataMeta.getField("gsubelementid").setDataType(DataType.LongType);
    gbizDataMeta.getField("gcostdomain").setDataType(DataType.StringType);
    gbizDataMeta.getField("gdiffType_G").setDataType(DataType.BigDecimalType);
    gbizDataMeta.getField("gdiffType_H").setDataType(DataType.BigDecimalType);
    gbizDataMeta.getField("gdiffType_K").setDataType(DataType.BigDecimalType);
    gbizDataMeta.getField("gdiffType_M").setDataType(DataType.BigDecimalType);
    gbizDataMeta.getField("gdiffType_P").setDataType(DataType.BigDecimalType);
    gbizDataMeta.getField("gdiffType_Q").setDataType(DataType.BigDecimalType);
    gbizDataMeta.getField("gdiffType_R").setDataType(DataType.BigDecimalType);
    gbizDataMeta.getField("gdiffType_S").setDataType(DataType.BigDecimalType);
    gbizDataMeta.getField("gdiffType_T").setDataType(DataType.BigDecimalType);
    gbizDataMeta.getField("gdiffType_C").setDataType(DataType.BigDecimalType);
    gbizDataMeta.getField("gdiffType_W").setDataType(DataType.BigDecimalType);
    gbizDataMeta.getField("gdiffType_X").setDataType(DataType.BigDecimalType);
    gbizDataMeta.getField("gdiffType_Y").setDataType(DataType.BigDecimalType);
    gbizDataMeta.getField("genddate").setDataType(DataType.DateType);
    gbizDataMeta.getField("gadjtype").setDataType(DataType.StringType);
    gbizDataMeta.getField("gadjsutbillno").setDataType(DataType.StringType);
    gbizDataMeta.getField("gadjsutbillid").setDataType(DataType.StringType);
    gbizDataMeta.getField("gstdcostdiffbillno").setDataType(DataType.StringType);
    gbizDataMeta.getField("gstdcostdiffbillid").setDataType(DataType.StringType);
    gbizDataMeta.getField("gcalRecordEntryid").setDataType(DataType.LongType);
    gbizDataMeta.getField("giscompleted").setDataType(DataType.BooleanType);
    gbizDataMeta.getField("goccupiedqty").setDataType(DataType.BigDecimalType);
  }

  private void buildGroupDataRowMeta() {
    // 重新设置字段并重新设置字段类型
    groupDataMeta =
        ORM.create().createRowMeta("cal_account_grouprecord",
            "bizgrouprecordid,entryentity.costrecordentryid as calRecordEntryid,iscompleted,"
                + "entryentity.occupiedqty as occupiedqty,entryentity.type as type,"
                + "entryentity.weight as weight,0.0 as totalweight");
    // totalweight, taken from the 0.0 literal, becomes BigDecimal, and bizgrouprecordid becomes
    // string to match the TO_CHAR text in the group OrmInputs and the helper's text ids.
    groupDataMeta.getField("totalweight").setDataType(DataType.BigDecimalType);
    groupDataMeta.getField("bizgrouprecordid").setDataType(DataType.StringType);
  }

  /**
   * Does nothing unless the new balance mode is on and something was saved. The objects returned
   * by save are read as DynamicObjects for their primary keys, and the bills are audited with
   * validation skipped, rights assumed and the diffAlloc flag set.
   */
  private void updateBal(Object[] bills) {
    if (!allocParam.isNewBalance() || bills == null || bills.length < 1) {
      return;
    }
    Object[] billIds = new Object[bills.length];
    for (int index = 0; index < bills.length; index++) {
      billIds[index] = ((DynamicObject) (bills[index])).getPkValue();
    }
    OperateOption option = OperateOption.create();
    option.setVariableValue("ignoreValidation", "true");
    option.setVariableValue("ishasright", "true");
    option.setVariableValue("diffAlloc", "true");
    option.setVariableValue("isResetQueueType", "false"); // 调整单审核时不重置队列类型
    OperationServiceHelper.executeOperate("audit", "cal_stdcostdiffbill",
        billIds, option);

  }

  // 成本调整单调整根据是否需要冲销转成负数
  private void reverseAmount(DynamicObject dynamicObject) {
    // Flips the sign of the entry's adjustamt and its thirteen diff fields, then of every
    // subentry's sub_adjustamt and ddiff fields; 12.50 becomes −12.50 and −3 becomes 3.
    dynamicObject.set("adjustamt", dynamicObject.getBigDecimal("adjustamt").negate());
    dynamicObject.set("diff_g", dynamicObject.getBigDecimal("diff_g").negate());
    dynamicObject.set("diff_h", dynamicObject.getBigDecimal("diff_h").negate());
    dynamicObject.set("diff_k", dynamicObject.getBigDecimal("diff_k").negate());
    dynamicObject.set("diff_p", dynamicObject.getBigDecimal("diff_p").negate());
    dynamicObject.set("diff_q", dynamicObject.getBigDecimal("diff_q").negate());
    dynamicObject.set("diff_r", dynamicObject.getBigDecimal("diff_r").negate());
    dynamicObject.set("diff_m", dynamicObject.getBigDecimal("diff_m").negate());
    dynamicObject.set("diff_s", dynamicObject.getBigDecimal("diff_s").negate());
    dynamicObject.set("diff_t", dynamicObject.getBigDecimal("diff_t").negate());
    dynamicObject.set("diff_c", dynamicObject.getBigDecimal("diff_c").negate());
    dynamicObject.set("diff_w", dynamicObject.getBigDecimal("diff_w").negate());
    dynamicObject.set("diff_x", dynamicObject.getBigDecimal("diff_x").negate());
    dynamicObject.set("diff_y", dynamicObject.getBigDecimal("diff_y").negate());
    DynamicObjectCollection subEntryEntity =
        dynamicObject.getDynamicObjectCollection("subentryentity");

    for (DynamicObject subDynamicObj : subEntryEntity) {
      subDynamicObj.set("sub_adjustamt",
              subDynamicObj.getBigDecimal("sub_adjustamt").negate());
      subDynamicObj.set("ddiff_g",
          subDynamicObj.getBigDecimal("ddiff_g").negate());
      subDynamicObj.set("ddiff_h",
          subDynamicObj.getBigDecimal("ddiff_h").negate());
      subDynamicObj.set("ddiff_k",
          subDynamicObj.getBigDecimal("ddiff_k").negate());
      subDynamicObj.set("ddiff_p",
          subDynamicObj.getBigDecimal("ddiff_p").negate());
      subDynamicObj.set("ddiff_q",
          subDynamicObj.getBigDecimal("ddiff_q").negate());
      subDynamicObj.set("ddiff_r",
          subDynamicObj.getBigDecimal("ddiff_r").negate());
      subDynamicObj.set("ddiff_m",
          subDynamicObj.getBigDecimal("ddiff_m").negate());
      subDynamicObj.set("ddiff_s",
          subDynamicObj.getBigDecimal("ddiff_s").negate());
      subDynamicObj.set("ddiff_t",
          subDynamicObj.getBigDecimal("ddiff_t").negate());
      subDynamicObj.set("ddiff_c",
          subDynamicObj.getBigDecimal("ddiff_c").negate());
      subDynamicObj.set("ddiff_w",
          subDynamicObj.getBigDecimal("ddiff_w").negate());
      subDynamicObj.set("ddiff_x",
          subDynamicObj.getBigDecimal("ddiff_x").negate());
      subDynamicObj.set("ddiff_y",
          subDynamicObj.getBigDecimal("ddiff_y").negate());
    }
  }

  private String getAllDiffFieldByNewBalance(DiffAllocParamterEntry entry) {
    String diffallocDims =
        DiffAllocHelper.mergDiffAllocDims(allocParam.getAllocDims(),
            allocParam.getEquationSetDims());
    // Select list for cal_standcost_bal: id, material, the dimension columns, cost element and
    // subelement. costdiff_bal is read twice, as begindiffamt and as the total ddiff, and each
    // diff_*_bal is renamed to ddiff_*.
    String amtFields = "costdiff_bal as begindiffamt,diff_g_bal as ddiff_g,diff_h_bal as ddiff_h,"
        + "diff_k_bal as ddiff_k,diff_m_bal as ddiff_m,diff_p_bal as ddiff_p,"
        + "diff_q_bal as ddiff_q,diff_r_bal as ddiff_r,diff_s_bal as ddiff_s,"
        + "diff_t_bal as ddiff_t,diff_c_bal as ddiff_c,diff_w_bal as ddiff_w,"
        + "diff_x_bal as ddiff_x,diff_y_bal as ddiff_y,costdiff_bal as ddiff";
    String dySelectStr =
        ExFieldHelper.getSelectFieldsStr("cal_standcost_bal", diffallocDims, "");
    return "id,material.id as materialid,"
        + dySelectStr + ",costelement as costelement,costsubelement as costsubelement,"
        + amtFields;
  }

  /**
   * Returns one @-joined string per allocation-dimension combination, with org, account, currency,
   * storage org, material, base unit, inventory type and status, owner, calculation range,
   * calculation dimension, period, warehouse, location and stock type. The key joins the dimension
   * values with @; for material,warehouse with values 10 and 3 it is 10@3.
   */
  public Map<String, String> buildStdHeadData(DiffAllocParamterEntry entry, Set<Long> matIds) {
    Map<String, String> dataMap = new HashMap<>(1000);
    String diffAllocDims = DiffAllocHelper.mergDiffAllocDims(allocParam.getAllocDims(),
            allocParam.getEquationSetDims());
    if (!diffAllocDims.contains("material")) {
      diffAllocDims += ",material";
    }
    QFilter filter = new QFilter("period", "<=", entry.getPeriod());// 取不可追溯的期初数
    filter.and("endperiod", ">", Integer.valueOf(entry.getPeriod()));
    filter.and("costaccount.id", "=", entry.getCostAccountId());
    filter.and("material", "in", matIds);

    // Uses the same subelement id as the other cal_bal queries here.
    filter.and("costsubelement", "=", Long.valueOf(773175233367685120L));

    String dySelectStr =
            ExFieldHelper.getSelectFieldsStr("cal_bal", diffAllocDims, "");
    String selectStr = dySelectStr
            + ",calorg as org,"
            + "costaccount as account,"
            + "currency,"
            + "storageorgunit as storageorg,"
            + "baseunit,"
            + "invtype,"
            + "invstatus,"
            + "owner,"
            + "calrange,"
            + "caldimension,"
            + "period,"
            + "warehouse as store,"
            + "location as position,"
            + "stocktype";
    DataSet dataSet = QueryServiceHelper.queryDataSet(ALGOKEY,
            "cal_bal", selectStr,
            filter.toArray(), null);
    // max picks one value per field within each combination, so when rows of one combination
    // differ, for example in owner, only the largest value is kept.
    DataSet result = dataSet.groupBy(diffAllocDims.split(",")).max("org").max("account").max("currency")
            .max("storageorg").max("material").max("baseunit").max("invtype").max("invstatus")
            .max("owner").max("calrange").max("caldimension").max("period").max("store").max("position").max("stocktype").finish();
    for (Row row : result) {
      StringBuilder key = new StringBuilder();
      for (String field : diffAllocDims.split(",")) {
        key.append(row.getString(field)).append("@");
      }
      // Drops the trailing @ left by the loop.
      String mapKey = key.substring(0, key.toString().length() - 1);
      String value = row.getString("org") + "@"
              + row.getString("account") + "@"
              + row.getString("currency") + "@"
              + row.getString("storageorg") + "@"
              + row.getString("material") + "@"
              + row.getString("baseunit") + "@"
              + row.getString("invtype") + "@"
              + row.getString("invstatus") + "@"
              + row.getString("owner") + "@"
              + row.getString("calrange") + "@"
              + row.getString("caldimension") + "@"
              + row.getString("period") + "@"
              + row.getString("store") + "@"
              + row.getString("position") + "@"
              + row.getString("stocktype");
      dataMap.put(mapKey, value);
    }
    return dataMap;
  }


  public Date getEndDateByAccount(DiffAllocParamterEntry paramEntry) {
    // Returns the current period end date of the first enabled control entry for the cost account,
    // or the current date when none exists.
    QFilter filter = new QFilter("entry.costaccount.id", "=", paramEntry
        .getCostAccountId());
    filter.and("entry.isenabled", "=", true);
    DynamicObject dynamicObject = QueryServiceHelper.queryOne("cal_sysctrlentity",
        "entry.currentperiod.enddate enddate", new QFilter[] {filter});
    if (dynamicObject == null) {
      return new Date();
    }
    return dynamicObject.getDate("enddate");
  }

  /**
   * 构造标准成本差异明细数据
   */
  public void buildStdBillDetails(DataSet dataSet, DiffAllocParamterEntry entry,
                                  Map<Long, Map<String, BigDecimal>> entryDiffMap, Map<String, Map<String, BigDecimal>> subEntryDiffMap,
                                  List<Long> materials) {
    // Fills two caller-supplied maps from cal_standcost_bal rows that match dataSet's dimension
    // values. entryDiffMap is keyed by dataSet id and holds the thirteen diff_* totals.
    // subEntryDiffMap is keyed by id@subelement and holds the same totals under ddiff_* keys.
    // dataSet must carry the dimension fields and an id column.
    String diffAllocDims =
            DiffAllocHelper.mergDiffAllocDims(allocParam.getAllocDims(),
                    allocParam.getEquationSetDims());
    if (!diffAllocDims.contains("material")) {
      diffAllocDims += ",material";
    }
    QFilter filter = new QFilter("period", "<=", entry.getPeriod());// 取不可追溯的期初数
    filter.and("endperiod", ">", Integer.valueOf(entry.getPeriod()));
    filter.and("costaccount.id", "=", entry.getCostAccountId());
    filter.and("material", "in", materials);

    String dySelectStr = ExFieldHelper
            .getSelectFieldsStr("cal_standcost_bal", diffAllocDims, "");

    String selectStr = dySelectStr
            + ",costsubelement," +
            "diff_g_bal diff_g," +
            "diff_h_bal diff_h," +
            "diff_k_bal diff_k," +
            "diff_p_bal diff_p," +
            "diff_q_bal diff_q," +
            "diff_r_bal diff_r," +
            "diff_m_bal diff_m," +
            "diff_s_bal diff_s," +
            "diff_t_bal diff_t," +
            "diff_c_bal diff_c," +
            "diff_x_bal diff_x," +
            "diff_w_bal diff_w," +
            "diff_y_bal diff_y";

    DataSet diffDetails =
            QueryServiceHelper.queryDataSet(ALGOKEY,
                    "cal_standcost_bal", selectStr,
                    filter.toArray(), null);//查询出差异余额底表中的差异

    // The inner join on every dimension field drops balance rows with no row in dataSet, and
    // repeats a balance row for each matching dataSet row.
    JoinDataSet joinDataSet = diffDetails.join(dataSet);
    for (String field : diffAllocDims.split(",")) {
      joinDataSet.on(field, field);
    }
    DataSet stdDiffDetails = joinDataSet
            .select(diffDetails.getRowMeta().getFieldNames(), new String[]{"id"}).finish();

    // Grouping is by the dimensions plus id; when one id appears under more than one combination,
    // later groups overwrite earlier ones in entryDiffMap.
    diffAllocDims += ",id";
    // The copy keeps stdDiffDetails available for the second grouping.
    DataSet entryDiffDs = stdDiffDetails.copy().groupBy(diffAllocDims.split(",")).sum("diff_g")
            .sum("diff_h").sum("diff_k").sum("diff_p").sum("diff_q").sum("diff_r").sum("diff_m").sum("diff_s")
            .sum("diff_t").sum("diff_c").sum("diff_x").sum("diff_w").sum("diff_y").finish();//按单据分组汇总
    //汇总差异字段
    for (Row row : entryDiffDs) {
      Map<String, BigDecimal> map = new HashMap<>(16);
      for (String field : entryDiffField) {
        // Null totals are stored as zero, so every map has all thirteen keys.
        BigDecimal diff = row.getBigDecimal(field) == null ? BigDecimal.ZERO : row.getBigDecimal(field);
        map.put(field, diff);
      }
      entryDiffMap.put(row.getLong("id"), map);
    }

    //按子差异科目汇总差异额
    diffAllocDims += ",costsubelement";
    // Adding costsubelement splits each id's totals per subelement; id 501 with subelement 7 gives
    // the key 501@7.
    DataSet subEntryDs = stdDiffDetails.groupBy(diffAllocDims.split(",")).sum("diff_g")
            .sum("diff_h").sum("diff_k").sum("diff_p").sum("diff_q").sum("diff_r").sum("diff_m").sum("diff_s")
            .sum("diff_t").sum("diff_c").sum("diff_x").sum("diff_w").sum("diff_y").finish();

    for (Row row : subEntryDs) {
      Map<String, BigDecimal> map = new HashMap<>(16);
      for (String field : entryDiffField) {
        BigDecimal diff = row.getBigDecimal(field) == null ? BigDecimal.ZERO : row.getBigDecimal(field);
        // The d prefix turns diff_g into ddiff_g, matching the subentry field names.
        map.put("d" + field, diff);
      }
      //key为差异ID@子科目
      subEntryDiffMap.put(row.getString("id") + "@"
              + row.getString("costsubelement"), map);

    }
  }

  public DataSet getBalStandCost(DiffAllocParamterEntry entry, Set<Long> matIds) {
    // Returns standard cost balances per dimension, cost element and subelement, from cal_bal rows
    // of earlier periods still open at the current one, with accounttype D, for matIds. With
    // balance compression on, the filters are collected and handed to CalBalUncompressService, and
    // its cached result is read back and cut to the same columns. Otherwise each period batch is
    // queried and unioned; with no earlier periods, that path returns null.
    String diffAllocDims =
        DiffAllocHelper.mergDiffAllocDims(allocParam.getAllocDims(),
            allocParam.getEquationSetDims());
    if (!diffAllocDims.contains("material")) {
      diffAllocDims += ",material";
    }
    DataSet result = null;
    List<Integer> historyPeriodNumbers =
        PeriodHelper.getHistoryPeriodNumbers(entry.getCostAccountId(), entry.getPeriodId(), "<");
    int periodBatchSize = CalDbParamServiceHelper.getInteger("period_batch_size");
    List<QFilter> qFilterList = new ArrayList<>(periodBatchSize);
    Boolean balCompress =
        CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION);
    String dySelectStr =
        ExFieldHelper.getSelectFieldsStr("cal_bal", diffAllocDims, "");
    String selectStr = dySelectStr + ",costelement as costelement"
        + ",costsubelement as costsubelement," +
        "standardcost_bal as periodstandardcost";
    for (List<Integer> periods : Lists.partition(historyPeriodNumbers, periodBatchSize)) {
      QFilter filter = new QFilter("period", "in", periods);
      filter.and("endperiod", ">=", Integer.valueOf(entry.getPeriod()));
      filter.and("costaccount.id", "=", entry.getCostAccountId());
      filter.and("accounttype", "=", "D");
      filter.and("material", "in", matIds);
      if (balCompress) {
        qFilterList.add(filter);
      } else {
        if (result == null) {
          result = QueryServiceHelper.queryDataSet(ALGOKEY,
              "cal_bal", selectStr, filter.toArray(), null);
        } else {
          DataSet dataSet = QueryServiceHelper.queryDataSet(ALGOKEY,
              "cal_bal", selectStr, filter.toArray(), null);
          result = result.union(dataSet);
        }
      }
    }
    if (balCompress) {
      // The service returns a cache id, and toDataSet turns the cached data into a data set under
      // a separate Algo context.
      String cacheId = (String) DispatchServiceHelper.invokeBizService("fi",
          "cal", "CalBalUncompressService", "getBalancDataSetDetail",
          new Object[] {false, true, null, qFilterList});
      DataSet dataSet = Algo.getCacheDataSet(cacheId).toDataSet(Algo.create("getBalStandCost"),true);
      dataSet = dataSet.select(selectStr);
      return dataSet;
    } else {
      return result;
    }
  }

  public DataSet getCostRecordStdCost(DiffAllocParamterEntry entry, Set<Long> matIds) {
    // Returns the net standard cost per dimension, cost element and subelement for the current
    // period's cost records of matIds: inbound (queuetype 0) minus outbound (queuetype 1), each
    // already multiplied by signnum. Inbound 500 and outbound 200 give 300; rows of any other
    // queue type are left out.
    String diffAllocDims =
        DiffAllocHelper.mergDiffAllocDims(allocParam.getAllocDims(),
            allocParam.getEquationSetDims());
    if (!diffAllocDims.contains("material")) {
      diffAllocDims += ",material";
    }
    QFilter filter = new QFilter("costaccount.id", "=", entry.getCostAccountId());
    filter.and("bookdate", ">=", entry.getStartDate());
    filter.and("bookdate", "<=", entry.getEndDate());
    filter.and("period", "=", entry.getPeriodId());
    filter.and("isinitbill", "=", Boolean.FALSE);
    filter.and("issplitcreate", "=", Boolean.FALSE);
    filter.and("billstatus", "=", "C");
    filter.and("entry.material", "in", matIds);
    filter.and("entry.accounttype", "=", "D");

    String dySelectStr = ExFieldHelper.getSelectFieldsStr("cal_costrecord_subentity",
            diffAllocDims, "");
    dySelectStr += ",entry.queuetype queuetype," +
            "entry.subentrycostelement.costelement costelement," +
            "entry.subentrycostelement.costsubelement costsubelement," +
            "entry.subentrycostelement.sub_standardcost*entry.signnum as sub_standardcost," +
            "entry.noupdatecalfields noupdatecalfields";

    DataSet stdCostBalanceData = QueryServiceHelper.queryDataSet(ALGOKEY,
            "cal_costrecord_subentity", dySelectStr, filter.toArray(), null);
    // 处理不更新成本的字段
    stdCostBalanceData = stdCostBalanceData.groupBy(new String[] {"material"}).reduceGroup(new DealAlgoNoUpdateCalFields(stdCostBalanceData.getRowMeta()));

    String groupDims = diffAllocDims + ",costelement,costsubelement";
    // 分别计算入库和出库的成本额
    DataSet inDataSet = stdCostBalanceData.filter("queuetype = '0'");
    // Each half gets the other half's column as the constant 0.00, so both have the same amount
    // columns for the union.
    inDataSet = inDataSet.addField("0.00", "outstandardcost")
            .select(groupDims + ",sub_standardcost as instandardcost,outstandardcost");
    DataSet outDataSet = stdCostBalanceData.filter("queuetype = '1'");
    outDataSet = outDataSet.addField("0.00", "instandardcost")
            .select(groupDims + ",instandardcost,sub_standardcost as outstandardcost");
    DataSet unionDs = inDataSet.union(outDataSet);
    unionDs = unionDs.groupBy(groupDims.split(",")).sum("instandardcost")
            .sum("outstandardcost").finish();
    unionDs = unionDs.select(groupDims + ",instandardcost-outstandardcost as standardcost");
    return unionDs;
  }

  public DataSet getStandDiff(DiffAllocParamterEntry entry, Set<Long> matIds) {
    // Sums sub_adjustamt times signnum per dimension, cost element and subelement, over
    // current-period inbound (queuetype 0) difference bills with createtype C1 for matIds.
    String diffAllocDims =
        DiffAllocHelper.mergDiffAllocDims(allocParam.getAllocDims(),
            allocParam.getEquationSetDims());
    if (!diffAllocDims.contains("material")) {
      diffAllocDims += ",material";
    }

    QFilter filter = new QFilter("costaccount", "=", entry.getCostAccountId());
    filter.and("bookdate", ">=", entry.getStartDate());
    filter.and("bookdate", "<=", entry.getEndDate());
    filter.and("period", "=", entry.getPeriodId());
    filter.and("billstatus", "=", "C");
    filter.and("isupdatecost", "=", true);
    filter.and("createtype", "=", "C1");

    filter.and("entryentity.accounttype", "=", "D");
    filter.and("entryentity.material.id", "in", matIds);
    filter.and("entryentity.queuetype", "=", "0");
    // 差异额
    String dySelectFields = ExFieldHelper
        .getSelectFieldsStr("cal_stdcostdiffbill", diffAllocDims, "");
    String jsonSelectFields = dySelectFields + ",entryentity.subentryentity.costelement"
        + " as costelement," + "entryentity.subentryentity.costsubelement"
        + " as costsubelement," + "entryentity.subentryentity.sub_adjustamt*"
        + "entryentity.signnum as sub_adjustamt,"
        + "entryentity.noupdatecalfields as noupdatecalfields";
    DataSet allDataSet = JsonEntryServiceHelper.queryJsonSubEntryDataSet(ALGOKEY,
            "cal_stdcostdiffbill", jsonSelectFields, "entryentity.subentryentity",
            filter.toArray(), null);
    // 处理不更新成本相关的字段金额
    String[] fieldNames = allDataSet.getRowMeta().getFieldNames();
    // Rebuilds the column list in lower case with noupdatecalfields moved to the end, before the
    // per-material no-update step.
    StringJoiner joiner = new StringJoiner(",");
    for (String fieldName : fieldNames) {
      if (!fieldName.equalsIgnoreCase("NOUPDATECALFIELDS")) {
        joiner.add(fieldName.toLowerCase());
      }
    }
    String selectSql = joiner + ",noupdatecalfields";
    allDataSet = allDataSet.select(selectSql);
    // 处理不更新成本的单据金额 同一个物料下不更新成本的字段过滤
    allDataSet = allDataSet.groupBy(new String[] {"material"}).reduceGroup(new DealAlgoNoUpdateCalFields(allDataSet.getRowMeta()));
    diffAllocDims = diffAllocDims + ",costelement,costsubelement";

    return allDataSet.groupBy(diffAllocDims.split(",")).sum("sub_adjustamt").finish();
  }

}
