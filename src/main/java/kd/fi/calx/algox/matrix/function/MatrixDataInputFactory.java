/*
 * Assembles the Input arrays a matrix-mode cost calculation reads: opening and current balances,
 * cost adjustment rows, cost records for grouping, bill updates and not-calculated checks, sort
 * results, group records and cost domain balances. The constructor loads the inventory scheme and
 * type ids flagged isforwardamount and builds one shared cost record row meta that several inputs
 * reuse. Each create method walks the ranges held by CalOutDataRangeHolder. For each range it
 * builds a QFilter from period, dates, cost account, calculation range and, for partial ranges,
 * material ids, then pairs it with a select string from the private field builders and a matching
 * row meta. The select strings give balance, adjustment and cost record rows shared aliases, told
 * apart by rowtype '0', '2' and '1'.
 */
package kd.fi.calx.algox.matrix.function;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.calx.algox.CalCulateOutParams;
import kd.fi.calx.algox.CalOutDataRangeHolder;
import kd.fi.calx.algox.CalOutDataRangeHolder.CalOutRange;
import kd.fi.calx.algox.DataInputFactory;
import kd.fi.calx.algox.accounttype.AccountTypeEnum;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.function.CommonInfo;
import kd.fi.calx.algox.helper.CBFieldsQueryHelper;
import kd.fi.calx.algox.helper.CalBalanceModelHelper;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;
import kd.fi.calx.algox.helper.CommonSettingHelper;
import kd.fi.calx.algox.matrix.helper.MatrixDesignCostHelper;
import kd.fi.calx.algox.util.CommonUtils;

/**
 * 获取物料核算系统算法所需要的数据
 */
public class MatrixDataInputFactory extends DataInputFactory {

	/**
	 * Key passed to the OrmInputs and most Algo.create calls built here; the constructor queries,
	 * queryBal and the grouprecord DataSet in createAllGroupData use the class name instead.
	 */
	private static final String ALGOKEY = "kd.fi.calx.algox.matrix.DataInputFactory";

	/**
	 * Handed to MatrixDesignCostHelper in createAllGroupData to build the calculation end-date
	 * filter for each cost record batch.
	 */
	private final CommonInfo commonInfo;

	/**
	 * Source of every range list iterated below: getMergeRangeListNoRangeId for balances and
	 * getCalOutRangeList for the other inputs. It also supplies the isNeedCalculatedLater switch
	 * that widens the period filters.
	 */
	private CalOutDataRangeHolder holder;

	/**
	 * Provides the dimension and calculation field lists spliced into the select strings; it must
	 * be set before buildBizRowMeta runs, since getCostRecordBizField reads it.
	 */
	private CBFieldsQueryHelper fieldHelper;

	/**
	 * Business types whose cost records are kept out of the cost record queries by a biztype
	 * not-in clause; read once per instance, and when null or empty no such clause is added.
	 */
	Set<Long> notUpdateBalBizTypeIds = CommonSettingHelper.getNotUpdBalBizType();

	/**
	 * Ids of bd_invtype rows with isforwardamount true, filled in the constructor; used as an
	 * in-list on invtype for balances and on entry.invtype for cost records.
	 */
	Set<Long> calInvTypeIds = new HashSet<>(16);

	// 有成本业务
	Set<Long> calInvSchemeIds = new HashSet<>(16);

	/**
	 * Row meta for cost record rows, built once by buildBizRowMeta from getCostRecordBizField and
	 * shared by createUpdateBillDataInput, createUpdateBillDataInputNoBookDate and
	 * createAllGroupData. getUpdateCostRecordBizField keeps the same aliases in the same order, so
	 * its rows read under this meta too.
	 */
	private RowMeta bizDataMeta;

	/**
	 * createtype values whose cost adjustment bills createCostAdjustBizDataInput excludes through
	 * a not-in clause.
	 */
	private final static String[] ADJUSTBILL_CREATETYPE = new String[]{"G", "H", "K"};

