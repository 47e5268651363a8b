/*
 * Builds the inputs for the distributed cost-out calculation. For each range held by the
 * CalOutDataRangeHolder it composes QFilter conditions on cost account, period, calculation range
 * and material, then wraps queries on cost records, cost adjustments, balances, FIFO balances,
 * sort results, group records and recent costs as OrmInput or DataSetInput objects, or unions them
 * into DataSets. Most select strings alias their columns to one shared shape (entryid, rowtype,
 * ordercol, actualcost, elementid, cost and more), so rows from different sources can be combined,
 * with rowtype marking the source. The constructor loads the inventory scheme and type ids flagged
 * isforwardamount, which later restrict cost-record and balance queries. Some calls share state
 * and need an order: group record ids are loaded once by the group methods and reused by
 * createAllGroupData, and adjustment entry ids collected by createCostAdjustBizDataInput drive
 * createCostRecordChildDataInput.
 */
package kd.fi.calx.algox;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.calx.algox.CalOutDataRangeHolder.CalOutRange;
import kd.fi.calx.algox.accounttype.AccountTypeEnum;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.groupbill.BizGroupReplaceSrcBillHelper;
import kd.fi.calx.algox.helper.AcctGroupModelHelper;
import kd.fi.calx.algox.helper.BizGroupRecordHelper;
import kd.fi.calx.algox.helper.CBFieldsQueryHelper;
import kd.fi.calx.algox.helper.CalBalanceModelHelper;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;
import kd.fi.calx.algox.helper.CommonSettingHelper;
import kd.fi.calx.algox.util.CommonUtils;

/**
 * An instance is bound to one range holder at construction. The id sets it fills while building
 * inputs live as long as the instance, so a new instance starts with empty caches.
 */
public class DataInputFactory {
   /**
    * Passed as the algo key to every OrmInput, query and Algo.create call in this class except
    * createAllGroupData's entry dataset, which uses the class name.
    */
   private static final String ALGOKEY = "kd.fi.cal.business.calculate.distributedout.DataInputFactory";
   private static final String MATERIALGROUPSTANDARD = "JBFLBZ";//基本分类标准
   /**
    * Batch size for id in-lists in createAllGroupData. A batch is flushed once it holds this many
    * ids, so 250000 ids give batches of 100000, 100000 and 50000.
    */
   public static final int SPLIT_ID_SIZE = 100000;
   /**
    * Read only by getBizGroupDS, where true together with the REPLACE_GROUP_SRC parameter passes
    * group rows through BizGroupReplaceSrcBillHelper. Nothing in this class assigns it, so it
    * stays false unless a subclass or the package changes it.
    */
   protected boolean isMatrix = false;
   private CBFieldsQueryHelper fieldHelper;
   private kd.fi.calx.algox.CalOutDataRangeHolder holder;
   /**
    * Null until the first call of createBillGroupInput (outside business-group mode) or
    * createBillGroupDataSet; those load it once and reuse it afterwards. createAllGroupData
    * iterates it outside business-group mode, so one of those calls must come first.
    */
   private Set<Long> groupRecordIdSet = null;
   /**
    * Holds the cost-record entry ids referenced by update-cost adjustment entries.
    * createCostAdjustBizDataInput fills it and createCostRecordChildDataInput reads it. It only
    * grows, so repeated calls accumulate ids.
    */
   private Set<Long> costAdjustRecordIdSet = new HashSet<>(32);
   /**
    * Batch size for group record id in-lists. The size check runs before an id is added, so 12000
    * ids give batches of 5000, 5000 and 2000.
    */
   private static final int SPLIT_SIZE = 5000;
   /**
    * Built once in the constructor and reused as the declared meta of cost-record, cost-adjust and
    * FIFO balance inputs, so their columns line up.
    */
   private RowMeta bizDataMeta;
   /**
    * Adjustment bills with any of these createtype values are excluded through a not-in condition
    * in both cost-adjust queries.
    */
   private static final String[] ADJUSTBILL_CREATETYPE = { "G", "H", "K"};
   
