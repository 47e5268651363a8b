/*
 * Finds posted standard-cost difference bills of selected create types in the requested period
 * whose inventory business date falls before the current period, drops those already referenced by
 * a bill of create type W, and passes the rest to a per-material reduce function when their
 * inbound quantity exceeds the prior period-end balance. The public method first collects the
 * referenced inventory bill and entry ids with a plain query. It then builds one AlgoX job: filter
 * by allocation dimensions, per-material reduction, anti-join against W bills, cost-record
 * quantity totals, balance lookup and a final reduce. After the job commits, ids read back from
 * the result run the updatebal operation. The three row metas are built once in the constructor
 * and reused by every ORM input.
 */
package kd.fi.calx.algox.diff.helper;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.JoinDataSetX;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.calx.algox.BalanceDimFieldParser;
import kd.fi.calx.algox.accounttype.AccountTypeEnum;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.diff.DiffAllocParamter;
import kd.fi.calx.algox.diff.DiffAllocParamterEntry;
import kd.fi.calx.algox.diff.function.DealUnDiffBillReduceFunction;
import kd.fi.calx.algox.diff.function.DealUnDiffNoUpdateReduceFunction;
import kd.fi.calx.algox.diff.function.DiffAllocDebugFunction;
import kd.fi.calx.algox.diff.function.FilterByAllocDimValsFunctionNew;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;
import kd.fi.calx.algox.helper.JsonEntryServiceHelper;
import kd.fi.calx.algox.helper.PeriodHelper;
import kd.fi.calx.algox.util.ArrayUtils;

public class NewUnDiffAllocStdBillHelper  {

	private static final Log logger = LogFactory.getLog(NewUnDiffAllocStdBillHelper.class);

	/**
	 * Create types whose bills are treated as existing difference bills. Bills of type W are
	 * queried separately and act as the already-processed set.
	 */
	private static final String[] DIFF_ADJUSTBILL_CREATETYPE = new String[] {"B","D","I","B-A1","U","J"};

	/**
	 * Row layouts handed to the OrmInput sources. Each must list the same fields and aliases as
	 * the select string of its query.
	 */
	private RowMeta newdDiffDataMeta;
	private RowMeta costRecordDataMeta;
	private RowMeta balanceDataMeta;

	private BalanceDimFieldParser balanceDimFieldParser = new BalanceDimFieldParser();
	/**
	 * Field initializers run before the constructor body, so dimFields is already set when
	 * buildBlanceDataMeta calls getBalanceBizField.
	 */
	private Set<String> dimFields = balanceDimFieldParser.getDimFields();

	public NewUnDiffAllocStdBillHelper() {
		buildNewdDiffDataMeta();
		buildCostRecordDataMeta();
		buildBlanceDataMeta();
    }

