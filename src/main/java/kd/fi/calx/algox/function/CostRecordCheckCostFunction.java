/*
 * Stops the run with a KDBizException when an inbound cost record has a unit actual cost that is
 * zero or whose sign differs from its base quantity. Only rows outside a group, or OUT rows, are
 * tested, and of those only non-present IN rows. Since no row can be both IN and OUT, a grouped
 * row is in effect never checked. Every row that passes is emitted unchanged.
 */
package kd.fi.calx.algox.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.FlatMapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 
 * <p>Description: 【算法改造】校验成本核算记录，根据设置的成本校验规则抛出例外类型：	校验项：入库类型核算成本记录的单位实际成本必须大于0</p>
 */
public class CostRecordCheckCostFunction extends FlatMapFunction {

	private static final long serialVersionUID = 5762722982258256085L;
	
	private RowMeta srcRowMeta;
	
	public CostRecordCheckCostFunction(RowMeta srcRowMeta) {
		this.srcRowMeta = srcRowMeta;
	}
	
	

	@Override
	public RowMeta getResultRowMeta() {
		return this.srcRowMeta;
	}

	@Override
	public void flatMap(RowX row, Collector collector) {
		//根据成本核算标准，进行报错校验
		if (!isInGroup(row)||"OUT".equals(getCalBillType(row))) {
			// Fails when calbilltype is "IN", the row is not present, and the cost test fails; the
			// message names the cost account and bill number.
			if ("IN".equals(getCalBillType(row)) && !isPresent(row) && !isUnitActualCostCorrect(row)) {
				StringBuilder errorMsg = new StringBuilder();
				errorMsg.append(
						String.format(ResManager.loadKDString(
								"成本账簿【%1$s】的入库类型核算成本记录,存在分录单位实际成本小于等于0的记录,请检查。单据编号为：%2$s",
								"CostRecordCheckCostFunction_3", "fi-calx-algox", new Object[0]),
								getCostAccountName(row),getBillno(row)));
				// Throwing stops the whole dataset run; the row is not collected.
				throw new KDBizException(errorMsg.toString());
			}
		}
		collector.collect(row);
	}
	
	private boolean isInGroup(RowX row) {
		Long groupid = row.getLong(srcRowMeta.getFieldIndex("groupid"));
		// Both a null groupid and 0 mean the row is not in a group.
		return null != groupid && !groupid.equals(Long.valueOf(0));
	}
	
	private String getCostAccountName(RowX row) {
		return row.getString(srcRowMeta.getFieldIndex("costaccountname"));
	}
	
	private String getBillno(RowX row) {
		return row.getString(srcRowMeta.getFieldIndex("billno"));
	}

	private BigDecimal getActualCost(RowX row) {
		return row.getBigDecimal(srcRowMeta.getFieldIndex("actualcost"));
	}
	
	private BigDecimal getQty(RowX row) {
		return row.getBigDecimal(srcRowMeta.getFieldIndex("baseqty"));
	}
	
	private String getCalBillType(RowX row) {
		return row.getString(srcRowMeta.getFieldIndex("calbilltype"));
	}
	
	private Boolean isPresent(RowX row) {
		return row.getBoolean(srcRowMeta.getFieldIndex("ispresent"));
	}
	
	/**
	 * 单位实际成本的符号和数量的符号必须相同
	 * @param row
	 * @return
	 */
	private Boolean isUnitActualCostCorrect(RowX row) {
		BigDecimal actualCost = getActualCost(row);
		BigDecimal qty = getQty(row);
		// Zero on either side fails the check. For example, cost 5 with qty 0 returns false, while
		// cost -5 with qty -2 returns true because both signums are -1.
		if (actualCost.compareTo(BigDecimal.ZERO) == 0 || qty.compareTo(BigDecimal.ZERO) == 0) {
			return Boolean.FALSE;
		}
		return actualCost.signum() == qty.signum();
	}

}
