/*
 * Turns one group of cost-occupation rows into two sets of batched SQL updates: one per entry for
 * t_cal_calcostrecordentry and one per row for t_cal_costrecord_detail. reduce drops voucher rows,
 * rework rows and rows the helper marks as not calculated. It builds entry parameters with
 * createRecordUpdateObj, summing rows that share an entry id through mergData, and builds detail
 * parameters with createRecird_ElementUpdateObj. Each kept row is passed on unchanged. The cost
 * accounts and the bizdate range seen feed sharding hints, and both lists are then written in
 * slices of 1000, each slice in its own new transaction.
 */
package kd.fi.calx.algox.matrix.function;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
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
import kd.fi.calx.algox.function.CommonInfo;
import kd.fi.calx.algox.matrix.helper.MatrixDesignCostHelper;

/**
 * 描述:核算模型下，成本占用更新计算单执行流程。<br>
 * 1、更新成本占用表分录，联动更新父、子表
 *
 *
 */
public class DealUpdateBillToDBFunctoin extends GroupReduceFunction {

	protected static Log log = LogFactory.getLog(DealUpdateBillToDBFunctoin.class);
	private static final long serialVersionUID = -6969203160968958349L;
	/** 更新语句-分录 */
	private static final String UPDATE_COSTRECORD = "update t_cal_calcostrecordentry set "
			+ "funitactualcost= ? , factualcost = ?, funitmaterialcost = ?, fmaterialcost = ?, funitfee = ?, ffee = ?, "
			+ "funitprocesscost = ?, fprocesscost = ?, funitmanufacturecost = ?, fmanufacturecost = ?, funitresource = ?, fresource =  ?, "
			+ "fiscalculated = ?, fcostpricesource = ?,fdesignatedcost = ?" + " where fentryid = ?";
	/** 更新语句-子分录 */
	private static final String UPDATE_COSTRECORD_DETAIL = "update t_cal_costrecord_detail set "
			+ "funitactualcost=? , factualcost = ? where fentryid = ? and fcostsubelementid = ?";
	//单价计算精度
	private static final int priceprecision = 10;
	/**
	 * Rows per executeBatch call and per new transaction; for example, 2500 entry updates are
	 * split by Lists.partition into batches of 1000, 1000 and 500.
	 */
	private static final int BATCH_SIZE = 1000;
	
	/**
	 * Its parameter cache is checked per cost account for isCalByElement, and it is passed to the
	 * helper that decides whether a row is skipped.
	 */
	private final CommonInfo commonInfo;
	
	private RowMeta rowMeta;
	
	/**
	 * Points at the same meta as rowMeta, because reduce collects the input rows unchanged.
	 */
	private RowMeta resultMeta;
	public DealUpdateBillToDBFunctoin(CommonInfo commonInfo, RowMeta rowMeta) {
		this.commonInfo = commonInfo;
		this.rowMeta = rowMeta;
		this.resultMeta = rowMeta;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return resultMeta;
	}