	/**
	 * Runs only when the isundiffalloc parameter is on for the calculation org and both cost
	 * account and period are set and non-zero. Nothing is created when no matching old bill
	 * exists. The job holds one session, and results are read only after commit.
	 */
	public void dealUnDiffAllocWizardCostAdjust(DiffAllocParamterEntry paramEntry,DiffAllocParamter param) {
		String loggerKey = "NewUnDiffAllocStdBillHelper->";
		Long calOrgId = paramEntry.getCalOrgId();
		AppParam appParam = new AppParam("/KIUHEXROK3D", "10", calOrgId, 0L);
		// The parameter is unboxed directly, so a null value here raises an exception instead of
		// counting as false.
		boolean isundiffalloc = ((Boolean) SystemParamServiceHelper.loadAppParameterFromCache(appParam, "isundiffalloc")).booleanValue();
		if (!isundiffalloc)
			return;
		Long costAccountId = paramEntry.getCostAccountId();
		Long periodId = paramEntry.getPeriodId();
		if ((null == costAccountId) || (null == periodId) || (costAccountId.longValue() == 0) || (periodId.longValue() == 0)) {
			logger.info(loggerKey + "costAccountId or periodId is null");
			return;
		}
		Long calRangeId = paramEntry.getCalRangeId();
		Set<Object> matIdSet = paramEntry.getMatIdSet();
		logger.info(loggerKey + "matIdSet:" + matIdSet);
		// This plain query uses the same filter as getOldDiffBillInputDataSetX, so the collected
		// ids cover exactly the rows the job later reads. Its only purpose is to bound the
		// cost-record query.
		DataSet oldDiffDataSet = getOldDiffBillDataSet(paramEntry,calRangeId,matIdSet);

		Set<Long> recordEntryIds = new HashSet<>(16);
		Set<Long> recordIds = new HashSet<>(16);
		Iterator oldDiffDataSetItr = oldDiffDataSet.iterator();
		while (oldDiffDataSetItr.hasNext()) {
			Row row = (Row) oldDiffDataSetItr.next();
			recordEntryIds.add(row.getLong("invbillentryid"));
			recordIds.add(row.getLong("invbillid"));
		}
		// Closed before the job starts because only the id sets are needed from it.
		oldDiffDataSet.close();

		// An empty set would give an empty "in" filter on cost records, so the method stops here
		// instead.
		if ((recordEntryIds.isEmpty()) || (recordIds.isEmpty())) {
			return;
		}

		String diffalloccols = (String) SystemParamServiceHelper.loadAppParameterFromCache(appParam, "diffalloccols");
		logger.info(loggerKey + "diffalloccols:" + diffalloccols);

		// Collects the configured allocation columns, skipping blanks. "a,,b" becomes "a,b," with
		// a trailing comma that "material" later completes.
		StringBuilder diffsb = new StringBuilder();
		if (StringUtils.isNotEmpty(diffalloccols)) {
			String[] diffallos = diffalloccols.split(",");
			for (String diffallo : diffallos) {
				if (StringUtils.isEmpty(diffallo)) {
					continue;
				}
				diffsb.append(diffallo);
				diffsb.append(",");
			}
		}

		JobSession session = AlgoX.createSession("kd.fi.calx.algox.diff.helper.NewUnDiffAllocStdBillHelper");
		ExFieldHelper exFieldHelper = new ExFieldHelper();

		// Rows come out expanded to subentry level, so one inventory entry can yield several rows,
		// one per cost element row.
		DataSetX oldDiffBillDataSet = getOldDiffBillInputDataSetX(paramEntry, calRangeId, matIdSet, session, exFieldHelper);

		oldDiffBillDataSet = oldDiffBillDataSet.filter(new FilterByAllocDimValsFunctionNew
				(oldDiffBillDataSet.getRowMeta(), param,paramEntry));
		oldDiffBillDataSet = printDataSetX(oldDiffBillDataSet, "NewUnDiffAllocStdBillHelper.dealUnDiffAllocWizardCostAdjust—>oldDiffBillDataSet1");
		// Grouping by cost account and material makes each reduce call see all rows of one
		// material at once.
		oldDiffBillDataSet = oldDiffBillDataSet.groupBy("costaccount,material"
				.split(","))
				.reduceGroup(new DealUnDiffNoUpdateReduceFunction(oldDiffBillDataSet.getRowMeta()));
		oldDiffBillDataSet = printDataSetX(oldDiffBillDataSet, "NewUnDiffAllocStdBillHelper.dealUnDiffAllocWizardCostAdjust—>oldDiffBillDataSet2");
		DataSetX newdDiffBillDataSet = session.fromInput(getNewEdDiffBillInput(paramEntry, calRangeId, matIdSet));

		List<Field> repeatfields = new ArrayList<>(16);
		List<Object> repeatvalues = new ArrayList<>(16);

		// A constant marker column on the W-bill side. After the left join, it is non-null exactly
		// on old rows that some W bill references through srcbillid and srcbillentryid.
		repeatfields.add(new Field("hasconsonle", DataType.StringType));
		repeatvalues.add("1");
		newdDiffBillDataSet = newdDiffBillDataSet.addFields((Field[]) repeatfields.toArray(new Field[0]), repeatvalues.toArray());
		newdDiffBillDataSet = printDataSetX(newdDiffBillDataSet, "NewUnDiffAllocStdBillHelper.dealUnDiffAllocWizardCostAdjust—>newdDiffBillDataSet");
		oldDiffBillDataSet = oldDiffBillDataSet.leftJoin(newdDiffBillDataSet).on("id", "srcbillid").on("entryid", "srcbillentryid").select(oldDiffBillDataSet.getRowMeta().getFieldNames(), new String[]{"hasconsonle"});

		oldDiffBillDataSet = printDataSetX(oldDiffBillDataSet, "NewUnDiffAllocStdBillHelper.dealUnDiffAllocWizardCostAdjust—>oldDiffBillDataSet3");
		// Anti-join: keeps only old difference rows not yet referenced by any W bill, so rerunning
		// does not handle the same entry twice.
		oldDiffBillDataSet = oldDiffBillDataSet.filter("hasconsonle is null");


		DataSetX inRecordSet = session.fromInput(getCostRecordBaseqtyInput(recordEntryIds, recordIds));
		inRecordSet = printDataSetX(inRecordSet, "NewUnDiffAllocStdBillHelper.dealUnDiffAllocWizardCostAdjust—>inRecordSet");
		// Default grouping keys for quantities and balances. When allocation columns are
		// configured, they replace the default, and calorg is then a key only if it is listed.
		// Every key must also exist in the balance fields, or the balance grouping and join cannot
		// resolve it.
		String[] joinDims = {"calorg","material"};
		if (diffsb.length() > 0) {
			diffalloccols = diffsb.append("material").toString();
			joinDims = diffalloccols.split(",");
		}
		String[] leftFields = oldDiffBillDataSet.getRowMeta().getFieldNames();
		String[] rightFields = {"baseqty"};
		// Attaches the cost-record base quantity of the inventory entry each difference row points
		// to. It stays null when no cost record matches.
		oldDiffBillDataSet = oldDiffBillDataSet.leftJoin(inRecordSet).on("invbillentryid", "entryid").select(leftFields, rightFields);

		// Deduplicates quantities that the subentry expansion repeated. If entry E appears on
		// three rows with baseqty 10 each, max gives 10 for E rather than 30.
		DataSetX unRepeatBillDataSet = oldDiffBillDataSet.groupBy(ArrayUtils.concatAll(new String[]{"invbillentryid","createtype"}, new String[][]{joinDims})).max("baseqty");

		// Totals the deduplicated quantities per create type and dimension. With E at 10 and F at
		// 5 under the same keys, the group total is 15.
		DataSetX inSumAdjustSet = unRepeatBillDataSet.groupBy(ArrayUtils.concatAll(new String[]{"createtype"}, new String[][]{joinDims})).sum("baseqty");
		String[] fieldNames = oldDiffBillDataSet.getRowMeta().getFieldNames();
		StringBuilder fieldNameSb = new StringBuilder();
		for(String fieldName : fieldNames){
			if(StringUtils.isNotEmpty(fieldName) && !"baseqty".equals(fieldName)){
				fieldNameSb.append(fieldName);
				fieldNameSb.append(",");
			}
		}
		// Removes the trailing comma. The list is non-empty because the row meta holds many fields
		// besides baseqty.
		String fieldNameStr = fieldNameSb.substring(0, fieldNameSb.length() - 1);
		JoinDataSetX joinAdjustSet = oldDiffBillDataSet.leftJoin(inSumAdjustSet);
		joinAdjustSet = joinOnSelectDims(joinAdjustSet,ArrayUtils.concatAll(new String[]{"createtype"}, new String[][]{joinDims}));
		// Every row of the group now carries the summed total in place of its own baseqty. In the
		// example, both E and F rows carry 15.
		oldDiffBillDataSet = joinAdjustSet.select(fieldNameStr.split(","), new String[]{"baseqty"});

		oldDiffBillDataSet = printDataSetX(oldDiffBillDataSet, "NewUnDiffAllocStdBillHelper.dealUnDiffAllocWizardCostAdjust—>oldDiffBillDataSet4");
		oldDiffBillDataSet = getBalanceSetQty(calRangeId, periodId,costAccountId,oldDiffBillDataSet, matIdSet,joinDims,session);
		oldDiffBillDataSet = printDataSetX(oldDiffBillDataSet, "NewUnDiffAllocStdBillHelper.dealUnDiffAllocWizardCostAdjust—>oldDiffBillDataSet5");

		// Continuing the example, a prior balance of 12 keeps the rows and 20 drops them. Rows
		// whose dimensions have no balance row at all are kept.
		oldDiffBillDataSet = oldDiffBillDataSet.filter("baseqty > periodendqty or periodendqty is null");

		int batch_size = CalDbParamServiceHelper.getInteger(CalDbParamConstant.BALUPDATE_BATCHSIZE);

		// Each reduce call receives all surviving rows of one material, together with the batch
		// size and the extension-field info of the difference bill entity.
		oldDiffBillDataSet = oldDiffBillDataSet.groupBy(new String[] {"material"})
				.reduceGroup(new DealUnDiffBillReduceFunction(oldDiffBillDataSet.getRowMeta(),batch_size,
						exFieldHelper.getEntityExInfos("cal_stdcostdiffbill")));

		DataSetOutput resultSet = new DataSetOutput(oldDiffBillDataSet.getRowMeta());
		// The output id is taken before commit and used afterwards to read the materialized result
		// from the same session.
		oldDiffBillDataSet.output(resultSet);
		String resultId = resultSet.getId();
		// Blocks until the job finishes, waiting up to 60 minutes.
		session.commit(60, TimeUnit.MINUTES);

		DataSet dataSet = session.readDataSet(resultId);
		Set<Long> newIdSet = new HashSet(16);
		Iterator dataSetItr = dataSet.iterator();
		while (dataSetItr.hasNext()) {
			Row row = (Row) dataSetItr.next();
			// Reads each result row's hasconsonle column as comma-separated bill ids, skips empty
			// pieces, and collects them into a set so duplicates across rows count once.
			String ids = row.getString("hasconsonle");
			if (StringUtils.isNotEmpty(ids)) {
				String[] idStrs = ids.split(",");
				for (String id : idStrs) {
					if (StringUtils.isNotEmpty(id)) {
						newIdSet.add(Long.parseLong(id));
					}
				}
			}
		}
		dataSet.close();
		if(newIdSet.size() > 0){
			OperateOption operateOption = OperateOption.create();
			operateOption.setVariableValue("createtype", "W");
			// Calls updatebal on at most 1000 bill ids per call, with the createtype variable set
			// to W for the operation.
			Lists.partition(Lists.newArrayList(newIdSet), 1000).forEach(list ->
					OperationServiceHelper.executeOperate("updatebal", "cal_stdcostdiffbill", list.toArray(), operateOption)
			);
			// A group bill is requested only when the parameter is exactly the string "true". It
			// receives all new ids under the key diffbillid in one call.
			String isGroupDiffBill = CalDbParamServiceHelper.getString("isgroupdiffbill", null);
			if ("true".equals(isGroupDiffBill)) {
				Map<String, Set<Long>> diffBillIdMap = new HashMap(16);
				diffBillIdMap.put("diffbillid", newIdSet);
				DispatchServiceHelper.invokeBizService("fi", "cal", "CalGroupDiffBillService", "createDiffGroupBill", new Object[] { diffBillIdMap });
			}
		}
	}

