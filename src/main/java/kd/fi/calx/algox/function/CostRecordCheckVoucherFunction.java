/*
 * Passes rows through unchanged, but throws a KDBizException naming the cost account and bill
 * number at the first OUT cost record that already has a financial voucher. The output keeps the
 * input row meta.
 */
package kd.fi.calx.algox.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.FlatMapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 
 * <p>Description: 【算法改造】校验成本核算记录，根据设置的凭证校验规则抛出例外,校验项：核算成本记录生成凭证后，不能有出库核算成本记录</p>
 */
public class CostRecordCheckVoucherFunction extends FlatMapFunction {

	private static final long serialVersionUID = -3929137507054357215L;
	
	private RowMeta srcRowMeta;
	
	public CostRecordCheckVoucherFunction(RowMeta srcRowMeta) {
		this.srcRowMeta = srcRowMeta;
	}
	
	@Override
	public RowMeta getResultRowMeta() {
		return this.srcRowMeta;
	}
	@Override
	public void flatMap(RowX row, Collector collector) {
		// The order decides the outcome: the exception is raised before collect, so the offending
		// row is never emitted and the run stops.
		if ("OUT".equals(getCalBilltype(row)) && isFiVoucher(row)) {
			String msg = String.format(ResManager.loadKDString(
							"成本账簿【%1$s】下存在已生成凭证的出库核算成本记录，单号为：%2$s",
							"CostRecordCheckVoucherFunction_2", "fi-calx-algox", new Object[0]),
					        getCostAccountName(row),getBillno(row));
			throw new KDBizException(msg);
		}
		collector.collect(row);
	}
	private String getCalBilltype(RowX row) {
		return row.getString(srcRowMeta.getFieldIndex("calbilltype"));
	}
	
	private boolean isFiVoucher(RowX row) {
		// Unboxed to boolean, so isfivoucher must be non-null for the rows checked.
		return row.getBoolean(srcRowMeta.getFieldIndex("isfivoucher"));
	}
	
	private String getCostAccountName(RowX row) {
		return row.getString(srcRowMeta.getFieldIndex("costaccountname"));
	}
	
	private String getBillno(RowX row) {
		return row.getString(srcRowMeta.getFieldIndex("billno"));
	}

}
