/*
 * Chooses the cost price source type for a row. A disassembly or adjustment bill row keeps its own
 * specified source (document, calculated-in or expense bill) unless specified out cost is set to
 * be overridden. Every other row gets the group cost specification.
 */
package kd.fi.calx.algox.helper;

import kd.fi.calx.algox.accounttype.LocalRow;
import kd.fi.calx.algox.constant.CostPriceSourceTypeEnum;

/**
 * 成本价格来源相关方法工具类
 */
public class CostPriceSourceTypeHelper {
	
	/**
	 * 判断组装拆卸、形态转换单是否按行上的成本价格来源（单据指定、核算入库指定、费用单据指定）核算
	 * @param row
	 * @param coverdesigoutcost 是否覆盖指定出库成本
	 */
	public static boolean checkDisassemAdjustCostprice(LocalRow row, boolean coverdesigoutcost) {
		boolean documnetFlag = false;
		String costpricesource = row.getCostpricesource();
		// The row's source is normalised with getLastByCostPriceSource before it is compared, so
		// the comparison uses the value that method returns.
		costpricesource= CostPriceSourceTypeEnum.getLastByCostPriceSource(costpricesource);
		String bizEntityObject = row.getBizEntityObject();
		// True only when all three hold: the source is one of the three specified kinds, the
		// business entity is im_disassemblebill or im_adjustbill, and coverdesigoutcost is false.
		if ((CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getValue().equals(costpricesource)
				|| CostPriceSourceTypeEnum.CALCULATE_IN_SPECIFICATION.getValue().equals(costpricesource)
				|| CostPriceSourceTypeEnum.EXP_BILL_SPECIFICATION.getValue().equals(costpricesource))
				&& ("im_disassemblebill".equals(bizEntityObject) || "im_adjustbill".equals(bizEntityObject)) && !coverdesigoutcost) {
			documnetFlag = true;
		}
		return documnetFlag;
	}

	/**
	 * 组装拆卸、形态转换单按行上的成本价格来源设置，其余按组成本规格设置
	 * @param row
	 * @param coverdesigoutcost
	 */
	public static void setCostpriceSourceByGroup(LocalRow row, boolean coverdesigoutcost) {
		// When the row keeps its own source, the same normalised value used in the check is
		// written back as the row's cost price source type.
		if(checkDisassemAdjustCostprice(row, coverdesigoutcost)) {
			String costpricesource = row.getCostpricesource();
			costpricesource = CostPriceSourceTypeEnum.getLastByCostPriceSource(costpricesource);
			row.setCostpriceSourceType(costpricesource);
		}else {
			row.setCostpriceSourceType(CostPriceSourceTypeEnum.GROUP_COST_SPECIFICATION.getValue());
		}
	}
}