	/**
	 * Builds the main input of the job with the same filter as getOldDiffBillDataSet. It selects
	 * the fixed business fields and adds each extension field that exists on the difference bill
	 * entity and is not already named.
	 */
	private DataSetX getOldDiffBillInputDataSetX(DiffAllocParamterEntry paramEntry, Long calRangeId, Set<Object> allMatIDs,
			JobSession session, ExFieldHelper exFieldHelper) {
		QFilter filter = new QFilter("createtype", "in", DIFF_ADJUSTBILL_CREATETYPE);
		filter.and("billstatus", "=", "C");
		filter.and("entryentity.accounttype", "=", AccountTypeEnum.STANDARDCOST.getValue());
		filter.and("costaccount", "=", paramEntry.getCostAccountId());
		DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(paramEntry.getCostAccountId());
		if (currentPeriod != null) {
			Date beginDate = currentPeriod.getDate("begindate");
			// Keeps only entries whose inventory business date lies before the start of the cost
			// account's current period. If no current period is found, this limit is not applied.
			filter.and("entryentity.invbizdate", "<", beginDate);
		}
		filter.and("period", "=", paramEntry.getPeriodId());
		filter.and("bookdate", ">=", paramEntry.getStartDate());
		filter.and("bookdate", "<=", paramEntry.getEndDate());
		// A null or zero range, or an empty material set, means no restriction on that column.
		if ((calRangeId != null) && (calRangeId.longValue() != 0L)) {
			filter.and("entryentity.calrange", "=", calRangeId);
		}
		if ((allMatIDs != null) && (allMatIDs.size() > 0)) {
			filter.and("entryentity.material", "in", allMatIDs);
		}
		// Excludes bills that are charge-offs themselves or have already been charged off.
		filter.and("ischargeoff", "=", Boolean.valueOf(false));
		filter.and("ischargeoffed", "=", Boolean.valueOf(false));

		MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cal_stdcostdiffbill");
		String selectAllStr = getCostAdjustBizField();

		List<String> extFieldSet = exFieldHelper.getExFieldSet();
		StringBuilder sb = new StringBuilder();
		if ((extFieldSet != null) && (!extFieldSet.isEmpty())) {
			for (String extField : extFieldSet) {
				// A plain substring check on the whole select string: any extension field whose
				// name already appears in it is skipped.
				if (selectAllStr.contains(extField))
					continue;
				IDataEntityProperty property = entityType.findProperty(extField);
				if (property == null)
					continue;
				IDataEntityType parentProp = property.getParent();
				// Entry-level properties need their entry name as a prefix, for example
				// "entryentity.x as x". Header properties are selected under their own name.
				boolean isEntryProp = parentProp instanceof EntryType;
				sb.append(',');
				if (isEntryProp) {
					sb.append(parentProp.getName());
					sb.append('.');
				}
				sb.append(extField);
				sb.append(" as ");
				sb.append(extField);
			}
		}
		if (sb.length() > 0) {
			StringBuilder selectSb = new StringBuilder();
			selectSb.append(selectAllStr);
			selectSb.append(sb);
			selectAllStr = selectSb.toString();
		}

		// Passing the subentry path makes the query return one row per subentry row, joined with
		// its entry and header fields.
		DataSetX oldDiffBillDataSetX = JsonEntryServiceHelper.queryDataSetX(getClass().getName(), session, "cal_stdcostdiffbill", selectAllStr,
				"entryentity.subentryentity", filter.toArray(), null);

		return oldDiffBillDataSetX;
	}