	/**
	 * All parameters are built in memory during the loop and written only after it. A failing
	 * batch is marked for rollback and rethrown as KDBizException, which stops every later batch,
	 * including the whole detail block.
	 */
	@Override
	public void reduce(Iterable<RowX> rows, Collector collector) {
		Iterator<RowX> it = rows.iterator();
		// Keyed by entry id, so several rows of one entry (for example one per subelement) become
		// a single entry update whose BigDecimal slots hold the sums over those rows.
		Map<Long,Object[]> recordUpdateEtyParams = new HashMap<>(16);
		List<Object[]> recordUpdate_list = new ArrayList<Object[]>(16);
		List<Object[]> elementUpdate_list = new ArrayList<Object[]>(16);
		Set<Long> costAccountIds = new HashSet<>();
		// searchCondition，for sharding strategy.
		Date startDate = null;
		// Earliest and latest bizdate among the kept rows; they bound fbookdate in both sharding
		// hints and stay null when no row is kept.
		Date endDate = null;
		while (it.hasNext()) {
			RowX row = it.next();
			Long entryid = row.getLong(rowMeta.getFieldIndex("entryid"));
			row.getLong(rowMeta.getFieldIndex("id"));
			Boolean isVoucher = row.getBoolean(rowMeta.getFieldIndex("isvoucher"));
			Boolean isRework = row.getBoolean(rowMeta.getFieldIndex("isrework"));
			//凭证生单或手工改正的记录跳过
			if(isVoucher || isRework) {
				continue;
			}
			// Rows reported as not to be calculated are dropped as well: they are neither written
			// nor collected.
			boolean notCalEntryId = new MatrixDesignCostHelper().isNotCalEntryId(rowMeta,row,commonInfo);
			if (notCalEntryId) {
				continue;
			}
			int signNumIndex = rowMeta.getFieldIndex("signnum");
			//成本占用记录正负数
			Integer signNum = row.getInteger(signNumIndex);
			// The direction scales costs and quantities; for example, with signnum -1 a cost of 50
			// is written as -50.
			BigDecimal signBigDec = new BigDecimal(signNum);//字段：占用方向signnum
			Long subelementid = row.getLong(rowMeta.getFieldIndex("subelementid"));
			BigDecimal sub_actualcost = row.getBigDecimal(rowMeta.getFieldIndex("cost"));
			BigDecimal sub_unitactualcost = row.getBigDecimal(rowMeta.getFieldIndex("sub_unitactualcost"));
			//核算账簿id
			costAccountIds.add(row.getLong(rowMeta.getFieldIndex("costAccount")));
			//业务日期
			Date bizDate = row.getDate(rowMeta.getFieldIndex("bizdate"));
			if(startDate == null || startDate.after(bizDate)) {
				startDate = bizDate;
			}
			if(endDate == null || endDate.before(bizDate)) {
				endDate = bizDate;
			}
			//更新父表
			BigDecimal baseqty = row.getBigDecimal(rowMeta.getFieldIndex("baseqty"));
			// Entry parameters are built from this row alone, with its totals already signed.
			Object[] recordUpdateparams = createRecordUpdateObj(entryid, baseqty, row);
			// The first row of an entry stores its array in the map. Later rows of that entry add
			// into that stored array in place.
			Object[] totalparams = recordUpdateEtyParams.get(entryid);
			if(totalparams == null){
				recordUpdateEtyParams.put(entryid,recordUpdateparams);
			} else {
				mergData(totalparams, recordUpdateparams);
			}

			Long costAccount = row.getLong(rowMeta.getFieldIndex("costaccount"));
			//子表实际成本乘以占用方向
			sub_actualcost = sub_actualcost.multiply(signBigDec);
			//非按要素分价的核算账簿，子表成本取父表单位实际成本与实际成本
			boolean isCalByElement = commonInfo.getParamCache().isCalByElement(costAccount);
			// When the account is not priced by element, the detail line takes the entry unit cost
			// and total actual cost at indices 0 and 1 of this row's own array. These values are
			// read before any later merge adds other rows into it.
			if(!isCalByElement){
				sub_unitactualcost = (BigDecimal)recordUpdateparams[0];
				sub_actualcost = (BigDecimal)recordUpdateparams[1];
			}
			Object[] elementUpdate_params = createRecird_ElementUpdateObj(entryid,baseqty, subelementid,sub_actualcost,
					sub_unitactualcost, row);
			elementUpdate_list.add(elementUpdate_params);

			// Only rows that reach this point appear in the output.
			collector.collect(row);
		}
		// The merged arrays become the entry update list in HashMap iteration order.
		for (Map.Entry<Long, Object[]> param : recordUpdateEtyParams.entrySet()) {
			recordUpdate_list.add(param.getValue());
		}
		Date newStDate = startDate;
		Date newEdDate = endDate;

		log.info("#################CostRecordUpdateFunction->costAccountIDs:" + costAccountIds);
		//批量更新物化成本分录（父表）
		log.info("#################CostRecordUpdateFunction—>recordUpdate_list.size:" + recordUpdate_list.size());
		//批量更新物化成本子分录
		log.info("#################CostRecordUpdateFunction—>elementUpdate_list.size:" + elementUpdate_list.size());
		// Both update statements run against the cal route.
		DBRoute route = new DBRoute("cal");
		//批量更新父表分录
		try (ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",
				new ShardingHintContext.ShardingHintCondition("fcostaccountid", FilterType.in_range, costAccountIds),
				new ShardingHintContext.ShardingHintCondition("fbookdate", FilterType.ge, newStDate),
				new ShardingHintContext.ShardingHintCondition("fbookdate", FilterType.le, newEdDate))) {
			// Activates the hint, which narrows the cost account set and the fbookdate range from
			// startDate to endDate, for the DB calls inside this block; closing the try ends it.
			ctx.set();
			// Each slice is executed in a new transaction. On any Throwable the transaction is
			// marked for rollback before the exception leaves forEach.
			Lists.partition(recordUpdate_list, BATCH_SIZE).forEach(batch -> {
				Long startTime = System.currentTimeMillis();
				try (TXHandle handler = TX.requiresNew()) {
					try {
						DB.executeBatch(route, UPDATE_COSTRECORD, batch);
					} catch (Throwable e) {
						handler.markRollback();
						log.error("CostRecordUpdateFunction->recordUpdate_list Throwable erro", e);
						throw new KDBizException(e.getMessage());
					}
				}
				// Elapsed milliseconds use long division by 1000, so a batch of 1999 ms logs as 1
				// second and anything under a second logs as 0.
				Long endTime = System.currentTimeMillis();
				log.info("#################CostRecordUpdateFunction—>更新COSTRECORDEntry分录："
						+ batch.size() + "条,耗时" +
						((endTime - startTime) / 1000) +"秒");
				log.info("#################CostRecordUpdateFunction—>更新COSTRECORDEntry分录当前批次耗时："
						+ ((endTime - startTime) / 1000) +"秒");
			});
		}
		//批量更新子表
		try (ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",
				new ShardingHintContext.ShardingHintCondition("fcostaccountid", FilterType.in_range, costAccountIds),
				new ShardingHintContext.ShardingHintCondition("fbookdate", FilterType.ge, newStDate),
				new ShardingHintContext.ShardingHintCondition("fbookdate", FilterType.le, newEdDate))) {
			// Detail updates use the same hint and run only after every entry batch has succeeded,
			// because an entry failure throws before this block is reached.
			ctx.set();
			Lists.partition(elementUpdate_list, BATCH_SIZE).forEach(batch -> {
				Long startTime = System.currentTimeMillis();
				try (TXHandle handler = TX.requiresNew()) {
					try {
						DB.executeBatch(route, UPDATE_COSTRECORD_DETAIL, batch);
					} catch (Throwable e) {
						handler.markRollback();
						log.error("CostRecordUpdateFunction->elementUpdate_list erro", e);
						throw new KDBizException (e.getMessage());
					}
				}
				Long endTime = System.currentTimeMillis();
				log.info("#################CostRecordUpdateFunction—>更新COSTRECORDEntry_Detail分录："
						+ batch.size() + "条,耗时" +
						((endTime - startTime) / 1000) +"秒");
			});
		}
	}

	/**
	 * 构建成本记录分录的更新参数，各成本项乘以占用方向
	 *
	 * @param recordId
	 *            物化成本分录ID
	 * @param qty
	 *            基本数量
	 * @param row
	 *            行数据
	 * @return 与 UPDATE_COSTRECORD 参数顺序一致的参数数组
	 */
	private Object[] createRecordUpdateObj(Long recordId, BigDecimal qty, RowX row) {

		// The same signnum direction is used in reduce and in the detail builder.
		int signNumIndex = rowMeta.getFieldIndex("signnum");
		Integer signNum = row.getInteger(signNumIndex);
		BigDecimal signBigDec = new BigDecimal(signNum);

		BigDecimal actualcost = row.getBigDecimal(rowMeta.getFieldIndex("actualcost"));	//实际成本
		BigDecimal materialCost = row.getBigDecimal(rowMeta.getFieldIndex("materialcost"));				//材料成本
		BigDecimal fee = row.getBigDecimal(rowMeta.getFieldIndex("fee"));						//费用
		BigDecimal processcost = row.getBigDecimal(rowMeta.getFieldIndex("processcost"));			//加工
		BigDecimal manufacturecost = row.getBigDecimal(rowMeta.getFieldIndex("manufacturecost"));		//制造
		BigDecimal resource = row.getBigDecimal(rowMeta.getFieldIndex("resource"));				//资源
		Boolean divPrice = row.getBoolean(rowMeta.getFieldIndex("divprice"));				//是否按数量重算单价
		//需要时按成本除以数量重算各单位成本
		BigDecimal unitactualcost = row.getBigDecimal(rowMeta.getFieldIndex("unitactualcost"));
		// Unit costs are derived from the unsigned totals and quantity before the sign is applied
		// below; for example, cost 120 and qty 40 with divprice true give 3.0000000000.
		unitactualcost = getNewUnitCost(qty, actualcost, divPrice, unitactualcost);

		BigDecimal unitmaterialcost = row.getBigDecimal(rowMeta.getFieldIndex("unitmaterialcost"));
		unitmaterialcost = getNewUnitCost(qty, materialCost, divPrice, unitmaterialcost);

		BigDecimal unitfee = row.getBigDecimal(rowMeta.getFieldIndex("unitfee"));
		unitfee = getNewUnitCost(qty, fee, divPrice, unitfee);

		BigDecimal unitprocesscost = row.getBigDecimal(rowMeta.getFieldIndex("unitprocesscost"));
		unitprocesscost = getNewUnitCost(qty, processcost, divPrice, unitprocesscost);

		BigDecimal unitmanufacturecost = row.getBigDecimal(rowMeta.getFieldIndex("unitmanufacturecost"));
		unitmanufacturecost = getNewUnitCost(qty, manufacturecost, divPrice, unitmanufacturecost);

		BigDecimal unitresource = row.getBigDecimal(rowMeta.getFieldIndex("unitresource"));
		unitresource = getNewUnitCost(qty, resource, divPrice, unitresource);

		// Only the totals are signed here, so with signnum -1 each unit value keeps the row's sign
		// while its total flips.
		actualcost = actualcost.multiply(signBigDec);;
		materialCost = materialCost.multiply(signBigDec);
		fee = fee.multiply(signBigDec);
		processcost = processcost.multiply(signBigDec);
		manufacturecost = manufacturecost.multiply(signBigDec);
		resource = resource.multiply(signBigDec);
		Long costAccount = row.getLong(rowMeta.getFieldIndex("costaccount"));
		//非要素分价的核算账簿
		boolean isCalByElement = commonInfo.getParamCache().isCalByElement(costAccount);
		if(!isCalByElement){
			//还原父表数量的正负
			qty = qty.multiply(signBigDec);
			// The sum of the five signed components replaces the actual cost when they differ. For
			// example, material 60 and fee 10 against an actual cost of 80 give 70; with a signed
			// qty of 7 the unit becomes 10.0000000000, because sign cancels sign.
			BigDecimal newActCost = materialCost.add(fee).add(processcost).add(manufacturecost).add(resource);
			//各成本项之和与实际成本不一致时，以之和为实际成本并重算单位实际成本
			if(newActCost.compareTo(actualcost) != 0){
				unitactualcost = newActCost.divide(qty,priceprecision, RoundingMode.HALF_UP);
				actualcost = newActCost;
			}
		}
		//回写成本来源
		String costpricesourcetype = row.getString(rowMeta.getFieldIndex("costpricesourcetype"));
		String costpricesource = row.getString(rowMeta.getFieldIndex("costpricesource"));
		// Stays 0 unless a matching CostPriceSourceTypeEnum is found for the chosen type.
		String designatedcostStr = "0";
		// splitbill blanks the source, saveps keeps the source and takes the designated flag from
		// its last type, another non-empty type is combined with the source, and an empty type
		// combines the source with the calculate type.
		if("splitbill".equals(costpricesourcetype)){
			//拆单
			costpricesource = " ";
			designatedcostStr = "0";
		} else if ("saveps".equals(costpricesourcetype)) {
			//保存期初  期初
			String costpricesourceLast = CostPriceSourceTypeEnum.getLastByCostPriceSource(costpricesource);
			CostPriceSourceTypeEnum costPriceSourceTypeEnum = CostPriceSourceTypeEnum.getEnumByValue(costpricesourceLast);
			if(costPriceSourceTypeEnum != null){
				designatedcostStr = costPriceSourceTypeEnum.getDesignated();
			}
		} else if (StringUtils.isNotEmpty(costpricesourcetype)) {
			//存在成本来源类型，按该类型生成成本来源
			costpricesource = CostPriceSourceTypeEnum.getCostPriceSourceValue(costpricesource,costpricesourcetype);
			CostPriceSourceTypeEnum costPriceSourceTypeEnum = CostPriceSourceTypeEnum.getEnumByValue(costpricesourcetype);
			if(costPriceSourceTypeEnum != null){
				designatedcostStr = costPriceSourceTypeEnum.getDesignated();
			}
		} else {
			//不存在成本来源  添加计算
			costpricesource = CostPriceSourceTypeEnum.getCostPriceSourceValue(costpricesource,CostPriceSourceTypeEnum.CALCULATE_COST_SPECIFICATION.getValue());
			String costpricesourceLast = CostPriceSourceTypeEnum.getLastByCostPriceSource(costpricesource);
			CostPriceSourceTypeEnum costPriceSourceTypeEnum = CostPriceSourceTypeEnum.getEnumByValue(costpricesourceLast);
			if(costPriceSourceTypeEnum != null){
				designatedcostStr = costPriceSourceTypeEnum.getDesignated();
			}
		}
		// The order must match the placeholders of UPDATE_COSTRECORD: six unit and total pairs,
		// the calculated flag "1", source, designated flag, then the entry id for the where
		// clause.
		return new Object[] {unitactualcost,actualcost, unitmaterialcost, materialCost,unitfee, fee,
				unitprocesscost, processcost,  unitmanufacturecost, manufacturecost,  unitresource, resource,
				"1",costpricesource, designatedcostStr,recordId};
	}

	/**
	 * Adds each BigDecimal slot of detailDatas into totalDatas in place, unit costs included.
	 * Non-BigDecimal slots (the flag, source strings and entry id) keep the first row's values,
	 * and a null array on either side changes nothing.
	 */
	private void mergData(Object[] totalDatas, Object[] detailDatas) {
		if (totalDatas == null || detailDatas == null) {
			return;
		}
		for (int index = 0; index < totalDatas.length; index++) {
			if (totalDatas[index] instanceof BigDecimal) {
				totalDatas[index] = ((BigDecimal)totalDatas[index]).add((BigDecimal)detailDatas[index]);
			}
		}
	}

	/**
	 * Builds parameters in UPDATE_COSTRECORD_DETAIL order: unit cost, cost, entry id, subelement
	 * id. The quantity is signed here because the cost passed in is already signed; for example,
	 * cost -90 with baseqty 30 and signnum -1 gives -90 / -30 = 3.
	 */
	private Object[] createRecird_ElementUpdateObj(Long recordId, BigDecimal qty, long elementId , BigDecimal cost,
												   BigDecimal unitCost, RowX row) {
		int signNumIndex = rowMeta.getFieldIndex("signnum");
		Integer signNum = row.getInteger(signNumIndex);
		BigDecimal signBigDec = new BigDecimal(signNum);
		// 数量乘以占用方向
		qty = qty.multiply(signBigDec);
		Boolean divPrice = row.getBoolean(rowMeta.getFieldIndex("divprice"));				//是否按数量重算单价
		unitCost = getNewUnitCost(qty, cost, divPrice, unitCost);
		return new Object[] { unitCost, cost, recordId, elementId};
	}
	/**
	 * With divPrice true this returns cost / qty rounded HALF_UP to 10 places, so 10 / 3 gives
	 * 3.3333333333; otherwise the given unit cost is returned. A zero qty with divPrice true makes
	 * BigDecimal.divide throw ArithmeticException.
	 */
	private BigDecimal getNewUnitCost(BigDecimal qty, BigDecimal cost, Boolean divPrice, BigDecimal unitCost){
		BigDecimal newUnitCost = unitCost;
		if(divPrice){
			newUnitCost = cost.divide(qty,priceprecision,RoundingMode.HALF_UP);
		}
		return newUnitCost;
	}
}