	/**
	 * Sets up the factory in a fixed order: mark matrix mode on the base, load the two
	 * isforwardamount id sets, then store fieldHelper and holder before building bizDataMeta,
	 * because the meta's select string reads fieldHelper.
	 */
	public MatrixDataInputFactory(CalOutDataRangeHolder holder, CalCulateOutParams param, CommonInfo commonInfo) {
		super(holder, param);
		super.isMatrix = true;
		this.commonInfo = commonInfo;
		// Loads the scheme ids; the finally block closes the DataSet even if reading a row fails.
		DataSet invSchemeDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_invscheme", "id",
				new QFilter("isforwardamount", "=", Boolean.TRUE).toArray(), null);
		try {
			for (Row row : invSchemeDS) {
				calInvSchemeIds.add(row.getLong("id"));
			}
		} finally {
			if (invSchemeDS != null) {
				invSchemeDS.close();
			}
		}
		DataSet invTypeDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_invtype", "id",
				new QFilter("isforwardamount", "=", Boolean.TRUE).toArray(), null);
		try {
			for (Row row : invTypeDS) {
				calInvTypeIds.add(row.getLong("id"));
			}
		} finally {
			if (invTypeDS != null) {
				invTypeDS.close();
			}
		}
		// Must come before buildBizRowMeta, whose select string calls
		// this.fieldHelper.getDimFileds.
		this.fieldHelper = new CBFieldsQueryHelper();
		this.holder = holder;
		buildBizRowMeta();
	}

	/**
	 * 获取余额数据
	 *
	 * @return
	 */
	@Override
	public Input[] createBalanceBizDataInput() {
		// Returns two inputs per merged range, one with balances carried in from earlier periods
		// and one with current-period balance rows. The filter has no calrange clause, so all
		// calculation ranges of the cost account are read. Only SPPRICE and WEIGHTAVG account
		// types and the forwarding inventory types pass.
		ArrayList<Input> inputList = new ArrayList<Input>();
		for (CalOutRange range : this.holder.getMergeRangeListNoRangeId()) {
			Integer period = range.getPeriod();
			Long costAccountId = range.getCostAccountId();
			QFilter filter = new QFilter("costaccount.id", "=", costAccountId);
			filter.and("invtype", "in", calInvTypeIds);
			filter.and("accounttype", "in",
					new String[]{AccountTypeEnum.SPPRICE.getValue(), AccountTypeEnum.WEIGHTAVG.getValue()});

			// Both branches add the same two period filters; the else branch narrows by material
			// first. With period 5, a row of period 3 and endperiod 9 matches the first filter, a
			// row of period 5 matches the second, and a row of period 3 and endperiod 4 matches
			// neither.
			if (range.isAllMaterial()) {
				// 上期结束
				QFilter lastPeriodFilter = filter.copy();
				lastPeriodFilter.and(new QFilter("period", "<", period));
				lastPeriodFilter.and("endperiod", ">=", period);
				// getBalanceBizField zeroes opening quantity and cost for current-period rows and
				// fills baseqty_out and actualcost_out only for them, so this input supplies
				// opening values and the next one supplies current issues.
				Input balInput = queryBal(range, period, lastPeriodFilter);
				inputList.add(balInput);
				// 本期接收与领用
				QFilter curPeriodFilter = filter.copy();
				curPeriodFilter.and(new QFilter("period", "=", period));
				Input recSedInput = queryBal(range, period, curPeriodFilter);
				inputList.add(recSedInput);
			} else {
				Set<Object> matIds = new HashSet<Object>();
				// The extra id keeps the in-list non-empty even when every material set of the
				// range is empty.
				matIds.add(1L);// 包含占位符
				for (Set<Object> materialids : range.getMaterialSetList()) {
					matIds.addAll(materialids);
				}
				QFilter mfilter = filter.copy();
				mfilter.and("material.id", "in", matIds);
				// 上期结束
				QFilter lastPeriodFilter = mfilter.copy();
				lastPeriodFilter.and(new QFilter("period", "<", period));
				lastPeriodFilter.and("endperiod", ">=", period);
				Input balInput = queryBal(range, period, lastPeriodFilter);
				inputList.add(balInput);
				// 本期接收与领用
				QFilter curPeriodFilter = mfilter.copy();
				curPeriodFilter.and(new QFilter("period", "=", period));
				Input recSedInput = queryBal(range, period, curPeriodFilter);
				inputList.add(recSedInput);
			}
		}
		return inputList.toArray(new Input[inputList.size()]);
	}

	/**
	 * Forces column types on the DataSet returned by the uncompress service, since that path has
	 * no balRowMeta: strings for rowtype, ordercol and queuetype, longs for the id columns,
	 * booleans for the flags and BigDecimal for quantities and costs. It changes the DataSet's own
	 * meta in place.
	 */
	private void setBalRowMeta(DataSet data) {
		data.getRowMeta().getField("rowtype").setDataType(DataType.StringType);
		data.getRowMeta().getField("createtype").setDataType(DataType.StringType);
		data.getRowMeta().getField("costaccounttype").setDataType(DataType.LongType);
		data.getRowMeta().getField("priceprecision").setDataType(DataType.IntegerType);
		data.getRowMeta().getField("ordercol").setDataType(DataType.StringType);
		data.getRowMeta().getField("calrangeid").setDataType(DataType.LongType);
		data.getRowMeta().getField("costrecordentryid").setDataType(DataType.LongType);
		data.getRowMeta().getField("bizbillid").setDataType(DataType.LongType);
		data.getRowMeta().getField("biztypeid").setDataType(DataType.LongType);
		data.getRowMeta().getField("bizbillentryid").setDataType(DataType.LongType);
		data.getRowMeta().getField("calentryid").setDataType(DataType.LongType);
		data.getRowMeta().getField("queuetype").setDataType(DataType.StringType);
		data.getRowMeta().getField("iscalculated").setDataType(DataType.BooleanType);
		data.getRowMeta().getField("isvoucher").setDataType(DataType.BooleanType);
		data.getRowMeta().getField("isfivoucher").setDataType(DataType.BooleanType);
		data.getRowMeta().getField("iscalculated").setDataType(DataType.BooleanType);
		data.getRowMeta().getField("ispresent").setDataType(DataType.BooleanType);
		data.getRowMeta().getField("billstatus").setDataType(DataType.StringType);
		data.getRowMeta().getField("periodid").setDataType(DataType.LongType);
		data.getRowMeta().getField("materialcost").setDataType(DataType.BigDecimalType);
		data.getRowMeta().getField("fee").setDataType(DataType.BigDecimalType);
		data.getRowMeta().getField("processcost").setDataType(DataType.BigDecimalType);
		data.getRowMeta().getField("manufacturecost").setDataType(DataType.BigDecimalType);
		data.getRowMeta().getField("resource").setDataType(DataType.BigDecimalType);
		data.getRowMeta().getField("beginqty").setDataType(DataType.BigDecimalType);
		data.getRowMeta().getField("baseqty").setDataType(DataType.BigDecimalType);
		data.getRowMeta().getField("actualcost").setDataType(DataType.BigDecimalType);
		data.getRowMeta().getField("cost").setDataType(DataType.BigDecimalType);
		data.getRowMeta().getField("begincost").setDataType(DataType.BigDecimalType);
	}

	/**
	 * Builds one balance input for the given filter. When the new balance model is active and the
	 * compression db parameter is on, rows come from the uncompress service through a cached
	 * DataSet. Otherwise an OrmInput reads the balance entity directly with balRowMeta. Both paths
	 * use the select string that getBalanceBizField builds for this period.
	 */
	private Input queryBal(CalOutRange range, Integer period, QFilter filter) {
		Input input = null;
		String balEntity = CalBalanceModelHelper.getBalanceEntityName(true);
		String balSels = getBalanceBizField(range.getPeriodId(), period);
		RowMeta balRowMeta = getBalRowMeta(balEntity, balSels);
		// 判断db参数是否开启余额压缩
		Boolean balCompress = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION);
		// Both conditions are required for the service path; the old balance model or a disabled
		// parameter falls through to the ORM read.
		if (CalBalanceModelHelper.isNewBalance() && balCompress) {
			String selects = getBalanceBizField(range.getPeriodId(), period);
			// Extra fields requested from the uncompress service. The later select references
			// several of them, such as costaccount.name, periodid.begindate and
			// baseunit.precision, so dropping one here breaks that select.
			Set<String> otherDims = new HashSet<String>(16);
			otherDims.add("id");
			otherDims.add("costaccount.name");
			otherDims.add("costaccount.calsystem");
			otherDims.add("costaccount.calpolicy");
			otherDims.add("costaccount.costtype");
			otherDims.add("costaccount.booktype"); // 账本类型
			otherDims.add("periodid.begindate");
			otherDims.add("calorg");
			otherDims.add("costaccount.calpolicy.currency");
			otherDims.add("costaccount.calpolicy.currency.amtprecision");
			otherDims.add("costaccount.calpolicy.currency.priceprecision");
			otherDims.add("calrange");
			otherDims.add("baseunit");
			otherDims.add("baseunit.precision");// 数量精度
			otherDims.add("costsubelement");
			// The service returns a cache id rather than rows; Algo.getCacheDataSet turns it back
			// into a DataSet, which is then projected to the balance columns and retyped.
			String cacheId = (String) DispatchServiceHelper.invokeBizService("fi", "cal", "CalBalUncompressService",
					"getBalancDataSetDetail",
					new Object[]{Boolean.FALSE, Boolean.FALSE, otherDims, Collections.singletonList(filter)});
			DataSet data = Algo.getCacheDataSet(cacheId).toDataSet(Algo.create(this.getClass().getName()), true);
			data = data.select(selects);
			setBalRowMeta(data);
			input = new DataSetInput(data, (RowMeta) data.getRowMeta());
		} else {
			// balRowMeta is used only on this path; the service path retypes its DataSet with
			// setBalRowMeta instead.
			input = new OrmInput(MatrixDataInputFactory.ALGOKEY, balEntity, balSels, filter.toArray(), balRowMeta);
		}
		return input;
	}

	/**
	 * 获取成本调整单数据
	 *
	 * @return
	 */
	@Override
	public Input[] createCostAdjustBizDataInput() {
		// Delegates with no extra filter.
		return createCostAdjustBizDataInput(null);
	}

	/**
	 * Returns one adjustment input per calculation range from cal_costadjust_subentity. With
	 * isNeedCalculatedLater the filter keeps the range's period and every later one from the start
	 * date on, with no upper date bound; otherwise it stays within the range's period between
	 * start and end dates. Only difftype B bills with SPPRICE or WEIGHTAVG entries and a
	 * createtype outside G, H and K pass, and otherFilter is ANDed last.
	 */
	public Input[] createCostAdjustBizDataInput(QFilter otherFilter) {
		ArrayList<Input> inputList = new ArrayList<Input>();
		for (CalOutRange range : this.holder.getCalOutRangeList()) {
			Long costAccountId = range.getCostAccountId();
			QFilter filter = null;
			if (this.holder.isNeedCalculatedLater()) {
				filter = new QFilter("period.id", ">=", range.getPeriodId());
				filter.and("bookdate", ">=", range.getStartDate());
			} else {
				filter = new QFilter("period.id", "=", range.getPeriodId());
				filter.and("bookdate", ">=", range.getStartDate());
				filter.and("bookdate", "<=", range.getEndDate());
			}
			filter.and("costaccount.id", "=", costAccountId);
			filter.and("entryentity.calrange", "=", range.getCalRangeId());
			filter.and("createtype", "not in", ADJUSTBILL_CREATETYPE);
			filter.and("difftype", "=", "B");
			filter.and("entryentity.accounttype", "in",
					new String[]{AccountTypeEnum.SPPRICE.getValue(), AccountTypeEnum.WEIGHTAVG.getValue()});
			filter.and(otherFilter);
			if (range.isAllMaterial()) {
				// getAdjRowMeta rebuilds the meta from getCostAdjustBizField on each call, so each
				// range gets its own instance.
				RowMeta adjRowMeta = getAdjRowMeta();
				OrmInput adjInput = new OrmInput(MatrixDataInputFactory.ALGOKEY, "cal_costadjust_subentity",
						getCostAdjustBizField(), filter.toArray(), adjRowMeta);
				inputList.add(adjInput);
			} else {
				Set<Object> matIds = new HashSet<Object>();
				// Same placeholder as in the balance input, keeping the in-list on
				// entryentity.material.id non-empty.
				matIds.add(1L);// 包含占位符
				for (Set<Object> materialids : range.getMaterialSetList()) {
					matIds.addAll(materialids);
				}
				QFilter mFilter = filter.copy();
				mFilter.and("entryentity.material.id", "in", matIds);
				RowMeta adjRowMeta = getAdjRowMeta();
				OrmInput adjInput = new OrmInput(MatrixDataInputFactory.ALGOKEY, "cal_costadjust_subentity",
						getCostAdjustBizField(), mFilter.toArray(), adjRowMeta);
				inputList.add(adjInput);
			}
		}
		return inputList.toArray(new Input[inputList.size()]);
	}

	/**
	 * Select string for split cost records. Quantities and amounts are multiplied by signnum, so
	 * their sign follows the entry's direction. For ordercol, queuetype '0' with a positive signed
	 * quantity gives '1', queuetype '0' with a negative one gives '2', queuetype '1' with a
	 * positive one gives '2', and anything else gives '1'. For example, queuetype '1' with baseqty
	 * 4 and signnum 1 gives 4 > 0, so '2'. calrangeid, costrecordentryid and incostadjustentryid
	 * are the constant 0L here.
	 */
	@Override
	protected String getSplitCostRecordField() {
		StringBuilder sb = new StringBuilder();
		sb.append("costaccount,");
		sb.append("costaccount.booktype as costaccounttype,");
		sb.append("id,");
		sb.append("invscheme.zerocost as invzerocost,");
		sb.append("entry.id as entryid,");
		sb.append("entry.isrework as isrework,");
		sb.append("entry.calentryid as calentryid,");
		sb.append("entry.ancestorentryid as ancestorentryid,");
		sb.append("entry.fatherentryid as parentid,");
		sb.append("period as periodid,");
		sb.append("isvoucher,");
		sb.append("issplitcreate,");
		sb.append("issplit,");
		sb.append("isinitbill,");
		sb.append("ischargeoff,");
		sb.append("ischargeoffed,");
		sb.append("writeofftype,");
		// The trailing comma and space let the helper's field list follow directly; the next
		// append opens with a comma to close that list.
		sb.append("entry.material as material, ");
		sb.append(this.fieldHelper.getAllCalFields("cal_costrecord_subentity"));
		sb.append(",entry.baseqty*entry.signnum as baseqty,");
		sb.append("entry.queuetype as queuetype,");
		sb.append("entry.signnum as signnum,");
		sb.append("entry.accounttype as accounttype,");
		sb.append("entry.iscalculated as iscalculated,");
		sb.append("issubbillinvoiceverify,");
		sb.append("writeoffperiod,");
		sb.append("writeoffendperiod,");
		sb.append("writeoffstatus,");
		sb.append("entry.writeoffid as writeoffid,");
		sb.append("invscheme.bizdirection as invbizdirection,");
		sb.append("localcurrency,");
		sb.append("localcurrency.amtprecision as amtprecision,");
		sb.append("localcurrency.priceprecision as priceprecision,");
		sb.append("costaccount.calsystem as calsystem,");
		sb.append("costaccount.calpolicy as calpolicy,");
		sb.append("costaccount.calpolicy.exratetable as exratetable,");
		sb.append("costaccount.calpolicy.convertmode as convertmode,");
		sb.append("entry.actualcost*entry.signnum as actualcost,");
		sb.append("entry.materialcost*entry.signnum as materialcost,");
		sb.append("entry.fee*entry.signnum as fee,");
		sb.append("entry.processcost*entry.signnum as processcost,");
		sb.append("entry.manufacturecost*entry.signnum as manufacturecost,");
		sb.append("entry.resource*entry.signnum as resource,");
		sb.append("billno,");
		sb.append("entry.costpricesource as costpricesource,");
		sb.append("null as costpricesourcetype,");
		sb.append("entry.designatedcost as designatedcost,");
		sb.append("entry.seq as entryseq,");
		sb.append("0L as calrangeid,");
		sb.append("entry.baseunit as baseunit,");
		sb.append("entry.baseunit.precision as qtyprecision,");
		sb.append("case when entry.queuetype = '0' and entry.baseqty*entry.signnum > 0 then '1' ").append(
				"when entry.queuetype = '0' and entry.baseqty*entry.signnum < 0 then '2' ").append(
				"when entry.queuetype = '1' and entry.baseqty*entry.signnum > 0 then '2' ").append(
				"else '1' end as ordercol,");
		sb.append("0L as costrecordentryid,");
		sb.append("bizentityobject,");
		sb.append("0L as incostadjustentryid,");
		sb.append("entry.entrystatus as entrystatus,");
		sb.append("entry.subentrycostelement.costsubelement as elementid,");
		sb.append("entry.subentrycostelement.sub_actualcost*entry.signnum as cost");
		return sb.toString();
	}

	/**
	 * Builds the adjustment row meta from the same select string the inputs query, then forces
	 * types on literal and derived columns. The '0' flags become booleans, the 0.0 amounts
	 * BigDecimal, the 0L ids Long, and the quoted text columns String.
	 */
	private RowMeta getAdjRowMeta() {
		RowMeta adjRowMeta = ORM.create().createRowMeta("cal_costadjust_subentity", getCostAdjustBizField());
		adjRowMeta.getField("isfivoucher").setDataType(DataType.BooleanType);
		adjRowMeta.getField("ispresent").setDataType(DataType.BooleanType);
		adjRowMeta.getField("iscalculated").setDataType(DataType.BooleanType);
		adjRowMeta.getField("unitactualcost").setDataType(DataType.BigDecimalType);
		adjRowMeta.getField("sub_unitactualcost").setDataType(DataType.BigDecimalType);
		adjRowMeta.getField("unitmaterialcost").setDataType(DataType.BigDecimalType);
		adjRowMeta.getField("unitfee").setDataType(DataType.BigDecimalType);
		adjRowMeta.getField("unitmanufacturecost").setDataType(DataType.BigDecimalType);
		adjRowMeta.getField("unitresource").setDataType(DataType.BigDecimalType);
		adjRowMeta.getField("unitprocesscost").setDataType(DataType.BigDecimalType);
		adjRowMeta.getField("oricost").setDataType(DataType.BigDecimalType);
		adjRowMeta.getField("orimaterialcost").setDataType(DataType.BigDecimalType);
		adjRowMeta.getField("isRework").setDataType(DataType.BooleanType);
		adjRowMeta.getField("bizentityobject").setDataType(DataType.StringType);
		adjRowMeta.getField("issubbillinvoiceverify").setDataType(DataType.BooleanType);
		adjRowMeta.getField("baseqty_out").setDataType(DataType.BigDecimalType);
		adjRowMeta.getField("actualcost_out").setDataType(DataType.BigDecimalType);
		adjRowMeta.getField("calbilltype").setDataType(DataType.StringType);
		adjRowMeta.getField("billtypenum").setDataType(DataType.StringType);
		adjRowMeta.getField("billtypename").setDataType(DataType.StringType);
		adjRowMeta.getField("biztypeid").setDataType(DataType.LongType);
		adjRowMeta.getField("calentryid").setDataType(DataType.LongType);
		adjRowMeta.getField("rowtype").setDataType(DataType.StringType);
		adjRowMeta.getField("baseqty").setDataType(DataType.BigDecimalType);
		adjRowMeta.getField("materialcost").setDataType(DataType.BigDecimalType);
		adjRowMeta.getField("fee").setDataType(DataType.BigDecimalType);
		adjRowMeta.getField("processcost").setDataType(DataType.BigDecimalType);
		adjRowMeta.getField("manufacturecost").setDataType(DataType.BigDecimalType);
		adjRowMeta.getField("resource").setDataType(DataType.BigDecimalType);
		adjRowMeta.getField("oricost").setDataType(DataType.BigDecimalType);
		adjRowMeta.getField("orimaterialcost").setDataType(DataType.BigDecimalType);
		adjRowMeta.getField("cost").setDataType(DataType.BigDecimalType);
		adjRowMeta.getField("baseqty_out").setDataType(DataType.BigDecimalType);
		adjRowMeta.getField("actualcost_out").setDataType(DataType.BigDecimalType);
		adjRowMeta.getField("ordercol").setDataType(DataType.StringType);
		adjRowMeta.getField("entrystatus").setDataType(DataType.StringType);
		adjRowMeta.getField("fixedoutcost").setDataType(DataType.BigDecimalType);
		adjRowMeta.getField("fixedincost").setDataType(DataType.BigDecimalType);
		adjRowMeta.getField("begincost").setDataType(DataType.BigDecimalType);
		adjRowMeta.getField("beginqty").setDataType(DataType.BigDecimalType);
		adjRowMeta.getField("inqty").setDataType(DataType.BigDecimalType);
		adjRowMeta.getField("outqty").setDataType(DataType.BigDecimalType);
		adjRowMeta.getField("fixedoutqty").setDataType(DataType.BigDecimalType);
		adjRowMeta.getField("fixedinqty").setDataType(DataType.BigDecimalType);
		adjRowMeta.getField("costpricesource").setDataType(DataType.StringType);
		adjRowMeta.getField("designatedcost").setDataType(DataType.BooleanType);
		adjRowMeta.getField("invzerocost").setDataType(DataType.BooleanType);
		// Looked up with false and null-checked because getCostAdjustBizField adds this column
		// only when the costrec_add_price parameter is set.
		Field addPriceField = adjRowMeta.getField("addPriceField", false);
		if (addPriceField != null) {
			addPriceField.setDataType(DataType.BigDecimalType);
		}
		adjRowMeta.getField("maxrowbillid").setDataType(DataType.LongType);
		adjRowMeta.getField("maxrowentryid").setDataType(DataType.LongType);
		adjRowMeta.getField("needzeroprice").setDataType(DataType.IntegerType);
		return adjRowMeta;
	}

	/**
	 * 获取业务单据数据
	 *
	 * @param qfilter 附加过滤条件
	 * @return
	 */
	public Input[] createUpdateBillDataInput(QFilter qfilter) {
		// Builds cost record inputs for updating bill costs, one per calculation range, selected
		// with getUpdateCostRecordBizField, which reports actualcost as 0.0. Rows must have
		// billstatus C and must be neither initial nor split-created. They need forwarding schemes
		// and inventory types, SPPRICE or WEIGHTAVG account types and no excluded business type.
		// qfilter, when not null, is ANDed on.
		ArrayList<Input> inputList = new ArrayList<Input>();
		Algo algo = Algo.create(MatrixDataInputFactory.ALGOKEY);
		for (CalOutRange range : this.holder.getCalOutRangeList()) {
			QFilter filter = null;
			// isNeedCalculatedLater drops the end-date bound and widens the period to the range's
			// period and later, the same rule as the adjustment input.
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
			filter.and("invscheme", "in", calInvSchemeIds);
			filter.and("entry.invtype", "in", calInvTypeIds);
			filter.and("entry.accounttype", "in",
					new String[]{AccountTypeEnum.SPPRICE.getValue(), AccountTypeEnum.WEIGHTAVG.getValue()});
			// A null or empty exclusion set adds no biztype clause, so every business type passes.
			if (notUpdateBalBizTypeIds != null && !notUpdateBalBizTypeIds.isEmpty()) {
				filter.and("biztype", "not in", notUpdateBalBizTypeIds);
			}
			QFilter billStatusf = new QFilter("billstatus", "=", "C");
			filter.and(billStatusf);
			if (qfilter != null) {
				filter.and(qfilter);
			}
			if (range.isAllMaterial()) {
				inputList.add(new OrmInput(MatrixDataInputFactory.ALGOKEY, "cal_costrecord_subentity",
						getUpdateCostRecordBizField(), filter.toArray(), this.bizDataMeta));
			} else {
				// matIds holds exactly the union of the range's material sets.
				Set<Object> matIds = new HashSet<Object>();
				for (Set<Object> materialids : range.getMaterialSetList()) {
					matIds.addAll(materialids);
				}
				filter.and("entry.material.id", "in", matIds);
				inputList.add(new OrmInput(MatrixDataInputFactory.ALGOKEY, "cal_costrecord_subentity",
						getUpdateCostRecordBizField(), filter.toArray(), this.bizDataMeta));
			}
		}
		// An empty input with bizDataMeta is always appended, so the returned array holds at least
		// one input with the cost record schema even when the holder has no ranges.
		DataSet emptySet = algo.createDataSet(new ArrayList<>(), this.bizDataMeta);
		inputList.add(new DataSetInput(emptySet, this.bizDataMeta));
		return inputList.toArray(new Input[inputList.size()]);
	}

	/**
	 * Applies the same range and filter rules as createUpdateBillDataInput but selects only each
	 * entry id as notcalentryid, under a local meta built for that one column. The local
	 * bizDataMeta hides the field of the same name.
	 */
	public Input[] createNotCalCostRecInput(QFilter qfilter) {
		ArrayList<Input> inputList = new ArrayList<Input>(16);
		Algo algo = Algo.create(MatrixDataInputFactory.ALGOKEY);
		String notCalSels = getNotCalSels();
		RowMeta bizDataMeta = ORM.create().createRowMeta("cal_costrecord_subentity", notCalSels);

		for (CalOutRange range : this.holder.getCalOutRangeList()) {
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
			filter.and("invscheme", "in", calInvSchemeIds);
			filter.and("entry.invtype", "in", calInvTypeIds);
			filter.and("entry.accounttype", "in",
					new String[]{AccountTypeEnum.SPPRICE.getValue(), AccountTypeEnum.WEIGHTAVG.getValue()});
			if (notUpdateBalBizTypeIds != null && !notUpdateBalBizTypeIds.isEmpty()) {
				filter.and("biztype", "not in", notUpdateBalBizTypeIds);
			}
			QFilter billStatusf = new QFilter("billstatus", "=", "C");
			filter.and(billStatusf);
			if (qfilter != null) {
				filter.and(qfilter);
			}
			if (range.isAllMaterial()) {
				inputList.add(new OrmInput(MatrixDataInputFactory.ALGOKEY, "cal_costrecord_subentity", notCalSels,
						filter.toArray(), bizDataMeta));
			} else {
				Set<Object> matIds = new HashSet<Object>(16);
				for (Set<Object> materialids : range.getMaterialSetList()) {
					matIds.addAll(materialids);
				}
				filter.and("entry.material.id", "in", matIds);
				inputList.add(new OrmInput(MatrixDataInputFactory.ALGOKEY, "cal_costrecord_subentity", notCalSels,
						filter.toArray(), bizDataMeta));
			}
		}
		// Same trailing empty input as createUpdateBillDataInput, so the array is never empty.
		DataSet emptySet = algo.createDataSet(new ArrayList<>(16), bizDataMeta);
		inputList.add(new DataSetInput(emptySet, bizDataMeta));
		return inputList.toArray(new Input[inputList.size()]);
	}

	/**
	 * The single column that createNotCalCostRecInput both selects and builds its meta from.
	 */
	private String getNotCalSels() {
		return "entry.id as notcalentryid";
	}

	/**
	 * 获取业务单据数据
	 *
	 * @param qfilter 附加过滤条件
	 * @return
	 */
	public Input[] createUpdateBillDataInputNoBookDate(QFilter qfilter) {
		// Unlike createUpdateBillDataInput, it adds no period, date, cost account, calculation
		// range or issplitcreate clause, so qfilter alone scopes the records. It returns exactly
		// one input and no empty placeholder.
		ArrayList<Input> inputList = new ArrayList<Input>();
		Algo.create(MatrixDataInputFactory.ALGOKEY);
		QFilter filter = new QFilter("isinitbill", "=", Boolean.FALSE);
		filter.and("invscheme", "in", calInvSchemeIds);
		filter.and("entry.invtype", "in", calInvTypeIds);
		filter.and("entry.accounttype", "in",
				new String[]{AccountTypeEnum.SPPRICE.getValue(), AccountTypeEnum.WEIGHTAVG.getValue()});
		if (notUpdateBalBizTypeIds != null && !notUpdateBalBizTypeIds.isEmpty()) {
			filter.and("biztype", "not in", notUpdateBalBizTypeIds);
		}
		QFilter billStatusf = new QFilter("billstatus", "=", "C");
		filter.and(billStatusf);
		filter.and(qfilter);
		inputList.add(new OrmInput(MatrixDataInputFactory.ALGOKEY, "cal_costrecord_subentity",
				getUpdateCostRecordBizField(), filter.toArray(), this.bizDataMeta));
		return inputList.toArray(new Input[inputList.size()]);
	}

	/**
	 * Turns group records into cost record inputs. Group entries come from the business group
	 * DataSet or from cal_account_grouprecord read in batches of 100000 ids. The entries are then
	 * walked and batched again by cost record entry id, with each batch becoming one OrmInput on
	 * cal_costrecord_subentity under bizDataMeta. Each batch also collects its cost accounts, the
	 * latest period end date and the earliest book date to narrow that query.
	 */
	@Override
	public Input[] createAllGroupData() {
		Date maxDate = null;
		Date minDate = null;
		Set<Long> costAccountIds = new HashSet<Long>(16);
		// 组合id
		DataSet entryIdSet = null;
		if (this.isBizGroup) {
			// Renames the business group columns to the entryentity.* names the ORM path yields,
			// so the loop below reads one set of names.
			String selectField = "costrecordentryid as entryentity.costrecordentryid,costaccount as entryentity.costaccount,"
					+ "bookdate as entryentity.bookdate,period as entryentity.period"
					+ ",periodenddate as entryentity.period.enddate";
			entryIdSet = getBizGroupDS();
			entryIdSet = entryIdSet.select(selectField);
		} else {
			Set<Long> tempGIds = new HashSet<>(16);
			List<Input> accountGroupRecordList = new ArrayList<>(16);
			// Every 100000 ids become one OrmInput and the set restarts; ids left after the loop
			// go into a last input. With 250000 ids this gives inputs of 100000, 100000 and 50000.
			for (Long gId : getGroupRecordIdSet()) {
				tempGIds.add(gId);
				if (tempGIds.size() >= 100000) {
					accountGroupRecordList.add(new OrmInput(MatrixDataInputFactory.ALGOKEY, "cal_account_grouprecord",
							"entryentity.costrecordentryid,entryentity.costaccount,entryentity.bookdate,"
									+ "entryentity.period,entryentity.period.enddate",
							new QFilter("id", "in", tempGIds).toArray()));
					tempGIds = new HashSet<>(100000);
				}
			}
			accountGroupRecordList.add(new OrmInput(MatrixDataInputFactory.ALGOKEY, "cal_account_grouprecord",
					"entryentity.costrecordentryid,entryentity.costaccount,entryentity.bookdate,entryentity.period,entryentity.period.enddate",
					new QFilter("id", "in", tempGIds).toArray()));
			entryIdSet = Algo.create(this.getClass().getName())
					.createDataSet(accountGroupRecordList.toArray(new OrmInput[0]));
		}

		RowMeta RowMeta = getBizDataMeta();
		Set<Long> tempGIds = new HashSet<>(16);
		List<Input> costRecordList = new ArrayList<>(16);
		while (entryIdSet.hasNext()) {
			Row row = entryIdSet.next();
			Long costrecordentryid = row.getLong("entryentity.costrecordentryid");
			Date endDate = row.getDate("entryentity.period.enddate");
			Date bookDate = row.getDate("entryentity.bookdate");
			Long costaccountid = row.getLong("entryentity.costaccount");
			costAccountIds.add(costaccountid);
			tempGIds.add(costrecordentryid);
			// maxDate tracks the latest period end date in the batch and becomes the upper
			// bookdate bound. minDate tracks the earliest non-null book date and becomes the lower
			// bound only when getNewGroup is true.
			if (maxDate == null || maxDate.compareTo(endDate) < 0) {
				maxDate = endDate;
			}
			if (bookDate != null) {
				if (minDate == null || minDate.after(bookDate)) {
					minDate = bookDate;
				}
			}
			// On reaching 100000 entry ids the batch is flushed and every accumulator is reset,
			// dates included, so each input's date and account bounds cover only its own entries.
			if (tempGIds.size() >= 100000) {
				// Batch filter: the collected entry ids, records that are not split-created, the
				// collected cost accounts, and book dates up to the latest period end date.
				QFilter filter = new QFilter("entry.id", "in", tempGIds);
				filter = filter.and("issplitcreate", "=", Boolean.FALSE);
				filter = filter.and("costaccount", "in", costAccountIds);
				filter = filter.and("bookdate", "<=", maxDate);
				if (this.getNewGroup()) {
					filter = filter.and("bookdate", ">=", minDate);
				}
				// A fresh helper is created per batch, and its end-date filter built from
				// commonInfo is ANDed onto the batch filter.
				QFilter calEndDateFilter = new MatrixDesignCostHelper().getCalEndDateFilter(this.commonInfo);
				filter.and(calEndDateFilter);
				costRecordList.add(new OrmInput(MatrixDataInputFactory.ALGOKEY, "cal_costrecord_subentity",
						getCostRecordBizField(), filter.toArray(), RowMeta));
				tempGIds = new HashSet<>(100000);
				costAccountIds = new HashSet<Long>(16);
				maxDate = null;
				minDate = null;
			}
		}
		if (!this.isBizGroup) {
			entryIdSet.close();
		}
		// Flushes the remaining entries with the same filter rules as a full batch.
		QFilter filter = new QFilter("entry.id", "in", tempGIds);
		filter = filter.and("issplitcreate", "=", Boolean.FALSE);
		filter = filter.and("costaccount", "in", costAccountIds);
		filter = filter.and("bookdate", "<=", maxDate);
		if (this.getNewGroup()) {
			filter = filter.and("bookdate", ">=", minDate);
		}
		QFilter calEndDateFilter = new MatrixDesignCostHelper().getCalEndDateFilter(this.commonInfo);
		filter.and(calEndDateFilter);
		costRecordList.add(new OrmInput(MatrixDataInputFactory.ALGOKEY, "cal_costrecord_subentity",
				getCostRecordBizField(), filter.toArray(), RowMeta));

		return costRecordList.toArray(new OrmInput[0]);
	}

	/**
	 * 获取出库排序结果
	 */
	@Override
	public Input[] createOutSortInput() {
		// Reads cal_sortresult with its dimension fields plus sort, group and range columns, one
		// input per calculation range. Each input is filtered by cost account and calculation
		// range, and by material when the range does not cover all materials. No period filter is
		// applied.
		QFilter filter = null;
		ArrayList<Input> inputList = new ArrayList<Input>(16);
		StringBuilder sb = new StringBuilder();
		String selectFields = this.fieldHelper.getDimFileds("cal_sortresult", false);
		sb.append(selectFields);
		sb.append(",id as sortid,groupno,sortlistid,period as periodid,calrange as calrangeid,costaccount,headcalorg as calorg");
		for (CalOutRange range : this.holder.getCalOutRangeList()) {
			if (filter != null) {
				filter = filter.and("costaccount.id", "=", range.getCostAccountId());
			} else {
				filter = new QFilter("costaccount.id", "=", range.getCostAccountId());
			}
			filter.and(new QFilter("calrange.id", "=", range.getCalRangeId()));
			if (!range.isAllMaterial()) {
				Set<Object> matIds = new HashSet<Object>();
				for (Set<Object> materialids : range.getMaterialSetList()) {
					matIds.addAll(materialids);
				}
				filter.and("material", "in", matIds);
			}
			inputList.add(new OrmInput(MatrixDataInputFactory.ALGOKEY, "cal_sortresult", sb.toString(),
					filter != null ? filter.toArray() : null));
			filter = null;
		}
		return inputList.toArray(new Input[inputList.size()]);
	}

	/**
	 * Projects the business group DataSet to the group columns, renaming costrecordentryid to
	 * groupcostrecordentryid.
	 */
	public DataSet getGroupRecordDataSetByBiz() {
		DataSet groupDataSet = getBizGroupDS();
		groupDataSet = groupDataSet.select(
				"groupid,iscompleted,costrecordentryid as groupcostrecordentryid,type,bizbillid,bookdate,period,"
						+ "periodenddate");
		return groupDataSet;
	}

	/**
	 * Returns a single input with the same column names whichever source is used: the business
	 * group DataSet when isBizGroup is set, otherwise createBillGroupDataSet with entryentity
	 * fields aliased to match.
	 */
	public Input[] getGroupRecordDataSet() {
		if (this.isBizGroup) {
			DataSet groupDataSet = getBizGroupDS();
			groupDataSet = groupDataSet.select(
					"groupid,iscompleted,costrecordentryid as groupcostrecordentryid,type,bizbillid,bookdate,period,"
							+ "periodenddate");
			return new Input[]{new DataSetInput(groupDataSet)};
		}

		String selectFields = "id as groupid,iscompleted,"
				+ "entryentity.costrecordentryid as groupcostrecordentryid," + "entryentity.type as type,"
				+ "entryentity.bizbillid as bizbillid,"
				+ "entryentity.bookdate as bookdate,"
				+ "entryentity.period as period,"
				+ "entryentity.period.enddate as periodenddate";
		DataSet groupDataDs = createBillGroupDataSet(selectFields);
		return new Input[]{new DataSetInput(groupDataDs)};
	}

	// 提供给算法计算获取的业务数据
	private String getCostRecordBizField() {
		// Select string behind bizDataMeta and the grouped cost record inputs. rowtype is '1',
		// against '0' for balances and '2' for adjustments, and amounts and quantities are
		// multiplied by signnum. ordercol is '1' for queuetype '0' with a positive signed quantity
		// and '3' for queuetype '0' negative or queuetype '1' positive; anything else gives '1'.
		// For example, queuetype '0' with baseqty 10 and signnum -1 gives -10, so '3'.
		StringBuilder sb = new StringBuilder();
		String addPriceField = getAddPriceField();
		sb.append("id,billno,entry.id as entryid,calorg,costaccount,costaccount.name as costaccountname,");
		sb.append("costaccount.calsystem as calsystem,costaccount.calpolicy as calpolicy,");
		sb.append("costaccount.costtype as costtype,");
		sb.append("costaccount.booktype as costaccounttype,calbilltype,bookdate as bizdate,auditdate,");
		sb.append("billno as billnumber,billtype.number as billtypenum,billtype.name as billtypename,");
		sb.append("id as bizbillid,biztype as biztypeid,entry.id as bizbillentryid,");
		sb.append("entry.calentryid as calentryid,");
		sb.append(this.fieldHelper.getDimFileds("cal_costrecord")).append(",");
		sb.append("'1' as rowtype,");
		sb.append("entry.queuetype as queuetype,");
		sb.append("entry.signnum as signnum,");
		sb.append("entry.iscalculated as iscalculated,");
		sb.append("period as periodid,");
		sb.append("entry.baseqty*entry.signnum as baseqty,");
		sb.append("localcurrency,");
		sb.append("localcurrency.amtprecision as amtprecision,");
		sb.append("localcurrency.priceprecision as priceprecision,");
		sb.append("isvoucher,isfivoucher,entry.ispresent as ispresent,billstatus,' ' as createtype,");
		sb.append("entry.actualcost*entry.signnum as actualcost,");
		sb.append("entry.materialcost*entry.signnum as materialcost,");
		sb.append("entry.fee*entry.signnum as fee,");
		sb.append("entry.processcost*entry.signnum as processcost,");
		sb.append("entry.manufacturecost*entry.signnum as manufacturecost,");
		sb.append("entry.resource*entry.signnum as resource,");
		sb.append("entry.seq as entryseq,");
		sb.append("entry.calrange as calrangeid,");
		sb.append("entry.baseunit as baseunit,");
		sb.append("entry.baseunit.precision as qtyprecision,");
		sb.append(
				"case when entry.queuetype = '0' and entry.baseqty*entry.signnum > 0 then '1' when entry.queuetype = '0' and entry.baseqty*entry.signnum < 0 then '3' when entry.queuetype = '1' and entry.baseqty*entry.signnum > 0 then '3' else '1' end as ordercol,");
		sb.append("0L as costrecordentryid,");
		sb.append("entry.entrystatus as entrystatus,");
		sb.append("entry.subentrycostelement.costsubelement as subelementid,");
		sb.append("entry.subentrycostelement.costsubelement.type as elementtype,");
		sb.append("entry.subentrycostelement.sub_actualcost*entry.signnum as cost,");
		// The opening, fixed and in/out columns are zero literals here, matching columns that
		// balance and adjustment rows also carry.
		sb.append("0.0 as fixedoutcost,0.0 as fixedincost,0.0 as begincost,0.0 as beginqty,0.0 as inqty,0.0 as fixedinqty,0.0 as outqty,0.0 as fixedoutqty,");
		sb.append("entry.unitactualcost as unitactualcost,");
		sb.append("entry.subentrycostelement.sub_unitactualcost as sub_unitactualcost,");
		sb.append("entry.unitmaterialcost as unitmaterialcost,");
		sb.append("entry.unitfee as unitfee,");
		sb.append("entry.unitmanufacturecost as unitmanufacturecost,");
		sb.append("entry.unitresource as unitresource,");
		sb.append("entry.unitprocesscost as unitprocesscost,");
		sb.append("entry.costdomainkey as domainid,");
		sb.append("entry.subentrycostelement.sub_actualcost*entry.signnum as oricost,");
		// addPriceField is either empty or opens with its own comma, so it slots in right after
		// orimaterialcost.
		sb.append("entry.materialcost*entry.signnum as orimaterialcost").append(addPriceField).append(",");
		sb.append("entry.isrework isRework,");
		sb.append("bizentityobject,issubbillinvoiceverify,");
		sb.append("0 as baseqty_out,0 as actualcost_out,");
		sb.append("entry.costpricesource as costpricesource,");
		sb.append("entry.designatedcost designatedcost,");
		sb.append("invscheme.zerocost as invzerocost,");// 零成本入库
		sb.append("0L as maxrowbillid,");
		sb.append("0L as maxrowentryid,");
		sb.append("0 as needzeroprice"); // 零价格
		return sb.toString();
	}

	// 重算更新单据成本时候的filed，去除actualcost
	private String getUpdateCostRecordBizField() {
		// Uses the same aliases in the same order as getCostRecordBizField, so bizDataMeta
		// applies. The only change in value is actualcost, selected as the literal 0.0 instead of
		// the signed entry cost.
		StringBuilder sb = new StringBuilder();
		String addPriceField = getAddPriceField();
		sb.append("id,billno,entry.id as entryid,calorg,costaccount,costaccount.name as costaccountname,");
		sb.append("costaccount.calsystem as calsystem,costaccount.calpolicy as calpolicy,");
		sb.append("costaccount.costtype as costtype,");
		sb.append("costaccount.booktype as costaccounttype,calbilltype,bookdate as bizdate,auditdate,");
		sb.append("billno as billnumber,billtype.number as billtypenum,billtype.name as billtypename,");
		sb.append("id as bizbillid,biztype as biztypeid,entry.id as bizbillentryid,");
		sb.append("entry.calentryid as calentryid,");
		sb.append(this.fieldHelper.getDimFileds("cal_costrecord")).append(",");
		sb.append("'1' as rowtype,");
		sb.append("entry.queuetype as queuetype,");
		sb.append("entry.signnum as signnum,");
		sb.append("entry.iscalculated as iscalculated,");
		sb.append("period as periodid,");
		sb.append("entry.baseqty*entry.signnum as baseqty,");
		sb.append("localcurrency,");
		sb.append("localcurrency.amtprecision as amtprecision,");
		sb.append("localcurrency.priceprecision as priceprecision,");
		sb.append("isvoucher,isfivoucher,entry.ispresent as ispresent,billstatus,' ' as createtype,");
		sb.append("0.0 as actualcost," + "entry.materialcost*entry.signnum as materialcost,");
		sb.append("entry.fee*entry.signnum as fee,");
		sb.append("entry.processcost*entry.signnum as processcost,");
		sb.append("entry.manufacturecost*entry.signnum as manufacturecost,");
		sb.append("entry.resource*entry.signnum as resource,");
		sb.append("entry.seq as entryseq,");
		sb.append("entry.calrange as calrangeid,");
		sb.append("entry.baseunit as baseunit,");
		sb.append("entry.baseunit.precision as qtyprecision,");
		sb.append(
				"case when entry.queuetype = '0' and entry.baseqty*entry.signnum > 0 then '1' when entry.queuetype = '0' and entry.baseqty*entry.signnum < 0 then '3' when entry.queuetype = '1' and entry.baseqty*entry.signnum > 0 then '3' else '1' end as ordercol,");
		sb.append("0L as costrecordentryid,");
		sb.append("entry.entrystatus as entrystatus,");
		sb.append("entry.subentrycostelement.costsubelement as subelementid,");
		sb.append("entry.subentrycostelement.costsubelement.type as elementtype,");
		sb.append("entry.subentrycostelement.sub_actualcost*entry.signnum as cost,");
		sb.append("0.0 as fixedoutcost,0.0 as fixedincost,0.0 as begincost,0.0 as beginqty,0.0 as inqty,0.0 as fixedinqty,0.0 as outqty,0.0 as fixedoutqty,");
		sb.append("entry.unitactualcost as unitactualcost,");
		sb.append("entry.subentrycostelement.sub_unitactualcost as sub_unitactualcost,");
		sb.append("entry.unitmaterialcost as unitmaterialcost,");
		sb.append("entry.unitfee as unitfee,");
		sb.append("entry.unitmanufacturecost as unitmanufacturecost,");
		sb.append("entry.unitresource as unitresource,");
		sb.append("entry.unitprocesscost as unitprocesscost,");
		sb.append("entry.costdomainkey as domainid,");
		sb.append("entry.subentrycostelement.sub_actualcost*entry.signnum as oricost,");
		sb.append("entry.materialcost*entry.signnum as orimaterialcost").append(addPriceField).append(",");
		sb.append("entry.isrework isRework,");
		sb.append("bizentityobject,issubbillinvoiceverify,");
		sb.append("0 as baseqty_out,0 as actualcost_out,");
		sb.append("entry.costpricesource as costpricesource,");
		sb.append("entry.designatedcost designatedcost,");
		sb.append("invscheme.zerocost as invzerocost,");// 零成本入库
		sb.append("0L as maxrowbillid,");
		sb.append("0L as maxrowentryid,");
		sb.append("0 as  needzeroprice"); // 零价格
		return sb.toString();
	}

	/**
	 * 获取期初余额表
	 *
	 * @param periodId 本期的期间ID
	 * @param period   本期期间
	 * @return
	 */
	private String getBalanceBizField(Long periodId, Integer period) {
		// Builds the balance select for the new or the old balance model. Both map balance columns
		// to the cost record aliases, set rowtype and ordercol to '0' and put the localized label
		// in billtypename. Each case expression compares the row's period with the current one.
		// With period 5, a row of period 5 gives 0 for beginqty, baseqty, actualcost, cost and
		// begincost but keeps its issued quantity and cost in baseqty_out and actualcost_out. A
		// row of period 3 puts its closing balance in the opening columns and 0 in the out
		// columns.
		String s = ResManager.loadKDString("期初余额", "DataInputFactory_0", "fi-calx-algox");
		String balanceFileds = "";
		if (CalBalanceModelHelper.isNewBalance()) {
			String dimFields = CalBalanceModelHelper.getDimFields(false);
			StringBuilder sb = new StringBuilder();
			sb.append(" id as id,'' as billno,id as entryid,").append(dimFields);
			sb.append(",costaccount.name as costaccountname,");
			sb.append("costaccount.calsystem as calsystem,costaccount.calpolicy as calpolicy,");
			sb.append("costaccount.costtype as costtype,costaccount.booktype as costaccounttype,");
			sb.append("'' as calbilltype,periodid.begindate as bizdate,periodid.begindate as auditdate,");
			sb.append("'' as billnumber,");
			sb.append("'' as billtypenum,");
			// The label is wrapped in single quotes so it becomes a string literal column.
			sb.append("'").append(s).append("' ");
			sb.append("as billtypename,");
			sb.append("0L as bizbillid,0L as biztypeid,0L as bizbillentryid,0L as calentryid,");
			sb.append("calorg,");
			sb.append("'0' as rowtype,");
			sb.append("'0' as queuetype,");
			sb.append("0 as signnum,");
			sb.append("'1' as iscalculated,");
			// periodId and period are concatenated into the expression text, so every row gets the
			// current period id and each case compares against this literal period.
			sb.append(periodId).append(" as periodid,");
			sb.append("case when period = ").append(period).append(" then 0 else baseqty_bal end as beginqty,");
			sb.append("costaccount.calpolicy.currency as localcurrency,");
			sb.append("costaccount.calpolicy.currency.amtprecision as amtprecision,");
			sb.append("costaccount.calpolicy.currency.priceprecision as priceprecision,");
			sb.append("case when period = ").append(period).append(" then 0 else baseqty_bal end as baseqty,");
			sb.append("0.0 as inqty,0.0 as fixedinqty,0.0 as outqty,'0' as isvoucher,'0' as isfivoucher,'0' as ispresent,'A' as billstatus,' ' as createtype,");
			sb.append("case when period = ").append(period).append(" then 0 else actualcost_bal end as actualcost,");
			sb.append("case when period = ").append(period)
					.append(" then 0 else actualcost_bal end as cost,0 as materialcost,0 as fee,0 as processcost,0 as manufacturecost,0 as resource,");
			sb.append("0 as entryseq,");
			sb.append("calrange as calrangeid,");
			sb.append("baseunit as baseunit,");
			sb.append("baseunit.precision as qtyprecision,");
			sb.append("'0' as ordercol,");
			sb.append("0L as costrecordentryid,");
			sb.append("'C' as entrystatus,");
			sb.append("costsubelement as subelementid,");
			sb.append("case when period = ").append(period).append(" then 0 else actualcost_bal end as begincost,");// 期初成本
			sb.append("0.0 as fixedoutcost,0.0 as fixedincost,0.0 as fixedoutqty,");
			sb.append("case when period = ").append(period).append(" then baseqty_out else 0 end as baseqty_out,");
			sb.append("case when period = ").append(period).append(" then actualcost_out else 0 end as actualcost_out,");
			sb.append("0L as maxrowbillid,");
			sb.append("0L as maxrowentryid,");
			sb.append("0 as needzeroprice");
			balanceFileds = sb.toString();
		} else {
			// Old model: dimensions come from cal_balance, quantities and costs from the periodend
			// and periodissue columns, and begincost from the sub-element entry's closing cost.
			// queuetype is the number 0 here, and getBalRowMeta types it as String.
			StringBuilder sb = new StringBuilder();
			sb.append(" id as id,'' as billno,id as entryid,").append("calorg,costaccount,");
			sb.append("costaccount.name as costaccountname,");
			sb.append("costaccount.calsystem as calsystem,costaccount.calpolicy as calpolicy,");
			sb.append("costaccount.costtype as costtype,costaccount.booktype as costaccounttype,");
			sb.append("'' as calbilltype,periodid.begindate as bizdate,periodid.begindate as auditdate,");
			sb.append("'' as billnumber,");
			sb.append("'' as billtypenum,");
			sb.append("'").append(s).append("' ");
			sb.append("as billtypename,");
			sb.append("0L as bizbillid,0L as biztypeid,0L as bizbillentryid,0L as calentryid,");
			sb.append(fieldHelper.getDimFileds("cal_balance")).append(",");
			sb.append("'0' as rowtype,");
			sb.append("0 as queuetype,");
			sb.append("0 as signnum,");
			sb.append("'1' as iscalculated,");
			sb.append(periodId).append(" as periodid,");
			sb.append("case when period = ").append(period).append(" then 0 else periodendqty end as beginqty,");
			sb.append("costaccount.calpolicy.currency as localcurrency,");
			sb.append("costaccount.calpolicy.currency.amtprecision as amtprecision,");
			sb.append("costaccount.calpolicy.currency.priceprecision as priceprecision,");
			sb.append("case when period = ").append(period).append(" then 0 else periodendqty end as baseqty,");
			sb.append("0 as inqty,0.0 as fixedinqty,0 as outqty,");
			sb.append("'0' as isvoucher,'0' as isfivoucher,'0' as ispresent,'A' as billstatus,' ' as createtype,");
			sb.append("case when period = ").append(period).append(" then 0 else periodendactualcost end as actualcost,");
			sb.append("case when period = ").append(period)
					.append(" then 0 else periodendactualcost end as cost,");
			sb.append("0 as materialcost,0 as fee,0 as processcost,");
			sb.append("0 as manufacturecost,0 as resource,");
			sb.append("0 as entryseq,");
			sb.append("calrange as calrangeid,");
			sb.append("baseunit as baseunit,");
			sb.append("baseunit.precision as qtyprecision,");
			sb.append("'0' as ordercol,");
			sb.append("0L as costrecordentryid,");
			sb.append("'C' as entrystatus,");
			sb.append("entryentity.costsubelement as subelementid,");
			sb.append("case when period = ").append(period)
					.append(" then 0 else entryentity.sub_periodendactualcost end as begincost,");// 期初成本
			sb.append("0.0 as fixedoutcost,0.0 as fixedincost,0.0 as fixedoutqty,");
			sb.append("case when period = ").append(period).append(" then periodissueqty else 0 end as baseqty_out,");
			sb.append("case when period = ").append(period)
					.append(" then periodissueactualcost else 0 end as actualcost_out,");
			sb.append("0L as maxrowbillid,");
			sb.append("0L as maxrowentryid,");
			sb.append("0 as needzeroprice");

			balanceFileds = sb.toString();
		}
		return balanceFileds;
	}

	/**
	 * 获取成本调整单的数据
	 *
	 * @return
	 */
	private String getCostAdjustBizField() {
		// Select for cost adjustment rows. Quantity is 0.0, actualcost is the entry's adjustamt,
		// and cost is the sub-element's sub_adjustamt with no sign applied. costrecordentryid
		// carries invbillentryid, tying each row to a cost record entry.
		StringBuilder sb = new StringBuilder();
		String addPriceField = getAddPriceField();
		// When the cost record select has an add-price column, adjustment rows get a zero column
		// under that name instead of the real field.
		if (StringUtils.isNotEmpty(addPriceField)) {
			addPriceField = ",0.0 as addPriceField";
		}
		String s = ResManager.loadKDString("成本调整单", "DataInputFactory_1", "fi-calx-algox");
		sb.append(
				"id,billno,entryentity.id as entryid,calorg,costaccount,costaccount.name as costaccountname,costaccount.calsystem as calsystem,costaccount.calpolicy")
				.append(" as calpolicy,costaccount.costtype as costtype,costaccount.booktype as costaccounttype,");
		// calbilltype is 'IN' for biztype 'A' and 'OUT' for any other value.
		sb.append(
				" case when biztype = 'A' then 'IN' else 'OUT' end as calbilltype,entryentity.invbizdate as bizdate,entryentity.invauditdate as auditdate,");
		sb.append("billno as billnumber,"); // cal_costadjustbill
		sb.append("'cal_costadjustbill' as billtypenum,"); // cal_costadjustbill billtype
		sb.append("'").append(s).append("' ");
		sb.append("as billtypename,"); // cal_costadjustbill billtype
		sb.append("id as bizbillid,0L as biztypeid,entryentity.id as bizbillentryid,0L as calentryid,");
		sb.append(fieldHelper.getDimFileds("cal_costadjustbill")).append(",");
		sb.append("'2' as rowtype,");
		sb.append("entryentity.queuetype as queuetype,");
		sb.append("entryentity.signnum as signnum,");
		sb.append("'1' as iscalculated,");
		sb.append("period as periodid,");
		sb.append("0.0 as baseqty,");
		sb.append("currency as localcurrency,");
		sb.append("currency.amtprecision as amtprecision,");
		sb.append("currency.priceprecision as priceprecision,");
		sb.append("isvoucher,'0' as isfivoucher,'0' as ispresent,billstatus,createtype,");
		sb.append("entryentity.adjustamt as actualcost,");
		sb.append("0.0 as materialcost,");
		sb.append("0.0 as fee,");
		sb.append("0.0 as processcost,");
		sb.append("0.0 as manufacturecost,");
		sb.append("0.0 as resource,");
		sb.append("entryentity.seq as entryseq,");
		sb.append("entryentity.calrange as calrangeid,");
		sb.append("entryentity.baseunit as baseunit,");
		sb.append("entryentity.baseunit.precision as qtyprecision,");
		// Adjustment rows get ordercol '2', while balances use '0' and cost records use '1' or
		// '3'.
		sb.append("'2' as ordercol,");
		sb.append("entryentity.invbillentryid as costrecordentryid,");
		sb.append("'C' as entrystatus,");
		sb.append("entryentity.subentryentity.costsubelement as subelementid,");
		sb.append("entryentity.subentryentity.costsubelement.type as elementtype,");
		sb.append("entryentity.subentryentity.sub_adjustamt as cost,");
		// fixedoutcost and fixedincost split the signed sub-element amount by queuetype. With
		// queuetype '1', sub_adjustamt 50 and signnum -1, fixedoutcost is -50 and fixedincost is
		// 0.0. Queuetype '0' fills fixedincost instead, and any other queuetype leaves both at
		// 0.0.
		sb.append("case when entryentity.queuetype = '1' then entryentity.subentryentity.sub_adjustamt*")
				.append("entryentity.signnum else 0.0 end as fixedoutcost,");
		sb.append("case when entryentity.queuetype = '0' then entryentity.subentryentity.sub_adjustamt*")
				.append("entryentity.signnum else 0.0 end as fixedincost,");
		sb.append("0.0 as begincost,");
		sb.append("0.0 as beginqty,");
		sb.append("0.0 as inqty,");
		sb.append("0.0 as fixedinqty,");
		sb.append("0.0 as outqty,");
		sb.append("0.0 as fixedoutqty,");
		sb.append("0.0 as unitactualcost,");
		sb.append("0.0 as  sub_unitactualcost,");
		sb.append("0.0 as  unitmaterialcost,");
		sb.append("0.0 as  unitfee,");
		sb.append("0.0 as unitmanufacturecost,");
		sb.append("0.0 as unitresource,");
		sb.append("0.0 as unitprocesscost,");
		sb.append("entryentity.costdomainkey as domainid,");
		sb.append("0.0 as oricost,");
		sb.append("0.0 as orimaterialcost").append(addPriceField).append(",");
		sb.append("'0' as isRework,");
		sb.append("'' as bizentityobject,")
				.append("'0' as issubbillinvoiceverify,");
		sb.append("0.0 as baseqty_out,0.0 as actualcost_out,");
		sb.append(" null as costpricesource,");
		sb.append("'0' as designatedcost,");
		sb.append("'0' as invzerocost,");
		sb.append("0L as maxrowbillid," + "0L as maxrowentryid,");
		sb.append("0 as  needzeroprice"); // 零价格
		return sb.toString();
	}

	/**
	 * Called once from the constructor after fieldHelper is set. Creates the meta from
	 * getCostRecordBizField and forces types on literal and derived columns. rowtype, createtype
	 * and ordercol become String, the 0L ids and costaccounttype Long, signed amounts and 0.0
	 * placeholders BigDecimal, and priceprecision and needzeroprice Integer.
	 */
	private void buildBizRowMeta() {

		this.bizDataMeta = ORM.create().createRowMeta("cal_costrecord_subentity", getCostRecordBizField());
		RowMeta bizRowMeta = this.bizDataMeta;
		bizRowMeta.getField("rowtype").setDataType(DataType.StringType);
		bizRowMeta.getField("createtype").setDataType(DataType.StringType);
		bizRowMeta.getField("costaccounttype").setDataType(DataType.LongType);
		bizRowMeta.getField("priceprecision").setDataType(DataType.IntegerType);
		bizRowMeta.getField("ordercol").setDataType(DataType.StringType);
		bizRowMeta.getField("calrangeid").setDataType(DataType.LongType);
		bizRowMeta.getField("costrecordentryid").setDataType(DataType.LongType);
		bizRowMeta.getField("fixedoutcost").setDataType(DataType.BigDecimalType);
		bizRowMeta.getField("fixedincost").setDataType(DataType.BigDecimalType);
		bizRowMeta.getField("begincost").setDataType(DataType.BigDecimalType);
		bizRowMeta.getField("beginqty").setDataType(DataType.BigDecimalType);
		bizRowMeta.getField("inqty").setDataType(DataType.BigDecimalType);
		bizRowMeta.getField("fixedinqty").setDataType(DataType.BigDecimalType);
		bizRowMeta.getField("outqty").setDataType(DataType.BigDecimalType);
		bizRowMeta.getField("fixedoutqty").setDataType(DataType.BigDecimalType);
		bizRowMeta.getField("baseqty").setDataType(DataType.BigDecimalType);
		bizRowMeta.getField("actualcost").setDataType(DataType.BigDecimalType);
		bizRowMeta.getField("materialcost").setDataType(DataType.BigDecimalType);
		bizRowMeta.getField("fee").setDataType(DataType.BigDecimalType);
		bizRowMeta.getField("processcost").setDataType(DataType.BigDecimalType);
		bizRowMeta.getField("manufacturecost").setDataType(DataType.BigDecimalType);
		bizRowMeta.getField("resource").setDataType(DataType.BigDecimalType);
		bizRowMeta.getField("oricost").setDataType(DataType.BigDecimalType);
		bizRowMeta.getField("orimaterialcost").setDataType(DataType.BigDecimalType);
		bizRowMeta.getField("cost").setDataType(DataType.BigDecimalType);
		bizRowMeta.getField("baseqty_out").setDataType(DataType.BigDecimalType);
		bizRowMeta.getField("actualcost_out").setDataType(DataType.BigDecimalType);
		bizRowMeta.getField("maxrowbillid").setDataType(DataType.LongType);
		bizRowMeta.getField("maxrowentryid").setDataType(DataType.LongType);
		bizRowMeta.getField("needzeroprice").setDataType(DataType.IntegerType);
	}

	/**
	 * Returns the instance built in the constructor, not a copy; createAllGroupData uses it for
	 * its cost record inputs.
	 */
	@Override
	public RowMeta getBizDataMeta() {
		return this.bizDataMeta;
	}

	/**
	 * Hand-built meta listing the same 17 columns, in the same order, as the select string of
	 * createFixDomainData; change both together.
	 */
	private RowMeta getCostDomainRowMeta() {
		List<Field> resultFields = new ArrayList<>(16);
		resultFields.add(new Field("domainid", DataType.StringType));
		resultFields.add(new Field("subelementid", DataType.LongType));
		resultFields.add(new Field("fixedoutcost", DataType.BigDecimalType));
		resultFields.add(new Field("fixedincost", DataType.BigDecimalType));
		resultFields.add(new Field("begincost", DataType.BigDecimalType));
		resultFields.add(new Field("beginqty", DataType.BigDecimalType));
		resultFields.add(new Field("inqty", DataType.BigDecimalType));
		resultFields.add(new Field("fixedinqty", DataType.BigDecimalType));
		resultFields.add(new Field("outqty", DataType.BigDecimalType));
		resultFields.add(new Field("fixedoutqty", DataType.BigDecimalType));
		resultFields.add(new Field("periodid", DataType.LongType));
		resultFields.add(new Field("costaccount", DataType.LongType));
		resultFields.add(new Field("baseqty_out", DataType.BigDecimalType));
		resultFields.add(new Field("actualcost_out", DataType.BigDecimalType));
		resultFields.add(new Field("maxrowbillid", DataType.LongType));
		resultFields.add(new Field("maxrowentryid", DataType.LongType));
		resultFields.add(new Field("needzeroprice", DataType.IntegerType));
		RowMeta rowMeta = new RowMeta(resultFields.toArray(new Field[resultFields.size()]));
		return rowMeta;
	}

	// 查询维度成本数据的数据
	public Input[] createFixDomainData() {
		// Reads cal_domain_bal, one input per calculation range. The select swaps names: source
		// inqty and outqty become fixedinqty and fixedoutqty, suminqty and sumoutqty become inqty
		// and outqty, and outcost and incost become fixedoutcost and fixedincost. Opening values
		// are 0. With isNeedCalculatedLater the period clause is >= instead of =. A trailing empty
		// input keeps the array non-empty.
		ArrayList<Input> inputList = new ArrayList<Input>(16);
		RowMeta costDomainRowMeta = getCostDomainRowMeta();
		String selectFields = "costdomainkey as domainid,costsubelement as subelementid,outcost as fixedoutcost,incost as fixedincost,0 as begincost,0 as beginqty,suminqty as inqty,inqty as fixedinqty,sumoutqty as outqty,outqty as fixedoutqty,periodid,"
				+ "costaccount,0 as baseqty_out,0 as actualcost_out,0L as maxrowbillid,0L as maxrowentryid,0 as needzeroprice";
		Algo algo = Algo.create(MatrixDataInputFactory.ALGOKEY);
		for (CalOutRange range : this.holder.getCalOutRangeList()) {
			QFilter filter = new QFilter("costaccount", "=", range.getCostAccountId());
			if (this.holder.isNeedCalculatedLater()) {
				filter.and(new QFilter("periodid", ">=", range.getPeriodId()));
			} else {
				filter.and(new QFilter("periodid", "=", range.getPeriodId()));
			}
			filter.and("calrange", "=", range.getCalRangeId());

			if (range.isAllMaterial()) {
				inputList.add(new OrmInput(MatrixDataInputFactory.ALGOKEY, "cal_domain_bal", selectFields,
						filter.toArray(), costDomainRowMeta));
			} else {
				Set<Object> matIds = new HashSet<Object>(16);
				for (Set<Object> materialids : range.getMaterialSetList()) {
					matIds.addAll(materialids);
				}
				filter.and("material", "in", matIds);
				inputList.add(new OrmInput(MatrixDataInputFactory.ALGOKEY, "cal_domain_bal", selectFields,
						filter.toArray(), costDomainRowMeta));
			}
		}
		DataSet emptySet = algo.createDataSet(new ArrayList<>(16), costDomainRowMeta);
		inputList.add(new DataSetInput(emptySet, costDomainRowMeta));
		return inputList.toArray(new Input[inputList.size()]);
	}

	/**
	 * Returns either an empty string or a fragment starting with a comma; a parameter resolving to
	 * path P gives ",P as addpricefield". Callers can therefore append it straight after a column.
	 * The parameter is read on every call, once per select string built.
	 */
	private String getAddPriceField() {

		String addPriceField = "";

		// 取cal参数表中的附加项
		String costRecAddPriceField = CalDbParamServiceHelper.getString("costrec_add_price", null);
		if (StringUtils.isNotEmpty(costRecAddPriceField)) {
			String fieldPath = CommonUtils.getFieldPath("cal_costrecord", costRecAddPriceField);
			addPriceField = "," + fieldPath + " as addpricefield";
		}

		return addPriceField;
	}

	/**
	 * Meta for the ORM balance input, created from the balance entity and its select string.
	 * Literal columns get forced types: the quoted text columns become String, the 0L ids Long,
	 * the '0' flags Boolean, signnum and entryseq Integer, and every quantity and cost BigDecimal.
	 * queuetype is forced to String because the old-model select gives it as the number 0.
	 */
	private RowMeta getBalRowMeta(String balEntity, String balSels) {
		RowMeta balRowMeta = ORM.create().createRowMeta(balEntity, balSels);
		balRowMeta.getField("rowtype").setDataType(DataType.StringType);
		balRowMeta.getField("createtype").setDataType(DataType.StringType);
		balRowMeta.getField("costaccounttype").setDataType(DataType.LongType);
		balRowMeta.getField("priceprecision").setDataType(DataType.IntegerType);
		balRowMeta.getField("ordercol").setDataType(DataType.StringType);
		balRowMeta.getField("calrangeid").setDataType(DataType.LongType);
		balRowMeta.getField("costrecordentryid").setDataType(DataType.LongType);
		balRowMeta.getField("bizbillid").setDataType(DataType.LongType);
		balRowMeta.getField("biztypeid").setDataType(DataType.LongType);
		balRowMeta.getField("bizbillentryid").setDataType(DataType.LongType);
		balRowMeta.getField("calentryid").setDataType(DataType.LongType);
		balRowMeta.getField("queuetype").setDataType(DataType.StringType);
		balRowMeta.getField("iscalculated").setDataType(DataType.BooleanType);
		balRowMeta.getField("isvoucher").setDataType(DataType.BooleanType);
		balRowMeta.getField("isfivoucher").setDataType(DataType.BooleanType);
		balRowMeta.getField("ispresent").setDataType(DataType.BooleanType);
		balRowMeta.getField("billstatus").setDataType(DataType.StringType);
		balRowMeta.getField("periodid").setDataType(DataType.LongType);
		balRowMeta.getField("materialcost").setDataType(DataType.BigDecimalType);
		balRowMeta.getField("fee").setDataType(DataType.BigDecimalType);
		balRowMeta.getField("processcost").setDataType(DataType.BigDecimalType);
		balRowMeta.getField("manufacturecost").setDataType(DataType.BigDecimalType);
		balRowMeta.getField("resource").setDataType(DataType.BigDecimalType);
		balRowMeta.getField("inqty").setDataType(DataType.BigDecimalType);
		balRowMeta.getField("outqty").setDataType(DataType.BigDecimalType);
		balRowMeta.getField("baseqty_out").setDataType(DataType.BigDecimalType);
		balRowMeta.getField("actualcost_out").setDataType(DataType.BigDecimalType);
		balRowMeta.getField("billno").setDataType(DataType.StringType);
		balRowMeta.getField("billnumber").setDataType(DataType.StringType);
		balRowMeta.getField("billtypename").setDataType(DataType.StringType);
		balRowMeta.getField("signnum").setDataType(DataType.IntegerType);
		balRowMeta.getField("calbilltype").setDataType(DataType.StringType);
		balRowMeta.getField("billtypenum").setDataType(DataType.StringType);
		balRowMeta.getField("beginqty").setDataType(DataType.BigDecimalType);
		balRowMeta.getField("baseqty").setDataType(DataType.BigDecimalType);
		balRowMeta.getField("fixedinqty").setDataType(DataType.BigDecimalType);
		balRowMeta.getField("actualcost").setDataType(DataType.BigDecimalType);
		balRowMeta.getField("cost").setDataType(DataType.BigDecimalType);
		balRowMeta.getField("entryseq").setDataType(DataType.IntegerType);
		balRowMeta.getField("entrystatus").setDataType(DataType.StringType);
		balRowMeta.getField("begincost").setDataType(DataType.BigDecimalType);
		balRowMeta.getField("fixedoutcost").setDataType(DataType.BigDecimalType);
		balRowMeta.getField("fixedincost").setDataType(DataType.BigDecimalType);
		balRowMeta.getField("fixedoutqty").setDataType(DataType.BigDecimalType);
		balRowMeta.getField("maxrowbillid").setDataType(DataType.LongType);
		balRowMeta.getField("maxrowentryid").setDataType(DataType.LongType);
		balRowMeta.getField("needzeroprice").setDataType(DataType.IntegerType);
		return balRowMeta;
	}

}