	/**
	 * Loads the base quantity of each inventory entry referenced by the old difference bills.
	 * Filtering on both entry ids and header ids limits the scan to those bills.
	 */
	private Input[] getCostRecordBaseqtyInput(Set<Long> recordEntryIds, Set<Long> recordIds) {
		ArrayList<Input> inputList = new ArrayList<>();
		QFilter recordFilter = new QFilter("entry.id", "in", recordEntryIds);
		if ((recordIds != null) && (recordIds.size() > 0)) {
			recordFilter.and("id", "in", recordIds);
		}
		inputList.add(new OrmInput(getClass().getName(), "cal_costrecord_subentity", "entry.id as entryid,entry.baseqty as baseqty",
				recordFilter.toArray(), this.costRecordDataMeta));

		return (Input[]) inputList.toArray(new Input[inputList.size()]);
	}

	/**
	 * Loads the source bill and entry ids of posted standard-cost bills of create type W in the
	 * same period, book-date window, range and materials. These mark old bills as already handled.
	 */
	private Input[] getNewEdDiffBillInput(DiffAllocParamterEntry paramEntry, Long calRangeId, Set<Object> allMatIDs) {
		ArrayList<Input> inputList = new ArrayList<>();
		QFilter filter = new QFilter("createtype", "=", Character.valueOf('W'));
		filter.and("billstatus", "=", "C");
		filter.and("entryentity.accounttype", "=", AccountTypeEnum.STANDARDCOST.getValue());
		filter.and("costaccount", "=", paramEntry.getCostAccountId());
		filter.and("period", "=", paramEntry.getPeriodId());
		filter.and("bookdate", ">=", paramEntry.getStartDate());
		filter.and("bookdate", "<=", paramEntry.getEndDate());
		if ((calRangeId != null) && (calRangeId.longValue() != 0L)) {
			filter.and("entryentity.calrange", "=", calRangeId);
		}
		if ((allMatIDs != null) && (allMatIDs.size() > 0)) {
			filter.and("entryentity.material", "in", allMatIDs);
		}
		inputList.add(new OrmInput(getClass().getName(), "cal_stdcostdiffbill",
				"entryentity.srcbillid as srcbillid,entryentity.srcbillentryid as srcbillentryid", filter.toArray(), this.newdDiffDataMeta));
		return (Input[]) inputList.toArray(new Input[inputList.size()]);
	}