   /**
    * Read once from a database parameter when the instance is created. When true,
    * createAllGroupData adds a lower bookdate bound to each batch filter.
    */
   private Boolean isNewGroup = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ACCOUNTGROUP_NEWMODEL);
   /**
    * Chooses the group source. When true, group rows come from the BizGroupRecordHelper dataset
    * instead of id queries on cal_account_grouprecord. Read once per instance.
    */
   protected Boolean isBizGroup = AcctGroupModelHelper.isBizGroupModel();
   //业务分组单方式，记录是否初始化过分组单单据分录号
   private BizGroupRecordHelper bizGroupRecordHelper = null;
   //只读取本期组合成本的单据
   private boolean onlyCurPeriodTgtBill = true;

   /**
    * Releases the helper built lazily by getBizGroupDS. Does nothing when the business-group path
    * was never used. Call it once the group datasets are no longer read.
    */
   public void closeBizGroup() {
      if(bizGroupRecordHelper != null) {
         bizGroupRecordHelper.close();
      }
   }

   /**
    * Business type ids excluded from cost-record queries through a biztype not-in condition. The
    * condition is skipped when this set is null or empty.
    */
   Set<Long> notUpdateBalBizTypeIds = CommonSettingHelper.getNotUpdBalBizType();
   /**
    * Inventory type ids flagged isforwardamount, loaded by the constructor. Balance and
    * cost-record queries keep only rows whose inventory type is in this set, so an empty set
    * matches nothing.
    */
   Set<Long> calInvTypeIds = new HashSet<>(16);
   /**
    * Inventory scheme ids flagged isforwardamount, loaded by the constructor and used as an
    * in-list on invscheme in both cost-record queries.
    */
   Set<Long> calInvSchemeIds = new HashSet<>(16);

   /**
    * Each DataSet is closed in a finally block. If iteration fails, the original error is rethrown
    * with any close failure attached as suppressed, which is the behavior of try-with-resources.
    */
   public DataInputFactory(CalOutDataRangeHolder holder, CalCulateOutParams param) {

      DataSet invSchemeDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_invscheme", "id", (new QFilter("isforwardamount", "=", Boolean.TRUE)).toArray(), null);
      Throwable invSchemeError = null;

      try {
         for (Row row : invSchemeDS) {
            calInvSchemeIds.add(row.getLong("id"));
         }
      } catch (Throwable error) {
         invSchemeError = error;
         throw error;
      } finally {
         if (invSchemeDS != null) {
            if (invSchemeError != null) {
               try {
                  invSchemeDS.close();
               } catch (Throwable closeError) {
                  invSchemeError.addSuppressed(closeError);
               }
            } else {
               invSchemeDS.close();
            }
         }

      }

      DataSet invTypeDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_invtype", "id", (new QFilter("isforwardamount", "=", Boolean.TRUE)).toArray(),null);
      Throwable invTypeError = null;

      try {
         for (Row row : invTypeDS) {
            calInvTypeIds.add(row.getLong("id"));
         }
      } catch (Throwable error) {
         invTypeError = error;
         throw error;
      } finally {
         if (invTypeDS != null) {
            if (invTypeError != null) {
               try {
                  invTypeDS.close();
               } catch (Throwable closeError) {
                  invTypeError.addSuppressed(closeError);
               }
            } else {
               invTypeDS.close();
            }
         }

      }

      // fieldHelper must exist before buildBizRowMeta, because the meta is built from
      // getCostRecordBizField, which asks the helper for the calculation fields.
      this.fieldHelper = new CBFieldsQueryHelper();
      this.buildBizRowMeta();
      this.holder = holder;
   }

   /**
    * Derives the meta from the same select string used by cost-record queries. It then sets
    * explicit types on a list of columns, several of which are constants or case expressions in
    * that select, so every input declared with this meta reports these types.
    */
   private void buildBizRowMeta()
   {
      this.bizDataMeta = ORM.create().createRowMeta("cal_costrecord_subentity", this.getCostRecordBizField());
      this.bizDataMeta.getField("rowtype").setDataType(DataType.StringType);
      this.bizDataMeta.getField("createtype").setDataType(DataType.StringType);
      this.bizDataMeta.getField("costaccounttype").setDataType(DataType.LongType);
      this.bizDataMeta.getField("priceprecision").setDataType(DataType.IntegerType);
      this.bizDataMeta.getField("ordercol").setDataType(DataType.StringType);
      this.bizDataMeta.getField("calrangeid").setDataType(DataType.LongType);
      this.bizDataMeta.getField("costrecordentryid").setDataType(DataType.LongType);
      this.bizDataMeta.getField("bizentityobject").setDataType(DataType.StringType);
      this.bizDataMeta.getField("incostadjustentryid").setDataType(DataType.LongType);
      this.bizDataMeta.getField("accounttype").setDataType(DataType.StringType);
      this.bizDataMeta.getField("invbillnum").setDataType(DataType.StringType);
      this.bizDataMeta.getField("costpricesourcetype").setDataType(DataType.StringType);
      this.bizDataMeta.getField("enablejoincalute").setDataType(DataType.BooleanType);
   }

   public RowMeta getBizDataMeta() {
      return this.bizDataMeta;
   }

   /**
    * Delegates to the field helper for the calculation-dimension and divide-basis column names.
    */
   public String[] getCaldimensionAndDivideBasisFields() {
      return this.fieldHelper.getCaldimensionAndDivideBasisFields();
   }

   //根据成本序号计算单数据
   public Input[] createInMaterialSeqInput() {
      // Produces one cal_sortresult input per range from getCalOutRangeList, filtered by cost
      // account, calc range and, unless the range covers all materials, the union of its material
      // sets as one in-list. filter is reset to null at the end of each pass, so one range's
      // conditions never reach the next.
      QFilter filter = null;
      ArrayList<Input> inputList = new ArrayList(16);
      StringBuilder sb = new StringBuilder();
      sb.append("sortlistid,groupno,groupseq,material,headcalorg as calorg,costaccount,calrange,period as periodid");
      sb.append(",entryentity.seq as ingroupseq");
      sb.append(",entryentity.dividebasis as divideBasisStr,entryentity.dividebasisvalue as divideBasisValue");
      sb.append(",entryentity.caldimension as calDimensionStr,entryentity.caldimensionvalue as calDimensionValue");
      Iterator rangeIterator = this.holder.getCalOutRangeList().iterator();

      while(rangeIterator.hasNext()) {
         CalOutRange range = (CalOutRange)rangeIterator.next();
         if (filter != null) {
            filter = filter.and("costaccount.id", "=", range.getCostAccountId());
         } else {
            filter = new QFilter("costaccount.id", "=", range.getCostAccountId());
         }

         filter.and(new QFilter("calrange.id", "=", range.getCalRangeId()));
         if (!range.isAllMaterial()) {
            Set<Object> matIds = new HashSet(128);

            Iterator materialSetIterator;
            Set materialIds;
            // The for header adds each set to matIds in its update clause, after the body has
            // fetched it. For example, sets {1,2} and {2,3} give the in-list {1,2,3}.
            for(materialSetIterator = range.getMaterialSetList().iterator(); materialSetIterator.hasNext(); matIds.addAll(materialIds)) {
               materialIds = (Set)materialSetIterator.next();
            }

            filter.and("material", "in", matIds);
         }

         inputList.add(new OrmInput(ALGOKEY, "cal_sortresult", sb.toString(), filter != null ? filter.toArray() : null));
         filter = null;
      }

      // With no ranges the loop adds nothing and an empty array is returned.
      return (Input[])inputList.toArray(new Input[inputList.size()]);
   }

   /**
    * Uses the same per-range filter as createInMaterialSeqInput but selects only material, org,
    * account, range, period and the group number and sequence, without entry-level columns.
    */
   public Input[] createOutSortInput() {
      QFilter filter = null;
      ArrayList<Input> inputList = new ArrayList(16);
      StringBuilder sb = new StringBuilder();
      sb.append("material,headcalorg as calorg,costaccount,calrange,period as periodid,");
      sb.append("groupno,groupseq");
      Iterator rangeIterator = this.holder.getCalOutRangeList().iterator();

      while(rangeIterator.hasNext()) {
         CalOutRange range = (CalOutRange)rangeIterator.next();
         if (filter != null) {
            filter = filter.and("costaccount.id", "=", range.getCostAccountId());
         } else {
            filter = new QFilter("costaccount.id", "=", range.getCostAccountId());
         }

         filter.and(new QFilter("calrange.id", "=", range.getCalRangeId()));
         if (!range.isAllMaterial()) {
            Set<Object> matIds = new HashSet(128);

            Iterator materialSetIterator;
            Set materialIds;
            for(materialSetIterator = range.getMaterialSetList().iterator(); materialSetIterator.hasNext(); matIds.addAll(materialIds)) {
               materialIds = (Set)materialSetIterator.next();
            }

            filter.and("material", "in", matIds);
         }

         inputList.add(new OrmInput(ALGOKEY, "cal_sortresult", sb.toString(), filter != null ? filter.toArray() : null));
         filter = null;
      }

      return (Input[])inputList.toArray(new Input[inputList.size()]);
   }

   /**
    * Has two paths with the same output columns. In business-group mode it wraps the helper's
    * group dataset after renaming columns. Otherwise it loads group record ids once and emits one
    * cal_account_grouprecord input per batch of ids. Returns null when the holder has no merged
    * ranges.
    */
   public Input[] createBillGroupInput() {
      if (isBizGroup) {
         // 初始化分组单
         DataSet groupDataSet = getBizGroupDS();
         // 转换单数据
         groupDataSet = groupDataSet.select("groupid,costfields,costcolumn,iscompleted,type as grouptype,costrecordentryid as groupentryid,weight as groupweight,occupiedqty as groupoccupiedqty,groupno as groupgroupno");

         return new Input[]{new DataSetInput(groupDataSet)};
      }
      List<Input> inputList = new ArrayList<>();
      // Ids are loaded only on the first call. Later calls, including createBillGroupDataSet,
      // reuse the cached set.
      if (this.groupRecordIdSet == null) {
         this.groupRecordIdSet = new HashSet(16);
         DataSet groupIdDataSet = this.getGroupRecordDataSet();
         if (groupIdDataSet == null) {
            return null;
         } else {
            while (groupIdDataSet.hasNext()) {
               this.groupRecordIdSet.add(groupIdDataSet.next().getLong("id"));
            }
            groupIdDataSet.close();

         }
      }

      Set<Long> tempIdSet = new HashSet<>();
      // id is converted with TO_CHAR and declared StringType in this meta, so groupid arrives as
      // text in every batch input.
      RowMeta rowMeta = ORM.create().createRowMeta("cal_account_grouprecord",
          "TO_CHAR(id) as groupid,costfields,costcolumn,iscompleted,entryentity.type as grouptype,entryentity.costrecordentryid as groupentryid,entryentity.weight as groupweight,entryentity.occupiedqty as groupoccupiedqty,entryentity.groupno as groupgroupno ");
      rowMeta.getField("groupid").setDataType(DataType.StringType);
      for (Long groupid : this.groupRecordIdSet) {
         // The batch is flushed before adding the next id. With 5001 ids, the 5001st id triggers
         // the flush of the first 5000 and starts a new batch.
         if (tempIdSet.size() >= SPLIT_SIZE) {
            inputList.add(new OrmInput(ALGOKEY, "cal_account_grouprecord",
                "TO_CHAR(id) as groupid,costfields,costcolumn,iscompleted,entryentity.type as grouptype,entryentity.costrecordentryid as groupentryid,entryentity.weight as groupweight,entryentity.occupiedqty as groupoccupiedqty,entryentity.groupno as groupgroupno",
                new QFilter("id", "in", tempIdSet).toArray(), rowMeta));

            tempIdSet = new HashSet<>();
         }
         tempIdSet.add(groupid);
      }
      // The last batch is always added, so an empty id set still yields one input with an empty
      // in-list.
      inputList
          .add(new OrmInput(ALGOKEY, "cal_account_grouprecord",
              "TO_CHAR(id) as groupid,costfields,costcolumn,iscompleted,entryentity.type as grouptype,entryentity.costrecordentryid as groupentryid,entryentity.weight as groupweight,entryentity.occupiedqty as groupoccupiedqty,entryentity.groupno as groupgroupno",
              new QFilter("id", "in", tempIdSet).toArray(), rowMeta));

      return inputList.toArray(new Input[inputList.size()]);
   }

   /**
    * The helper is created on first use with a fixed select list and kept for later calls; each
    * call asks it for the group bill dataset again. When REPLACE_GROUP_SRC is on and isMatrix is
    * true, the dataset is passed through BizGroupReplaceSrcBillHelper.replace before it is
    * returned.
    */
   protected DataSet getBizGroupDS() {
      //初始化分组单
      if (this.bizGroupRecordHelper == null) {
         String selectFields = "groupid,costfields,costcolumn,iscompleted,type,costrecordentryid,weight,occupiedqty,groupno,periodenddate,costaccount,bookdate,period,bizbillid,isbeforeperiod";
         bizGroupRecordHelper = new BizGroupRecordHelper(this.holder, selectFields);
      }

      DataSet groupBillRecordDS = bizGroupRecordHelper.getGroupBillRecordDS();
      Boolean replaceGroupSrc = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.REPLACE_GROUP_SRC);
      if (replaceGroupSrc && this.isMatrix) {
         groupBillRecordDS = new BizGroupReplaceSrcBillHelper().replace(groupBillRecordDS);
      }
      return groupBillRecordDS;
   }

   /**
    * Overload with a narrow column set: group id, group setting cost fields and column, completion
    * flag, and the entry type and cost-record entry id.
    */
   public DataSet createBillGroupDataSet() {
      String selectFields = "id as groupid,groupsetting.costfields as costfields,groupsetting.costcolumn as costcolumn,iscompleted,entryentity.type as grouptype,entryentity.costrecordentryid as groupentryid";
      return createBillGroupDataSet(selectFields);
   }

   /**
    * Uses the same id loading and 5000-id batching as createBillGroupInput. Each batch is queried
    * at once, and the DataSets are chained with union, so the caller receives and owns one
    * combined DataSet. Returns null when the holder has no merged ranges.
    */
   public DataSet createBillGroupDataSet(String selectFields) {
      DataSet finalDataSet = null;

      if (this.groupRecordIdSet == null) {
         this.groupRecordIdSet = new HashSet(16);
         DataSet groupIdDataSet = this.getGroupRecordDataSet();
         if (groupIdDataSet == null) {
            return null;
         } else {

            while (groupIdDataSet.hasNext()) {
               this.groupRecordIdSet.add(groupIdDataSet.next().getLong("id"));
            }
            groupIdDataSet.close();

         }
      }
      Set<Long> tempIdSet = new HashSet<>(16);
      for (Long groupid : this.groupRecordIdSet) {
         if (tempIdSet.size() >= SPLIT_SIZE) {
            DataSet dataSet = QueryServiceHelper.queryDataSet(ALGOKEY, "cal_account_grouprecord",
                selectFields, new QFilter("id", "in", tempIdSet).toArray(), null);
            if (finalDataSet == null) {
               finalDataSet = dataSet;
            } else {
               finalDataSet = finalDataSet.union(dataSet);
            }
            tempIdSet = new HashSet<>();
         }
         tempIdSet.add(groupid);
      }
      // The trailing query runs even for an empty remainder, so an empty id set still yields a
      // DataSet rather than null.
      DataSet dataSet = QueryServiceHelper.queryDataSet(ALGOKEY, "cal_account_grouprecord",
          selectFields, new QFilter("id", "in", tempIdSet).toArray(), null);

      if (finalDataSet == null) {
         finalDataSet = dataSet;
      } else {
         finalDataSet = finalDataSet.union(dataSet);
      }
      return finalDataSet;
   }

   /**
    * Builds one id query per merged range and unions them. The first DataSet becomes the base and
    * the rest are collected, so a single union call joins them. Returns null only when the holder
    * has no merged ranges.
    */
   private DataSet getGroupRecordDataSet() {
      DataSet groupIdDataSet = null;
      List<DataSet> groupIdDataSets = new ArrayList(16);
      Iterator rangeIterator = this.holder.getMergeRangeListNoRangeId().iterator();

      while(rangeIterator.hasNext()) {
         CalOutRange range = (CalOutRange)rangeIterator.next();
         QFilter filter = new QFilter("entryentity.costaccount", "=", range.getCostAccountId());
         // isNeedCalculatedLater widens the period condition to >=, so group records of later
         // periods are also included.
         if (this.holder.isNeedCalculatedLater()) {
            filter.and("entryentity.period", ">=", range.getPeriodId());
         } else {
            filter.and("entryentity.period", "=", range.getPeriodId());
         }
         //只按本期成本记录来分组
         if(getOnlyCurPeriodTgtBill()) {
            filter.and("entryentity.type", "=", "1");
         }
         DataSet col;
         if (range.isAllMaterial()) {
            col = QueryServiceHelper.queryDataSet(ALGOKEY, "cal_account_grouprecord", "id", filter.toArray(), null);
            if (groupIdDataSet == null) {
               groupIdDataSet = col;
            } else {
               groupIdDataSets.add(col);
            }
         } else {
            // For a range limited to materials, all its material sets are merged into one in-list
            // on the entry material.
            Set<Object> matIds = new HashSet(128);

            Iterator materialSetIterator;
            Set materialIds;
            for(materialSetIterator = range.getMaterialSetList().iterator(); materialSetIterator.hasNext(); matIds.addAll(materialIds)) {
               materialIds = (Set)materialSetIterator.next();
            }

            filter = filter.copy();
            filter = filter.and("entryentity.material.id", "in", matIds);
            col = QueryServiceHelper.queryDataSet(ALGOKEY, "cal_account_grouprecord", "id", filter.toArray(), null);
            if (groupIdDataSet == null) {
               groupIdDataSet = col;
            } else {
               groupIdDataSets.add(col);
            }
         }
      }

      if (groupIdDataSet != null && !groupIdDataSets.isEmpty()) {
         groupIdDataSet = groupIdDataSet.union(groupIdDataSets.toArray(new DataSet[0]));
      }

      return groupIdDataSet;
   }

   /**
    * Returns one bd_materialgroupdetail input that maps each material to its group long number
    * under the MATERIALGROUPSTANDARD classification standard. If any merged range covers all
    * materials, no material filter is used. Otherwise the material ids of every range are merged
    * into a single in-list.
    */
   public Input[] createMaterialGroupNoInput() {
      ArrayList<Input> inputList = new ArrayList();
      QFilter matCatgorFilter = new QFilter("standard.number", "=", MATERIALGROUPSTANDARD);
      boolean isAllMatrial = false;
      Set<Object> matIds = new HashSet(128);
      Iterator rangeIterator = this.holder.getMergeRangeListNoRangeId().iterator();

      while(rangeIterator.hasNext()) {
         CalOutRange range = (CalOutRange)rangeIterator.next();
         // Once true the flag stays true, and the break skips the remaining ranges, because the
         // unfiltered query already covers them.
         isAllMatrial = isAllMatrial || range.isAllMaterial();
         if (isAllMatrial) {
            break;
         }

         Iterator materialSetIterator = range.getMaterialSetList().iterator();

         while(materialSetIterator.hasNext()) {
            Set materialIds = (Set)materialSetIterator.next();
            matIds.addAll(materialIds);
         }
      }

      QFilter filter = new QFilter("material.id", "in", matIds);
      if (isAllMatrial) {
         inputList.add(new OrmInput(ALGOKEY, "bd_materialgroupdetail", "material,group.longnumber as materialGroupNo", new QFilter[]{matCatgorFilter}));
      } else {
         inputList.add(new OrmInput(ALGOKEY, "bd_materialgroupdetail", "material,group.longnumber as materialGroupNo", new QFilter[]{matCatgorFilter, filter}));
      }
      if(inputList.isEmpty()) {
         Algo algo = Algo.create(ALGOKEY);
          RowMeta matGroupMeta = ORM.create().createRowMeta("bd_materialgroupdetail",
              "material,group.longnumber as materialGroupNo");
         DataSet emptySet = algo.createDataSet(new ArrayList(), matGroupMeta);
         inputList.add(new DataSetInput(emptySet, matGroupMeta));
      }
      return (Input[])inputList.toArray(new Input[inputList.size()]);
   }

   /**
    * Reads opening balances as rows shaped like cost records, with rowtype 0, for each merged
    * range. A balance row qualifies when its period is before the range period and its endperiod
    * is at or after it. For period 5, a row with period 3 and endperiod 7 counts, while rows with
    * period 5 or endperiod 4 do not. Rows whose quantity and cost are both zero are dropped.
    */
   public Input[] createBalanceBizDataInput() {
      ArrayList<Input> inputList = new ArrayList();
      Iterator rangeIterator = this.holder.getMergeRangeListNoRangeId().iterator();

      while(rangeIterator.hasNext()) {
         CalOutRange range = (CalOutRange)rangeIterator.next();
         Integer period = range.getPeriod();
         Long costAccountId = range.getCostAccountId();
         QFilter filter = new QFilter("period", "<", period);
         filter.and("endperiod", ">=", period);
         filter.and("costaccount.id", "=", costAccountId);
         filter.and("invtype", "in", this.calInvTypeIds);
         String qtyFiledName = "periodendqty";
         String costFiledName = "entryentity.sub_periodendactualcost";
         // The new balance model reads baseqty_bal and actualcost_bal, and the old one reads
         // periodendqty and the entry-level period-end actual cost. getBalanceBizField switches
         // its select list on the same flag.
         if(CalBalanceModelHelper.isNewBalance()) {
            qtyFiledName = "baseqty_bal";
            costFiledName = "actualcost_bal";
         }

         // The two nonzero tests are ORed into one group before being ANDed, so a row with zero
         // quantity but nonzero cost is still kept.
         QFilter qtyFilter = new QFilter(qtyFiledName,"!=", BigDecimal.ZERO);
         qtyFilter.or(costFiledName, "!=", BigDecimal.ZERO);
         filter = filter.and(qtyFilter);

         // A fresh meta is built per range, because the select string embeds the range's period id
         // as a literal periodid column.
         RowMeta bizDataMeta = ORM.create().createRowMeta(CalBalanceModelHelper.getBalanceEntityName(true), this.getBalanceBizField(range.getPeriodId(), period));
         bizDataMeta.getField("billno").setDataType(DataType.StringType);
         bizDataMeta.getField("invzerocost").setDataType(DataType.BooleanType);
         bizDataMeta.getField("rowtype").setDataType(DataType.StringType);
         bizDataMeta.getField("createtype").setDataType(DataType.StringType);
         bizDataMeta.getField("costaccounttype").setDataType(DataType.LongType);
         bizDataMeta.getField("priceprecision").setDataType(DataType.IntegerType);
         bizDataMeta.getField("ordercol").setDataType(DataType.StringType);
         bizDataMeta.getField("calrangeid").setDataType(DataType.LongType);
         bizDataMeta.getField("costrecordentryid").setDataType(DataType.LongType);
         bizDataMeta.getField("bizbillid").setDataType(DataType.LongType);
         bizDataMeta.getField("biztypeid").setDataType(DataType.LongType);
         bizDataMeta.getField("bizbillentryid").setDataType(DataType.LongType);
         bizDataMeta.getField("calentryid").setDataType(DataType.LongType);
         bizDataMeta.getField("queuetype").setDataType(DataType.StringType);
         bizDataMeta.getField("iscalculated").setDataType(DataType.BooleanType);
         bizDataMeta.getField("isvoucher").setDataType(DataType.BooleanType);
         bizDataMeta.getField("isfivoucher").setDataType(DataType.BooleanType);
         bizDataMeta.getField("isrework").setDataType(DataType.BooleanType);
         bizDataMeta.getField("ispresent").setDataType(DataType.BooleanType);
         bizDataMeta.getField("billstatus").setDataType(DataType.StringType);
         bizDataMeta.getField("periodid").setDataType(DataType.LongType);
         bizDataMeta.getField("materialcost").setDataType(DataType.BigDecimalType);
         bizDataMeta.getField("fee").setDataType(DataType.BigDecimalType);
         bizDataMeta.getField("processcost").setDataType(DataType.BigDecimalType);
         bizDataMeta.getField("manufacturecost").setDataType(DataType.BigDecimalType);
         bizDataMeta.getField("resource").setDataType(DataType.BigDecimalType);
         bizDataMeta.getField("calbilltype").setDataType(DataType.StringType);
         bizDataMeta.getField("billnumber").setDataType(DataType.StringType);
         bizDataMeta.getField("billtypenum").setDataType(DataType.StringType);
         bizDataMeta.getField("billtypename").setDataType(DataType.StringType);
         bizDataMeta.getField("signnum").setDataType(DataType.IntegerType);
         bizDataMeta.getField("baseqty").setDataType(DataType.BigDecimalType);
         bizDataMeta.getField("actualcost").setDataType(DataType.BigDecimalType);
         bizDataMeta.getField("entryseq").setDataType(DataType.IntegerType);
         bizDataMeta.getField("entrystatus").setDataType(DataType.StringType);
         bizDataMeta.getField("cost").setDataType(DataType.BigDecimalType);
         bizDataMeta.getField("designatedcost").setDataType(DataType.BooleanType);
         bizDataMeta.getField("costpricesource").setDataType(DataType.StringType);
         bizDataMeta.getField("invbillnum").setDataType(DataType.StringType);
         bizDataMeta.getField("bizentityobject").setDataType(DataType.StringType);
         bizDataMeta.getField("incostadjustentryid").setDataType(DataType.LongType);
         bizDataMeta.getField("issubbillinvoiceverify").setDataType(DataType.BooleanType);
         bizDataMeta.getField("accounttype").setDataType(DataType.StringType);
         bizDataMeta.getField("invzerocost").setDataType(DataType.BooleanType);
         bizDataMeta.getField("costpricesourcetype").setDataType(DataType.StringType);
         bizDataMeta.getField("enablejoincalute").setDataType(DataType.BooleanType);
         if (range.isAllMaterial()) {
            inputList.add(new OrmInput(ALGOKEY, CalBalanceModelHelper.getBalanceEntityName(true), this.getBalanceBizField(range.getPeriodId(), period), filter.toArray(), bizDataMeta));
         } else {
            // Unlike most methods here, each material set gets its own input rather than one
            // merged in-list, so a range with three sets yields three inputs. copy() keeps each
            // set's material condition off the shared base filter.
            Iterator materialSetIterator = range.getMaterialSetList().iterator();

            while(materialSetIterator.hasNext()) {
               Set<Object> materialIds = (Set)materialSetIterator.next();
               Set<Object> matIds = new HashSet(128);
               matIds.addAll(materialIds);
               QFilter mfilter = filter.copy();
               mfilter.and("material.id", "in", matIds);
               inputList.add(new OrmInput(ALGOKEY, CalBalanceModelHelper.getBalanceEntityName(true), this.getBalanceBizField(range.getPeriodId(), period), mfilter.toArray(), bizDataMeta));
            }
         }
      }

      return (Input[])inputList.toArray(new Input[inputList.size()]);
   }

   /**
    * Queries FIFO end balances with nonzero endqty or endcost once per cost account; these rows
    * have rowtype 3. accountSet skips later ranges of an account already queried, so the first
    * range seen for an account decides whether a material filter applies. Each query runs at once
    * and is wrapped with bizDataMeta.
    */
   public Input[] createFIFOBalDataInput() {
      ArrayList<Input> inputList = new ArrayList();
      QFilter q1 = new QFilter("endqty","<>",0);
      q1.or("endcost", "<>", 0);
      Set<Long> accountSet = new HashSet(16);
      Iterator rangeIterator = this.holder.getMergeRangeListNoRangeId().iterator();

      while(rangeIterator.hasNext()) {
         CalOutRange range = (CalOutRange)rangeIterator.next();
         Integer period = range.getPeriod();
         Long costAccountId = range.getCostAccountId();
         if (!accountSet.contains(costAccountId)) {
            accountSet.add(costAccountId);
            QFilter filter = new QFilter("costaccount.id", "=", costAccountId);
            filter.and(q1);
            DataSet data;
            if (range.isAllMaterial()) {
               data = QueryServiceHelper.queryDataSet(ALGOKEY, "cal_balance_fifo",
                   this.getFIFOBalField(range.getPeriodId(), period), filter.toArray(), (String)null);
               inputList.add(new DataSetInput(data, this.bizDataMeta));
            } else {
               Set<Object> matIds = new HashSet(128);
               Iterator materialSetIterator = range.getMaterialSetList().iterator();

               while(materialSetIterator.hasNext()) {
                  Set materialIds = (Set)materialSetIterator.next();
                  matIds.addAll(materialIds);
               }

               QFilter mfilter = filter.copy();
               mfilter.and("material.id", "in", matIds);
               data = QueryServiceHelper.queryDataSet(ALGOKEY, "cal_balance_fifo",
                   this.getFIFOBalField(range.getPeriodId(), period), mfilter.toArray(), (String)null);
               inputList.add(new DataSetInput(data, this.bizDataMeta));
            }
         }
      }

      return (Input[])inputList.toArray(new Input[inputList.size()]);
   }

   /**
    * Works like createFIFOBalDataInput but reads per-period FIFO records for the range's period
    * with nonzero beginqty or begincost. These rows have rowtype 4, and baseqty and cost come from
    * the begin columns.
    */
   public Input[] createFIFOPeriodBalDataInput() {
      ArrayList<Input> inputList = new ArrayList();
      QFilter q1 = new QFilter("beginqty","<>",0);
      q1.or("begincost", "<>", 0);
      Set<Long> accountSet = new HashSet(16);
      Iterator rangeIterator = this.holder.getMergeRangeListNoRangeId().iterator();

      while(rangeIterator.hasNext()) {
         CalOutRange range = (CalOutRange)rangeIterator.next();
         Long periodId = range.getPeriodId();
         Long costAccountId = range.getCostAccountId();
         if (!accountSet.contains(costAccountId)) {
            accountSet.add(costAccountId);
            QFilter filter = new QFilter("costaccount.id", "=", costAccountId);
            filter.and("period.id", "=", periodId);
            filter.and(q1);
            DataSet data;
            if (range.isAllMaterial()) {
               data = QueryServiceHelper.queryDataSet(ALGOKEY, "cal_balance_fifo_period",
                   this.getFIFOPeriodBalField(), filter.toArray(), (String)null);
               inputList.add(new DataSetInput(data, this.bizDataMeta));
            } else {
               Set<Object> matIds = new HashSet(128);
               Iterator materialSetIterator = range.getMaterialSetList().iterator();

               while(materialSetIterator.hasNext()) {
                  Set materialIds = (Set)materialSetIterator.next();
                  matIds.addAll(materialIds);
               }

               QFilter mfilter = filter.copy();
               mfilter.and("material.id", "in", matIds);
               data = QueryServiceHelper.queryDataSet(ALGOKEY, "cal_balance_fifo_period",
                   this.getFIFOPeriodBalField(), mfilter.toArray(), (String)null);
               inputList.add(new DataSetInput(data, this.bizDataMeta));
            }
         }
      }

      return (Input[])inputList.toArray(new Input[inputList.size()]);
   }

   /**
    * For each range, selects update-cost adjustment entries (difftype B, isupdatecost true,
    * createtype not G, H or K) in the range's cost account and calc range; isNeedCalculatedLater
    * widens the period to >=. Each filter is used twice: once as an immediate query that records
    * ids in costAdjustRecordIdSet, and once as an OrmInput for the algorithm.
    */
   public Input[] createCostAdjustBizDataInput() {
      ArrayList<Input> inputList = new ArrayList<>();
      Iterator rangeIterator = this.holder.getCalOutRangeList().iterator();

      while(rangeIterator.hasNext()) {
         CalOutRange range = (CalOutRange)rangeIterator.next();
         Long periodId = range.getPeriodId();
         Long costAccountId = range.getCostAccountId();
         QFilter filter = null;
         if (this.holder.isNeedCalculatedLater()) {
            filter = new QFilter("period.id", ">=", periodId);
         } else {
            filter = new QFilter("period.id", "=", periodId);
         }

         filter.and("costaccount.id", "=", costAccountId);
         filter.and("entryentity.calrange", "=", range.getCalRangeId());
         filter.and("createtype", "not in", ADJUSTBILL_CREATETYPE);
         filter.and("difftype", "=", "B");
         filter.and("isupdatecost", "=", Boolean.TRUE);
         DataSet data;
         if (range.isAllMaterial()) {
            data = QueryServiceHelper.queryDataSet(ALGOKEY, "cal_costadjust_subentity", this.getCostAdjustBizField(), filter.toArray(), (String)null);
            Iterator rowIterator = data.iterator();

            while(rowIterator.hasNext()) {
               Row row = (Row)rowIterator.next();
               long costRecordEntryId = row.getLong("costrecordentryid");
               // costrecordentryid is aliased from the entry's invbillentryid. Zero values are
               // skipped, so they never reach the entry.id in-list of
               // createCostRecordChildDataInput.
               if (costRecordEntryId != 0L) {
                  this.costAdjustRecordIdSet.add(costRecordEntryId);
               }
            }

            data.close();
            inputList.add(new OrmInput(ALGOKEY, "cal_costadjust_subentity", this.getCostAdjustBizField(), filter.toArray(), this.bizDataMeta));
         } else {
            Set<Object> matIds = new HashSet(128);

            Iterator materialSetIterator;
            Set materialIds;
            for(materialSetIterator = range.getMaterialSetList().iterator(); materialSetIterator.hasNext(); matIds.addAll(materialIds)) {
               materialIds = (Set)materialSetIterator.next();
            }

            // The material condition goes on a copy, so both the id-collecting query and the
            // OrmInput use the same material-limited filter.
            QFilter mFilter = filter.copy();
            mFilter.and("entryentity.material.id", "in", matIds);
            data = QueryServiceHelper.queryDataSet(ALGOKEY, "cal_costadjust_subentity", this.getCostAdjustBizField(), mFilter.toArray(), (String)null);
            Iterator rowIterator = data.iterator();

            while(rowIterator.hasNext()) {
               Row row = (Row)rowIterator.next();
               long costRecordEntryId = row.getLong("costrecordentryid");
               if (costRecordEntryId != 0L) {
                  this.costAdjustRecordIdSet.add(costRecordEntryId);
               }
            }

            data.close();
            inputList.add(new OrmInput(ALGOKEY, "cal_costadjust_subentity",
                this.getCostAdjustBizField(), mFilter.toArray(), this.bizDataMeta));
         }
      }

      return (Input[])inputList.toArray(new Input[inputList.size()]);
   }

   /**
    * Collects standard-cost difference bill ids of createtype WW-A5 in the range's exact period,
    * grouped by billstatus, so the map has at most the keys A, B and C. For example, bills 11 (A),
    * 12 (A) and 13 (C) give {A=[11,12], C=[13]}. Ids of 0 are skipped, and a key is created only
    * when a nonzero id arrives.
    */
   public Map<String, Set<Long>> getStdCostAdjust() {
      Map<String, Set<Long>> statusBill = new HashMap<>();
      Iterator rangeIterator = this.holder.getCalOutRangeList().iterator();

      while(rangeIterator.hasNext()) {
         CalOutRange range = (CalOutRange)rangeIterator.next();
         Long periodId = range.getPeriodId();
         Long costAccountId = range.getCostAccountId();
         QFilter filter = new QFilter("period.id", "=", periodId);
         filter.and("costaccount.id", "=", costAccountId);
         filter.and("entryentity.calrange", "=", range.getCalRangeId());
         filter.and("createtype", "=", "WW-A5");
         filter.and("billstatus", "in", new String[]{"A", "B", "C"});
         DataSet data = QueryServiceHelper.queryDataSet(ALGOKEY, "cal_stdcostdiffbill", "id,billstatus", filter.toArray(), (String)null);
         Iterator rowIterator = data.iterator();

         while(rowIterator.hasNext()) {
            Row row = (Row)rowIterator.next();
            long id = row.getLong("id");
            String billStatus = row.getString("billstatus");
            if (id != 0L) {
               statusBill.putIfAbsent(billStatus, new HashSet());
               Set<Long> stdIds = statusBill.get(billStatus);
               stdIds.add(id);
            }
         }
         data.close();
      }

      return statusBill;
   }

   /**
    * The DataSet counterpart of createCostAdjustBizDataInput applies the same adjustment
    * conditions but adds no calc-range condition. Its queries run at once and are unioned, and it
    * does not touch costAdjustRecordIdSet. Returns null when there are no ranges.
    */
   public DataSet createCostAdjustBizDataSet() {
      DataSet finalDataSet = null;
      List<DataSet> finalDataSets = new ArrayList(16);
      Iterator rangeIterator = this.holder.getCalOutRangeList().iterator();

      while(rangeIterator.hasNext()) {
         CalOutRange range = (CalOutRange)rangeIterator.next();
         Long periodId = range.getPeriodId();
         Long costAccountId = range.getCostAccountId();
         QFilter filter = null;
         if (this.holder.isNeedCalculatedLater()) {
            filter = new QFilter("period.id", ">=", periodId);
         } else {
            filter = new QFilter("period.id", "=", periodId);
         }

         filter.and("costaccount.id", "=", costAccountId);
         filter.and("createtype", "not in", ADJUSTBILL_CREATETYPE);
         filter.and("difftype", "=", "B");
         filter.and("isupdatecost", "=", Boolean.TRUE);
         DataSet data;
         if (range.isAllMaterial()) {
            data = QueryServiceHelper.queryDataSet(ALGOKEY, "cal_costadjust_subentity", this.getCostAdjustBizField(), filter.toArray(), (String)null);
            if (finalDataSet == null) {
               finalDataSet = data;
            } else {
               finalDataSets.add(data);
            }
         } else {
            Set<Object> matIds = new HashSet(128);

            Iterator materialSetIterator;
            Set materialIds;
            for(materialSetIterator = range.getMaterialSetList().iterator(); materialSetIterator.hasNext(); matIds.addAll(materialIds)) {
               materialIds = (Set)materialSetIterator.next();
            }

            QFilter mFilter = filter.copy();
            mFilter.and("entryentity.material.id", "in", matIds);
            data = QueryServiceHelper.queryDataSet(ALGOKEY, "cal_costadjust_subentity", this.getCostAdjustBizField(), mFilter.toArray(), (String)null);
            if (finalDataSet == null) {
               finalDataSet = data;
            } else {
               finalDataSets.add(data);
            }
         }
      }

      if (finalDataSet != null && !finalDataSets.isEmpty()) {
         finalDataSet = finalDataSet.union(finalDataSets.toArray(new DataSet[0]));
      }

      return finalDataSet;
   }

   /**
    * Builds cost-record inputs (rowtype 1) per range from audited bills (billstatus C) that are
    * neither initial nor split-created, in the range's account and calc range, with forward-amount
    * schemes and types. With isNeedCalculatedLater, only the start date and a >= period bound
    * apply. A non-empty billNoFilterStr switches to a narrow select limited to weighted-average
    * and SPPRICE account types.
    */
   public Input[] createCostRecordBizDataInput(String billNoFilterStr) {
      ArrayList<Input> inputList = new ArrayList();
      Algo algo = Algo.create(ALGOKEY);
      Set<String> accounttypeSet = new HashSet(16);
      accounttypeSet.add(AccountTypeEnum.WEIGHTAVG.getValue());
      accounttypeSet.add(AccountTypeEnum.SPPRICE.getValue());
      Iterator rangeIterator = this.holder.getCalOutRangeList().iterator();

      while(rangeIterator.hasNext()) {
         CalOutRange range = (CalOutRange)rangeIterator.next();
         QFilter filter = null;
         if (holder.isNeedCalculatedLater()) {
            filter = new QFilter("period.id", ">=", range.getPeriodId());
            filter.and("bookdate", ">=", range.getStartDate());
         } else {
            // Without later calculation, the book date must lie between the range's start and end
            // dates, in addition to matching the exact period.
            filter = new QFilter("period.id", "=", range.getPeriodId());
            filter.and("bookdate", ">=", range.getStartDate());
            filter.and("bookdate", "<=", range.getEndDate());
         }
         filter.and("costaccount.id", "=", range.getCostAccountId());
         filter.and("entry.calrange", "=", range.getCalRangeId());
         filter.and("isinitbill", "=", Boolean.FALSE);
         filter.and("issplitcreate", "=", Boolean.FALSE);
         filter.and("invscheme", "in", calInvSchemeIds);
         filter.and("entry.invtype", "in", calInvTypeIds);

         if(notUpdateBalBizTypeIds != null && !notUpdateBalBizTypeIds.isEmpty()) {
            filter.and("biztype", "not in", notUpdateBalBizTypeIds);
         }
         QFilter billStatusf = new QFilter("billstatus", "=", "C");
         filter.and(billStatusf);
         if (StringUtils.isNotEmpty(billNoFilterStr)) {
            // billNoFilterStr is parsed by QFilter.of with no parameters, so it must be a complete
            // condition expression.
            QFilter billNoFilter = QFilter.of(billNoFilterStr, new Object[0]);
            accounttypeSet.add(AccountTypeEnum.WEIGHTAVG.getValue());
            accounttypeSet.add(AccountTypeEnum.SPPRICE.getValue());
            billNoFilter.and("entry.accounttype", "in", accounttypeSet);
            filter.and(billNoFilter);
         }
         if (range.isAllMaterial()) {
            if (StringUtils.isNotEmpty(billNoFilterStr)) {
               RowMeta unCalubizDataMeta = ORM.create().createRowMeta("cal_costrecord_subentity", this.getUnCaluCostRecordBizField());
               unCalubizDataMeta.getField("uncaluteentryname").setDataType(DataType.StringType);
               inputList.add(new OrmInput(ALGOKEY, "cal_costrecord_subentity", this.getUnCaluCostRecordBizField(), filter.toArray(), unCalubizDataMeta));
            } else {
               inputList.add(new OrmInput(ALGOKEY, "cal_costrecord_subentity", this.getCostRecordBizField(), filter.toArray(), this.bizDataMeta));
            }
         } else {
            // Each material set gets its own input on a copied filter, as in
            // createBalanceBizDataInput.
            Iterator materialSetIterator = range.getMaterialSetList().iterator();

            while(materialSetIterator.hasNext()) {
               Set<Object> materialIds = (Set)materialSetIterator.next();
               Set<Object> matIds = new HashSet(128);
               matIds.addAll(materialIds);
               QFilter mFilter = filter.copy();
               mFilter.and("entry.material.id", "in", matIds);
               if (StringUtils.isNotEmpty(billNoFilterStr)) {
                  RowMeta unCalubizDataMeta = ORM.create().createRowMeta("cal_costrecord_subentity", this.getUnCaluCostRecordBizField());
                  unCalubizDataMeta.getField("uncaluteentryname").setDataType(DataType.StringType);
                  inputList.add(new OrmInput(ALGOKEY, "cal_costrecord_subentity", this.getUnCaluCostRecordBizField(), mFilter.toArray(), unCalubizDataMeta));
               } else {
                  inputList.add(new OrmInput(ALGOKEY, "cal_costrecord_subentity", this.getCostRecordBizField(), mFilter.toArray(), this.bizDataMeta));
               }
            }
         }
      }

      // An empty DataSet with bizDataMeta is always appended, so the returned array is never
      // empty, even with no ranges.
      DataSet emptySet = algo.createDataSet(new ArrayList(), this.bizDataMeta);
      inputList.add(new DataSetInput(emptySet, this.bizDataMeta));
      return (Input[])inputList.toArray(new Input[inputList.size()]);
   }

   /**
    * DataSet form of the cost-record query. It uses the same period, book date, scheme, type and
    * business-type conditions as createCostRecordBizDataInput, adds no billstatus or bill number
    * condition, merges each range's material sets into one in-list and unions the results. Returns
    * null when there are no ranges.
    */
   public DataSet createCostRecordBizDataSet() {
      DataSet finalDataSet = null;
      List<DataSet> finalDataSets = new ArrayList(16);
      Iterator rangeIterator = this.holder.getCalOutRangeList().iterator();

      while(rangeIterator.hasNext()) {
         CalOutRange range = (CalOutRange)rangeIterator.next();
         QFilter filter = null;
         if (this.holder.isNeedCalculatedLater()) {
            filter = new QFilter("period.id", ">=", range.getPeriodId());
            filter.and("bookdate", ">=", range.getStartDate());
         } else {
            filter = new QFilter("period.id", "=", range.getPeriodId());
            filter.and("bookdate", ">=", range.getStartDate());
            filter.and("bookdate", "<=", range.getEndDate());
         }

         filter.and("costaccount.id", "=", range.getCostAccountId());
         filter.and("entry.calrange", "=", range.getCalRangeId());
         filter.and("isinitbill", "=", Boolean.FALSE);
         filter.and("issplitcreate", "=", Boolean.FALSE);
         filter.and("invscheme", "in", this.calInvSchemeIds);
         filter.and("entry.invtype", "in", this.calInvTypeIds);
         if (this.notUpdateBalBizTypeIds != null && !((Set)this.notUpdateBalBizTypeIds).isEmpty()) {
            filter.and("biztype", "not in", this.notUpdateBalBizTypeIds);
         }

         DataSet dataSet;
         if (range.isAllMaterial()) {
            dataSet = QueryServiceHelper.queryDataSet(ALGOKEY, "cal_costrecord_subentity", this.getCostRecordBizField(), filter.toArray(), (String)null);
            if (finalDataSet == null) {
               finalDataSet = dataSet;
            } else {
               finalDataSets.add(dataSet);
            }
         } else {
            Set<Object> matIds = new HashSet(128);
            Iterator materialSetIterator = range.getMaterialSetList().iterator();

            while(materialSetIterator.hasNext()) {
               Set<Object> materialIds = (Set)materialSetIterator.next();
               matIds.addAll(materialIds);
            }

            QFilter mFilter = filter.copy();
            mFilter.and("entry.material.id", "in", matIds);
            dataSet = QueryServiceHelper.queryDataSet(ALGOKEY, "cal_costrecord_subentity", this.getCostRecordBizField(), mFilter.toArray(), (String)null);
            if (finalDataSet == null) {
               finalDataSet = dataSet;
            } else {
               finalDataSets.add(dataSet);
            }
         }
      }

      if (finalDataSet != null && !finalDataSets.isEmpty()) {
         finalDataSet = finalDataSet.union(finalDataSets.toArray(new DataSet[0]));
      }

      return finalDataSet;
   }

   /**
    * Reads split-created cost records (issplitcreate true) that are audited, not initial and have
    * writeoffstatus A or B. Ranges are merged and filtered by account and book date only, with no
    * period condition. The meta is rebuilt per range and retyped for the constant and numeric
    * columns of getSplitCostRecordField.
    */
   public Input[] createAllSplitData() {
      ArrayList<Input> inputList = new ArrayList();
      Iterator rangeIterator = this.holder.getMergeRangeListNoRangeId().iterator();

      while(rangeIterator.hasNext()) {
         CalOutRange range = (CalOutRange)rangeIterator.next();
         QFilter filter = new QFilter("costaccount.id", "=", range.getCostAccountId());
         if (this.holder.isNeedCalculatedLater()) {
            filter.and("bookdate", ">=", range.getStartDate());
         } else {
            filter.and("bookdate", ">=", range.getStartDate());
            filter.and("bookdate", "<=", range.getEndDate());
         }

         filter.and("isinitbill", "=", Boolean.FALSE);
         filter.and("issplitcreate", "=", Boolean.TRUE);
         filter.and("writeoffstatus", "in", new String[]{"A", "B"});
         QFilter billStatusf = new QFilter("billstatus", "=", "C");
         filter.and(billStatusf);
         RowMeta bizDataMeta = ORM.create().createRowMeta("cal_costrecord_subentity", this.getSplitCostRecordField());
         bizDataMeta.getField("calrangeid").setDataType(DataType.LongType);
         bizDataMeta.getField("ordercol").setDataType(DataType.StringType);
         bizDataMeta.getField("costrecordentryid").setDataType(DataType.LongType);
         bizDataMeta.getField("bizentityobject").setDataType(DataType.StringType);
         bizDataMeta.getField("incostadjustentryid").setDataType(DataType.LongType);
         bizDataMeta.getField("issubbillinvoiceverify").setDataType(DataType.BooleanType);
         bizDataMeta.getField("costpricesourcetype").setDataType(DataType.StringType);
         bizDataMeta.getField("baseqty").setDataType(DataType.BigDecimalType);
         bizDataMeta.getField("actualcost").setDataType(DataType.BigDecimalType);
         bizDataMeta.getField("materialcost").setDataType(DataType.BigDecimalType);
         bizDataMeta.getField("fee").setDataType(DataType.BigDecimalType);
         bizDataMeta.getField("processcost").setDataType(DataType.BigDecimalType);
         bizDataMeta.getField("manufacturecost").setDataType(DataType.BigDecimalType);
         bizDataMeta.getField("resource").setDataType(DataType.BigDecimalType);
         bizDataMeta.getField("cost").setDataType(DataType.BigDecimalType);
         if (range.isAllMaterial()) {
            inputList.add(new OrmInput(ALGOKEY, "cal_costrecord_subentity", this.getSplitCostRecordField(), filter.toArray(), bizDataMeta));
         } else {
            Set<Object> matIds = new HashSet(128);
            Iterator materialSetIterator = range.getMaterialSetList().iterator();

            while(materialSetIterator.hasNext()) {
               Set materialIds = (Set)materialSetIterator.next();
               matIds.addAll(materialIds);
            }

            filter.and("entry.material.id", "in", matIds);
            inputList.add(new OrmInput(ALGOKEY, "cal_costrecord_subentity", this.getSplitCostRecordField(), filter.toArray(), bizDataMeta));
         }
      }

      return (Input[])inputList.toArray(new Input[inputList.size()]);
   }

   /**
    * Finds the cost-record entries referenced by group records and builds cost-record inputs for
    * them in batches of SPLIT_ID_SIZE. Each batch filter keeps those entry ids within the batch's
    * cost accounts, excludes split-created records, and requires booking on or before the latest
    * period end date in the batch. With isNewGroup, booking must also be on or after the earliest
    * book date.
    */
   public Input[] createAllGroupData() {
      Date maxDate = null;
      Date minDate = null;
      Set<Long> costAccountIds = new HashSet<>(16);
      List<Input> costRecordList = new ArrayList(16);
      Set<Long> tempGIds = new HashSet<>(16);
      DataSet entryIdSet = null;
      if (isBizGroup) {
         // These aliases give the helper's flat columns the entryentity.* names the other path
         // yields, so the row loop below reads both sources the same way.
         String selectField = "costrecordentryid as entryentity.costrecordentryid,costaccount as entryentity.costaccount,bookdate as entryentity.bookdate,period as entryentity.period,periodenddate as entryentity.period.enddate";
         entryIdSet = getBizGroupDS();
         entryIdSet = entryIdSet.select(selectField);
      } else {
         List<Input> accountGroupRecordList = new ArrayList<>(16);
         // Outside business-group mode this relies on groupRecordIdSet having been loaded by
         // createBillGroupInput or createBillGroupDataSet.
         for (Long gId : this.groupRecordIdSet) {
            tempGIds.add(gId);
            // Flushes after adding, so each batch holds exactly SPLIT_ID_SIZE ids. The remainder
            // is added after the loop even when empty.
            if (tempGIds.size() >= SPLIT_ID_SIZE) {
               accountGroupRecordList.add(new OrmInput(ALGOKEY, "cal_account_grouprecord",
                   "entryentity.costrecordentryid,entryentity.costaccount,entryentity.bookdate,entryentity.period,entryentity.period.enddate",
                   new QFilter("id", "in", tempGIds).toArray()));
               tempGIds = new HashSet<>(SPLIT_ID_SIZE);
            }
         }
         accountGroupRecordList.add(new OrmInput(ALGOKEY, "cal_account_grouprecord",
             "entryentity.costrecordentryid,entryentity.costaccount,entryentity.bookdate,entryentity.period,entryentity.period.enddate",
             new QFilter("id", "in", tempGIds).toArray()));
         entryIdSet = Algo.create(this.getClass().getName())
             .createDataSet(accountGroupRecordList.toArray(new OrmInput[0]));
      }

      // When the costrec_add_price parameter is set, getAddPriceField returns a leading "path as
      // addpricefield," that is prefixed to the split field list, and the meta is built from the
      // combined string.
      String sels = this.getSplitCostRecordField();
      String addPriceField = getAddPriceField();
      sels = addPriceField + sels;
      RowMeta splitRowMeta = this.getSplitRowMeta(sels);
      tempGIds = new HashSet(16);

      while (entryIdSet.hasNext()) {
         Row row = entryIdSet.next();
         Long costrecordentryid = row.getLong("entryentity.costrecordentryid");
         Date endDate = row.getDate("entryentity.period.enddate");
         Date bookDate = row.getDate("entryentity.bookdate");
         Long costaccountid = row.getLong("entryentity.costaccount");
         costAccountIds.add(costaccountid);
         tempGIds.add(costrecordentryid);
         // maxDate tracks the latest period end date and minDate the earliest book date within the
         // current batch. Null dates are ignored, so a batch with none leaves the bound null.
         if (endDate != null && (maxDate == null || maxDate.compareTo(endDate) < 0)) {
            maxDate = endDate;
         }

         if (bookDate != null && (minDate == null || minDate.after(bookDate))) {
            minDate = bookDate;
         }

         // When a batch fills, its filter is emitted and the ids, accounts and both dates are
         // reset, so each batch's bounds come only from its own rows.
         if (tempGIds.size() >= SPLIT_ID_SIZE) {
            QFilter filter = new QFilter("entry.id", "in", tempGIds);
            filter = filter.and("issplitcreate", "=", Boolean.FALSE);
            filter = filter.and("costaccount", "in", costAccountIds);
            filter = filter.and("bookdate", "<=", maxDate);
            if (isNewGroup) {
               filter = filter.and("bookdate", ">=", minDate);
            }

            costRecordList.add(new OrmInput(ALGOKEY, "cal_costrecord_subentity", sels, filter.toArray(), splitRowMeta));
            tempGIds = new HashSet(SPLIT_ID_SIZE);
            costAccountIds = new HashSet(16);
            maxDate = null;
            minDate = null;
         }
      }
      // The entry dataset is closed here only on the cal_account_grouprecord path.
      if (!isBizGroup) {
         entryIdSet.close();
      }

      // The final batch is always emitted. If the loop saw no rows, the id and account lists are
      // empty and both dates remain null.
      QFilter filter = new QFilter("entry.id", "in", tempGIds);
      filter = filter.and("issplitcreate", "=", Boolean.FALSE);
      filter = filter.and("costaccount", "in", costAccountIds);
      filter = filter.and("bookdate", "<=", maxDate);
      if (this.isNewGroup) {
         filter = filter.and("bookdate", ">=", minDate);
      }

      costRecordList.add(new OrmInput(ALGOKEY, "cal_costrecord_subentity", sels, filter.toArray(), splitRowMeta));
      return (Input[])costRecordList.toArray(new OrmInput[0]);
   }

   /**
    * Meta for the group cost-record inputs. Several of the retyped columns are constants or
    * expressions in the select list, such as the ordercol case and the 0L literals.
    */
   private RowMeta getSplitRowMeta(String sels) {
      RowMeta rowMeta = ORM.create().createRowMeta("cal_costrecord_subentity", sels);
      rowMeta.getField("ordercol").setDataType(DataType.StringType);
      rowMeta.getField("calrangeid").setDataType(DataType.LongType);
      rowMeta.getField("costrecordentryid").setDataType(DataType.LongType);
      rowMeta.getField("bizentityobject").setDataType(DataType.StringType);
      rowMeta.getField("incostadjustentryid").setDataType(DataType.LongType);
      rowMeta.getField("issubbillinvoiceverify").setDataType(DataType.BooleanType);
      rowMeta.getField("costpricesourcetype").setDataType(DataType.StringType);
      return rowMeta;
   }

   /**
    * Returns the ancestorentryid of each audited cost-record entry whose id was collected by
    * createCostAdjustBizDataInput, limited to the holder's cost accounts. Call it after that
    * method. With an empty id set, the filter 1 != 1 matches nothing, which avoids an empty
    * in-list. The query runs at once.
    */
   public Input createCostRecordChildDataInput() {
      QFilter q = new QFilter("1", "!=", 1);
      if (!this.costAdjustRecordIdSet.isEmpty()) {
         q = new QFilter("entry.id", "in", this.costAdjustRecordIdSet);
         q.and("costaccount", "in", this.holder.getCostAccountSet());
      }
      QFilter billStatusf = new QFilter("billstatus", "=", "C");
      q.and(billStatusf);
      DataSet recordDataSet = QueryServiceHelper.queryDataSet(ALGOKEY, "cal_costrecord", "entry.ancestorentryid as ancestorentryid,entry.id as entryid", q.toArray(), (String)null);
      return new DataSetInput(recordDataSet);
   }

   /**
    * Builds one cal_recentcost input per cost account, for a fixed cost sub-element id. All
    * material sets of the first range seen for that account are merged into one in-list. An empty
    * dataset is appended, so the array is never empty.
    */
   public Input[] createRecentCostDataInput() {
      ArrayList<Input> inputList = new ArrayList();
      Algo algo = Algo.create(ALGOKEY);
      String selectFields = "id as recentcostid,costaccount,material,calrange as calrangeid," + this.fieldHelper.getAllCalFields("cal_recentcost");
      RowMeta recentCostDataMeta = ORM.create().createRowMeta("cal_recentcost", selectFields);
      Set<Long> queryedCostAccountIds = new HashSet(16);
      Iterator rangeIterator = this.holder.getMergeRangeListNoRangeId().iterator();

      while(rangeIterator.hasNext()) {
         CalOutRange range = (CalOutRange)rangeIterator.next();
         if (!queryedCostAccountIds.contains(range.getCostAccountId())) {
            queryedCostAccountIds.add(range.getCostAccountId());
            QFilter filter = new QFilter("costaccount.id", "=", range.getCostAccountId());
            filter.and("costsubelement.id", "=", Long.valueOf(773175233367685120L));
            if (range.isAllMaterial()) {
               inputList.add(new OrmInput(ALGOKEY, "cal_recentcost", selectFields, filter.toArray(), recentCostDataMeta));
            } else {
               Set<Object> matIds = new HashSet();

               Iterator materialSetIterator;
               Set materialIds;
               for(materialSetIterator = range.getMaterialSetList().iterator(); materialSetIterator.hasNext(); matIds.addAll(materialIds)) {
                  materialIds = (Set)materialSetIterator.next();
               }

               filter.and("material.id", "in", matIds);
               inputList.add(new OrmInput(ALGOKEY, "cal_recentcost", selectFields, filter.toArray(), recentCostDataMeta));
            }
         }
      }

      DataSet emptySet = algo.createDataSet(new ArrayList(), recentCostDataMeta);
      inputList.add(new DataSetInput(emptySet, this.bizDataMeta));
      return (Input[])inputList.toArray(new Input[inputList.size()]);
   }

   /**
    * Maps a balance row onto the cost-record column shape. Document fields become constants: empty
    * bill numbers, zero ids, rowtype 0, billstatus A, accounttype A and iscalculated 1. bizdate
    * and auditdate take the begin date of periodid, the range's period id is written as a literal
    * periodid, and quantity and cost come from the balance columns. billtypename is a localized
    * label from ResManager.
    */
   private String getBalanceBizField(Long periodId, Integer period) {
      String initBalanceName = ResManager.loadKDString("期初余额", "DataInputFactory_0", "fi-calx-algox", new Object[0]);
      String balanceFileds = "";
      if(CalBalanceModelHelper.isNewBalance()) {
         // The new model selects the dimension fields from CalBalanceModelHelper in place of
         // costaccount, material and the helper's calculation fields.
         String dimFields = CalBalanceModelHelper.getDimFields(false);
         balanceFileds = " id as id,'0' as invzerocost,'' as billno,id as entryid,'0' as isrework," + dimFields + ",costaccount.name as costaccountname,costaccount.calsystem as calsystem,costaccount.calpolicy as calpolicy,costaccount.costtype as costtype,costaccount.booktype as costaccounttype,'' as calbilltype,periodid.begindate as bizdate,periodid.begindate as auditdate,'' as billnumber,'' as billtypenum,'" + initBalanceName + "' as billtypename,0L as bizbillid,0L as biztypeid,0L as bizbillentryid,0L as calentryid,calorg,'0' as rowtype,0 as queuetype,0 as signnum,'1' as iscalculated,'0' as issubbillinvoiceverify," + periodId + " as periodid,baseqty_bal as baseqty,costaccount.calpolicy.currency as localcurrency,costaccount.calpolicy.currency.amtprecision as amtprecision,costaccount.calpolicy.currency.priceprecision as priceprecision,'0' as isvoucher,'0' as isfivoucher,'0' as ispresent,'A' as billstatus,' ' as createtype,actualcost_bal as actualcost,0 as materialcost,0 as fee,0 as processcost,0 as manufacturecost,0 as resource,0 as entryseq,0L as calrangeid,baseunit as baseunit,baseunit.precision as qtyprecision,'0' as ordercol,0L as costrecordentryid,'' as bizentityobject,0L as incostadjustentryid,'A' as accounttype,'0' as designatedcost,null as costpricesource,null as invbillnum,null as costpricesourcetype,'1' as enablejoincalute,'C' as entrystatus,costsubelement as elementid,actualcost_bal as cost";
      }else {
         balanceFileds = " id as id,'0' as invzerocost,'' as billno,id as entryid,'0' as isrework,costaccount,costaccount.name as costaccountname,costaccount.calsystem as calsystem,costaccount.calpolicy as calpolicy,costaccount.costtype as costtype,costaccount.booktype as costaccounttype,'' as calbilltype,periodid.begindate as bizdate,periodid.begindate as auditdate,'' as billnumber,'' as billtypenum,'" + initBalanceName + "' as billtypename,0L as bizbillid,0L as biztypeid,0L as bizbillentryid,0L as calentryid,material," + this.fieldHelper.getAllCalFields("cal_balance") + ",'0' as rowtype,0 as queuetype,0 as signnum,'1' as iscalculated,'0' as issubbillinvoiceverify," + periodId + " as periodid,periodendqty as baseqty,costaccount.calpolicy.currency as localcurrency,costaccount.calpolicy.currency.amtprecision as amtprecision,costaccount.calpolicy.currency.priceprecision as priceprecision,'0' as isvoucher,'0' as isfivoucher,'0' as ispresent,'A' as billstatus,' ' as createtype,periodendactualcost as actualcost,0 as materialcost,0 as fee,0 as processcost,0 as manufacturecost,0 as resource,0 as entryseq,0L as calrangeid,baseunit as baseunit,baseunit.precision as qtyprecision,'0' as ordercol,0L as costrecordentryid,'' as bizentityobject,0L as incostadjustentryid,'A' as accounttype,'0' as designatedcost,null as costpricesource,null as invbillnum,null as costpricesourcetype,'1' as enablejoincalute,'C' as entrystatus,entryentity.costsubelement as elementid,entryentity.sub_periodendactualcost as cost";
      }

      return balanceFileds;
   }

   /**
    * Same shape for FIFO end balances. It keeps bill number, bill entry id, dates, entry seq and
    * calc range from the FIFO row, sets rowtype 3, and takes baseqty from endqty and both
    * actualcost and cost from endcost.
    */
   private String getFIFOBalField(Long periodId, Integer period) {
      String initBalanceName = ResManager.loadKDString("期初余额", "DataInputFactory_0", "fi-calx-algox", new Object[0]);
      return " id as id,'0' as invzerocost,billno as billno,billentryid as entryid,'0' as isrework,costaccount,costaccount.name as costaccountname,costaccount.calsystem as calsystem,costaccount.calpolicy as calpolicy,costaccount.costtype as costtype,costaccount.booktype as costaccounttype,'' as calbilltype,bizdate as bizdate,auditdate as auditdate,billno as billnumber,'' as billtypenum,'" + initBalanceName + "' as billtypename,0 as bizbillid,0L as biztypeid,0 as bizbillentryid,0 as calentryid,material," + this.fieldHelper.getAllCalFields("cal_balance_fifo") + ",'3' as rowtype,0 as queuetype,0 as signnum,'1' as iscalculated,'0' as issubbillinvoiceverify," + periodId + " as periodid,endqty as baseqty,currency as localcurrency,currency.amtprecision as amtprecision,currency.priceprecision as priceprecision,'0' as isvoucher,'0' as isfivoucher,'0' as ispresent,'A' as billstatus,' ' as createtype,endcost as actualcost,0 as materialcost,0 as fee,0 as processcost,0 as manufacturecost,0 as resource,entryseq as entryseq,calrange as calrangeid,baseunit as baseunit,baseunit.precision as qtyprecision,'0' as ordercol,0L as costrecordentryid,'' as bizentityobject,0L as incostadjustentryid,'A' as accounttype,'0' as designatedcost,null as costpricesource,null as invbillnum,null as costpricesourcetype,'1' as enablejoincalute,'C' as entrystatus,costsubelement as elementid,endcost as cost";
   }

   /**
    * Same shape for per-period FIFO records. It sets rowtype 4, takes periodid from the record's
    * own period, and takes quantity and cost from the begin columns.
    */
   private String getFIFOPeriodBalField() {
      String initBalanceName = ResManager.loadKDString("期初余额", "DataInputFactory_0", "fi-calx-algox", new Object[0]);
      return " id as id,'0' as invzerocost,billno as billno,billentryid as entryid,'0' as isrework,costaccount,costaccount.name as costaccountname,costaccount.calsystem as calsystem,costaccount.calpolicy as calpolicy,costaccount.costtype as costtype,costaccount.booktype as costaccounttype,'' as calbilltype,bizdate as bizdate,auditdate as auditdate,billno as billnumber,'' as billtypenum,'" + initBalanceName + "' as billtypename,0 as bizbillid,0L as biztypeid,0 as bizbillentryid,0 as calentryid,material," + this.fieldHelper.getAllCalFields("cal_balance_fifo_period") + ",'4' as rowtype,0 as queuetype,0 as signnum,'1' as iscalculated,'0' as issubbillinvoiceverify,period as periodid,beginqty as baseqty,currency as localcurrency,currency.amtprecision as amtprecision,currency.priceprecision as priceprecision,'0' as isvoucher,'0' as isfivoucher,'0' as ispresent,'A' as billstatus,' ' as createtype,begincost as actualcost,0 as materialcost,0 as fee,0 as processcost,0 as manufacturecost,0 as resource,entryseq as entryseq,calrange as calrangeid,baseunit as baseunit,baseunit.precision as qtyprecision,'0' as ordercol,0L as costrecordentryid,'' as bizentityobject,0L as incostadjustentryid,'A' as accounttype,'0' as designatedcost,null as costpricesource,null as invbillnum,null as costpricesourcetype,'1' as enablejoincalute,'C' as entrystatus,costsubelement as elementid,begincost as cost";
   }

   /**
    * The column list the other sources are shaped to match. ordercol is 1 or 2: queuetype 0 with a
    * positive baseqty*signnum gives 1, queuetype 0 with a negative product gives 2, queuetype 1
    * with a positive product gives 2, and anything else gives 1. For example, queuetype 0, baseqty
    * 10 and signnum -1 give -10 and so 2; a zero product always falls to 1.
    */
   private String getCostRecordBizField() {
      return "id,invscheme.zerocost as invzerocost,billno,entry.id as entryid,entry.isrework as isrework,costaccount,costaccount.name as costaccountname,costaccount.calsystem as calsystem,costaccount.calpolicy as calpolicy,"
          + "costaccount.costtype as costtype,costaccount.booktype as costaccounttype,calbilltype,bookdate as bizdate,auditdate,"
          + "billno as billnumber,billtype.number as billtypenum,billtype.name as billtypename,id as bizbillid,biztype as biztypeid,"
          + "entry.bizbillentryid as bizbillentryid,entry.calentryid as calentryid,entry.material as material,"
          + this.fieldHelper.getAllCalFields("cal_costrecord")
          + ",'1' as rowtype,entry.queuetype as queuetype,entry.signnum as signnum,entry.iscalculated as iscalculated,issubbillinvoiceverify,period as periodid,entry.baseqty as baseqty,"
          + "localcurrency,localcurrency.amtprecision as amtprecision,localcurrency.priceprecision as priceprecision,"
          + "isvoucher,isfivoucher,entry.ispresent as ispresent,billstatus,' ' as createtype,entry.actualcost as actualcost,"
          + "entry.materialcost as materialcost,entry.fee as fee,entry.processcost as processcost,entry.manufacturecost as manufacturecost,"
          + "entry.resource as resource,entry.seq as entryseq,0L as calrangeid,entry.baseunit as baseunit,entry.baseunit.precision as qtyprecision,case when entry.queuetype = '0' and entry.baseqty*entry.signnum > 0 then '1' when entry.queuetype = '0' and entry.baseqty*entry.signnum < 0 then '2' when entry.queuetype = '1' and entry.baseqty*entry.signnum > 0 then '2' else '1' end as ordercol,"
          + "0L as costrecordentryid,bizentityobject,0L as incostadjustentryid,entry.accounttype as accounttype,"
          + "entry.designatedcost as designatedcost,entry.costpricesource as costpricesource,null as invbillnum,null as costpricesourcetype,'1' as enablejoincalute,entry.entrystatus as entrystatus,entry.subentrycostelement.costsubelement as elementid,entry.subentrycostelement.sub_actualcost as cost";
   }

   /**
    * Wider column list for split and grouped cost records. It adds write-off, parent and ancestor
    * entry, charge-off, business direction and exchange-rate columns, and uses the same ordercol
    * expression as getCostRecordBizField.
    */
   protected String getSplitCostRecordField() {
      return "costaccount,costaccount.booktype as costaccounttype,id,invscheme.zerocost as invzerocost,entry.id as entryid,entry.isrework as isrework,entry.calentryid as calentryid,entry.ancestorentryid as ancestorentryid,"
          + "entry.fatherentryid as parentid,period as periodid,isvoucher,issplitcreate,issplit,isinitbill,ischargeoff,"
          + "ischargeoffed,writeofftype,auditdate,entry.material as material, "
          + this.fieldHelper.getAllCalFields("cal_costrecord_subentity")
          + ",entry.baseqty as baseqty,entry.queuetype as queuetype,entry.signnum as signnum,entry.accounttype as accounttype,entry.iscalculated as iscalculated,"
          + "issubbillinvoiceverify,writeoffperiod,writeoffendperiod,writeoffstatus,entry.writeoffid as writeoffid,invscheme.bizdirection as invbizdirection,"
          + "localcurrency,localcurrency.amtprecision as amtprecision,localcurrency.priceprecision as priceprecision,"
          + "costaccount.calsystem as calsystem,costaccount.calpolicy as calpolicy,costaccount.calpolicy.exratetable as exratetable,"
          + "costaccount.calpolicy.convertmode as convertmode,"
          + "entry.actualcost as actualcost,"
          + "entry.materialcost as materialcost,entry.fee as fee,entry.processcost as processcost,entry.manufacturecost as manufacturecost,"
          + "entry.resource as resource,billno,"
          + "entry.costpricesource as costpricesource,"
          + "null as costpricesourcetype,entry.designatedcost as designatedcost,"
          + "entry.seq as entryseq,0L as calrangeid,entry.baseunit as baseunit,entry.baseunit.precision as qtyprecision,case when entry.queuetype = '0' and entry.baseqty*entry.signnum > 0 then '1' when entry.queuetype = '0' and entry.baseqty*entry.signnum < 0 then '2' when entry.queuetype = '1' and entry.baseqty*entry.signnum > 0 then '2' else '1' end as ordercol,"
          + "0L as costrecordentryid,bizentityobject,0L as incostadjustentryid,"
          + "entry.entrystatus as entrystatus,entry.subentrycostelement.costsubelement as elementid,entry.subentrycostelement.sub_actualcost as cost";
   }

   /**
    * Shapes adjustment entries as rowtype 2 with zero quantity, the adjustment amount as
    * actualcost and the sub-entry amount as cost. calbilltype is IN and ordercol 1 when biztype is
    * A, otherwise OUT and 2. costrecordentryid comes from invbillentryid, which
    * createCostAdjustBizDataInput collects.
    */
   private String getCostAdjustBizField() {
      String adjustBillName = ResManager.loadKDString("成本调整单", "DataInputFactory_1", "fi-calx-algox", new Object[0]);
      return "id,'0' as invzerocost,billno,entryentity.id as entryid,'0' as isrework,costaccount,costaccount.name as costaccountname,costaccount.calsystem as calsystem,costaccount.calpolicy as calpolicy,costaccount.costtype as costtype,costaccount.booktype as costaccounttype, case when biztype = 'A' then 'IN' else 'OUT' end as calbilltype,entryentity.invbizdate as bizdate,entryentity.invauditdate as auditdate,billno as billnumber,'cal_costadjustbill' as billtypenum,'" + adjustBillName + "' as billtypename,id as bizbillid,0L as biztypeid,entryentity.id as bizbillentryid,0 as calentryid,entryentity.material as material," + this.fieldHelper.getAllCalFields("cal_costadjustbill") + ",'2' as rowtype,entryentity.queuetype as queuetype,entryentity.signnum as signnum,'1' as iscalculated,'0' as issubbillinvoiceverify,period as periodid,0.0 as baseqty,currency as localcurrency,currency.amtprecision as amtprecision,currency.priceprecision as priceprecision,isvoucher,'0' as isfivoucher,'0' as ispresent,billstatus,createtype,entryentity.adjustamt as actualcost,0 as materialcost,0 as fee,0 as processcost,0 as manufacturecost,0 as resource,entryentity.seq as entryseq,0L as calrangeid,entryentity.baseunit as baseunit,entryentity.baseunit.precision as qtyprecision,case when biztype = 'A' then '1' else '2' end as ordercol,entryentity.invbillentryid as costrecordentryid,'cal_costadjustbill' as bizentityobject,entryentity.srcbillentryid as incostadjustentryid,entryentity.accounttype as accounttype,'0' as designatedcost,null as costpricesource,entryentity.invbillnum as invbillnum,null as costpricesourcetype,'1' as enablejoincalute,'C' as entrystatus,entryentity.subentryentity.costsubelement as elementid,entryentity.subentryentity.sub_adjustamt as cost";
   }

   /**
    * Narrow select used with a bill number filter. The constant uncaluteentryname of 1 marks each
    * matched entry id.
    */
   private String getUnCaluCostRecordBizField() {
      return "entry.id as entryid,'1' as uncaluteentryname";
   }

   public Boolean getNewGroup() {
      return this.isNewGroup;
   }

   /**
    * Returns the cached group record ids, or null before a group method has loaded them.
    */
   public Set<Long> getGroupRecordIdSet() {
      return this.groupRecordIdSet;
   }

   /**
    * Must be called before the first group id load, because getGroupRecordDataSet reads the flag
    * only then and the ids are cached afterwards.
    */
   public void setOnlyCurPeriodTgtBill(boolean onlyCurPeriodTgtBill) {
      this.onlyCurPeriodTgtBill = onlyCurPeriodTgtBill;
   }

   /**
    * Returns an empty string when costrec_add_price is empty. Otherwise it returns the
    * cal_costrecord path of that field aliased as addpricefield, with a trailing comma, ready to
    * prefix a select list.
    */
   private String getAddPriceField() {
      String addPriceField = "";
      String costRecAddPriceField = CalDbParamServiceHelper.getString("costrec_add_price", null);
      if (StringUtils.isNotEmpty(costRecAddPriceField)) {
         String fieldPath = CommonUtils.getFieldPath("cal_costrecord", costRecAddPriceField);
         addPriceField = fieldPath + " as addpricefield,";
      }
      return addPriceField;
   }

   public boolean getOnlyCurPeriodTgtBill() {
      return onlyCurPeriodTgtBill;
   }
}
