/*
 * Turns one group of rows into a single account-type computation. Rows are sorted by bill entry,
 * then by bill type and group type descending, and each one is registered as a group record. The
 * account type named by the first sorted row is then created over the whole data set and executed.
 */
package kd.fi.calx.algox.function;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.fi.calx.algox.CostAccount;
import kd.fi.calx.algox.accounttype.IAccountType;

/**
 * 计算会计类型
 *
 *
 */
public class NoneAccountTypeFunction extends AbstractAccountTypeFunction {

	private static final long serialVersionUID = 729220923445721258L;

	public NoneAccountTypeFunction(RowMeta rowMeta, CommonInfo commonInfo, Map<Long, CostAccount> costAccountMap) {
		super(rowMeta, commonInfo, costAccountMap);

	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {

		try (DataSet dataSet = createDataSet(iterable).orderBy(new String[] { "bizbillentryid", "calbilltype desc", "grouptype desc" })) {
			AccountTypeContext ctx = createContext(collector);
			// 遍历单据上下游组
			for (Row row : dataSet.copy()) {
				ctx.getGroupBillHolder().addGroupRecord(row);
			}

			String accountTypeStr = dataSet.copy().next().getString("accountType");

			List<IAccountType> accountTypeList = new ArrayList<>();
			IAccountType accountType = createAccountType(accountTypeStr, ctx, dataSet);
			// When no account type is created for that string, execute is skipped for this group.
			if (accountType == null)
				return;
			accountTypeList.add(accountType);
			// 计算集合
			execute(ctx, accountTypeList);
		}
	}
}