	private String getCostAdjustBizField() {
		StringBuilder select = new StringBuilder();
		// The detail dimension string is appended directly before "id as id", so the select stays
		// valid only when it ends with its own separator or is empty.
		String costAdjustFields = this.balanceDimFieldParser.getDetailDimFields("cal_stdcostdiffbill", "entryentity");
		select.append(costAdjustFields);
		select.append("id as id,billno as billno,entryentity.id as entryid,entryentity.seq as seq,calorg as calorg");
		select.append(",billstatus as billstatus,createtype as createtype,entryentity.adjustamt as adjustamt,period as period");
		select.append(",entryentity.diff_g as diff_g,entryentity.diff_h as diff_h,entryentity.diff_k as diff_k");
		select.append(",entryentity.diff_p as diff_p,entryentity.diff_q as diff_q,entryentity.diff_r as diff_r");
		select.append(",entryentity.diff_m as diff_m,entryentity.diff_s as diff_s,entryentity.diff_t as diff_t");
		select.append(",entryentity.diff_c as diff_c,entryentity.diff_x as diff_x,entryentity.diff_w as diff_w");
		select.append(",entryentity.diff_y as diff_y");
		select.append(",currency as currency,currency.amtprecision as amtprecision,currency.priceprecision as priceprecision");
		select.append(",entryentity.accounttype as accounttype,entryentity.invbizdate as invbizdate,entryentity.calrange as calrange");
		select.append(",entryentity.invbillid as invbillid,entryentity.invbillentryid as invbillentryid,entryentity.caldimension as caldimension,entryentity.noupdatecalfields as noupdatecalfields,entryentity.stocktype as stocktype");
		// Subentry fields give one row per cost element and subelement. This is why quantities are
		// deduplicated with max before summing.
		select.append(",entryentity.subentryentity.costelement as costelement,entryentity.subentryentity.costsubelement as costsubelement,entryentity.subentryentity.sub_adjustamt as sub_adjustamt,entryentity.subentryentity.ddiff_g as ddiff_g,entryentity.subentryentity.ddiff_p as ddiff_p,entryentity.subentryentity.ddiff_q as ddiff_q,entryentity.subentryentity.ddiff_r as ddiff_r,entryentity.subentryentity.ddiff_m as ddiff_m,entryentity.subentryentity.ddiff_s as ddiff_s,entryentity.subentryentity.ddiff_t as ddiff_t,entryentity.subentryentity.ddiff_c as ddiff_c,entryentity.subentryentity.ddiff_x as ddiff_x,entryentity.subentryentity.ddiff_w as ddiff_w,entryentity.subentryentity.ddiff_y as ddiff_y,entryentity.subentryentity.ddiff_h as ddiff_h,entryentity.subentryentity.ddiff_k as ddiff_k");
		select.append(",biztype as biztype,billtype as billtype,adminorg as adminorg,bizdate as bizdate,bookdate as bookdate,custsupplier as custsupplier,cstype as cstype");
		select.append(",entryentity.baseunit as baseunit,entryentity.ecostcenter as ecostcenter,entryentity.invauditdate as invauditdate,entryentity.invbilltype as invbilltype,entryentity.invbiztype as invbiztype,entryentity.invbillnum as invbillnum,entryentity.inventryseq as inventryseq,entryentity.feeprojectid as feeprojectid,entryentity.productline as productline,entryentity.queuetype as queuetype,entryentity.signnum as signnum");

		return select.toString();
	}

	/**
	 * Adds one equality condition per dimension, matching the same column name on both sides.
	 */
	private JoinDataSetX joinOnSelectDims(JoinDataSetX joinDataSet, String[] joinDims) {
		for (String joinDim : joinDims) {
			joinDataSet = joinDataSet.on(joinDim, joinDim);
		}
		return joinDataSet;
	}

	/**
	 * Appends periodendqty, the base-quantity balance in effect before the current period, summed
	 * over the join dimensions. It stays null where no balance row matches.
	 */
	private DataSetX getBalanceSetQty(Long calRangeId, Long periodId,Long costaccountId, DataSetX inAllAdjustSet, Set<Object> materialEntryIds,String[] joinDims, JobSession session) {
		QFilter filter = new QFilter("costaccount", "=", costaccountId);
		if ((materialEntryIds != null) && (materialEntryIds.size() > 0)) {
			filter.and("material", "in", materialEntryIds);
		}
		DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costaccountId);
		if (currentPeriod != null) {
			// Encodes the period as year*100+number, so period 3 of year Y becomes Y03 and periods
			// order correctly as integers. A row is chosen when it starts before this period and
			// its end period reaches it, which is the balance carried into the current period.
			int periodNum = currentPeriod.getInt("periodyear") * 100 + currentPeriod.getInt("periodnumber");
			filter.and("period", "<", Integer.valueOf(periodNum));
			filter.and("endperiod", ">=", Integer.valueOf(periodNum));
		}
		if ((calRangeId != null) && (calRangeId.longValue() != 0L)) {
			filter.and("calrange", "=", calRangeId);
		}
		filter.and("accounttype", "=", AccountTypeEnum.STANDARDCOST.getValue());

		ArrayList<Input> inputList = new ArrayList<>();
		inputList.add(new OrmInput(getClass().getName(), "cal_bal", getBalanceBizField(), filter.toArray(), this.balanceDataMeta));
		DataSetX balanceSet = session.fromInput((Input[]) inputList.toArray(new Input[inputList.size()]));

		balanceSet = groupIgnoreElement(balanceSet);
		// Collapses the balance to the same keys the adjustment rows were summed on, so the join
		// yields at most one balance per group.
		balanceSet = balanceSet.groupBy(joinDims).sum("periodendqty");
		balanceSet = printDataSetX(balanceSet, "NewUnDiffAllocStdBillHelper.dealUnDiffAllocWizardCostAdjust—>balanceSet");

		JoinDataSetX joinDataSet = inAllAdjustSet.leftJoin(balanceSet);
		joinDataSet = joinOnSelectDims(joinDataSet, joinDims);

		inAllAdjustSet = joinDataSet.select(inAllAdjustSet.getRowMeta().getFieldNames(), new String[] { "periodendqty" });

		return inAllAdjustSet;
	}



	private String getBalanceBizField() {
		StringBuilder select = new StringBuilder();
		// The field order here must match the balanceDataMeta built from the same method, so both
		// come from this one place.
		for (String dimField : dimFields) {
			select.append(dimField).append(",");
		}
		select.append("period,period as periodid,baseqty_bal as periodendqty,calorg");
		return select.toString();
	}

	/**
	 * Removes the cost element and subelement split from balance rows. Compressed balances are
	 * summed, while uncompressed ones take the maximum per dimension, as the inline comment
	 * states.
	 */
	private DataSetX groupIgnoreElement(DataSetX balanceSet) {
		StringBuilder groupFields = new StringBuilder();
		for (String dimField : dimFields) {
			if (!"costsubelement".equals(dimField) && !"costelement".equals(dimField)) {
				groupFields.append(dimField).append(",");
			}
		}
		groupFields.append("period,periodid,calorg");
		// For example, three element rows of 4 each give 12 when compressed but 4 when
		// uncompressed.
		boolean balCompress = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION);
		if (balCompress) {
			balanceSet = balanceSet.groupBy(groupFields.toString().split(",")).sum("periodendqty");
		} else {
			// 余额未压缩时，忽略要素后数量取最大值
			balanceSet = balanceSet.groupBy(groupFields.toString().split(",")).max("periodendqty");
		}
		return balanceSet;
	}

	private void buildNewdDiffDataMeta() {
		this.newdDiffDataMeta = ORM.create().createRowMeta("cal_stdcostdiffbill",
				"entryentity.srcbillid as srcbillid,entryentity.srcbillentryid as srcbillentryid");
	}

	private void buildCostRecordDataMeta() {
		this.costRecordDataMeta = ORM.create().createRowMeta("cal_costrecord_subentity",
				"entry.id as entryid,entry.baseqty as baseqty");
	}

	private void buildBlanceDataMeta() {
		this.balanceDataMeta = ORM.create().createRowMeta("cal_bal", getBalanceBizField());
	}

	/**
	 * When the debug parameter is off, the dataset is returned unchanged and no extra stage is
	 * added. Otherwise a reduce stage is appended that runs the debug function over the rows with
	 * the given label.
	 */
	private DataSetX printDataSetX(DataSetX dataSetX, String logDesc) {
		if (!CalDbParamServiceHelper.getBoolean(CalDbParamConstant.DIFFALLOC_IS_DEBUG)) {
			return dataSetX;
		}
		DiffAllocDebugFunction debugFunction = new DiffAllocDebugFunction(dataSetX.getRowMeta(), logDesc);
		dataSetX = dataSetX.reduceGroup(debugFunction);
		return dataSetX;
    }

	/**
	 * Returns only the inventory bill and entry ids of the old difference bills. The caller
	 * iterates it once and then closes it.
	 */
	private DataSet getOldDiffBillDataSet(DiffAllocParamterEntry paramEntry, Long calRangeId, Set<Object> allMatIDs) {
		QFilter filter = new QFilter("createtype", "in", DIFF_ADJUSTBILL_CREATETYPE);
		filter.and("billstatus", "=", "C");
		filter.and("entryentity.accounttype", "=", AccountTypeEnum.STANDARDCOST.getValue());
		filter.and("costaccount", "=", paramEntry.getCostAccountId());
		DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(paramEntry.getCostAccountId());
		if (currentPeriod != null) {
			Date beginDate = currentPeriod.getDate("begindate");
			filter.and("entryentity.invbizdate", "<", beginDate);
		}
		filter.and("period", "=", paramEntry.getPeriodId());
		filter.and("bookdate", ">=", paramEntry.getStartDate());
		filter.and("bookdate", "<=", paramEntry.getEndDate());
		if ((calRangeId != null) && (calRangeId.longValue() != 0L)) {
			filter.and("entryentity.calrange", "=", calRangeId);
		}
		if ((allMatIDs != null) && (allMatIDs.size() > 0)) {
			filter.and("entryentity.material", "in", allMatIDs);
		}
		filter.and("ischargeoff", "=", Boolean.valueOf(false));
		filter.and("ischargeoffed", "=", Boolean.valueOf(false));
		DataSet oldDiffBillDataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_stdcostdiffbill",
				"entryentity.invbillid as invbillid,entryentity.invbillentryid as invbillentryid", filter.toArray(), null);
		return oldDiffBillDataSet;
	}

}
