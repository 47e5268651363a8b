/*
 * Turns one group of outbound rows into account types, one per merged calculation-range group. All
 * rows are first registered as group records in sorted order. The rows are then split into subsets
 * sharing material, cost account, calRange, period and groupseq. Within each subset, the distinct
 * dimension combinations are ordered by their earliest ingroupseq and merged by mergeCalRangeData,
 * and each merged set yields an account type. All collected types are executed together once at
 * the end.
 */
package kd.fi.calx.algox.function;

import java.util.ArrayList;
import java.util.LinkedHashMap;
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
 * 出库单据会计类型计算
 * 
 */
public class OutAccountTypeFunction extends AbstractAccountTypeFunction {

	private static final long serialVersionUID = -3337981435698990329L;

	public OutAccountTypeFunction(RowMeta rowMeta, CommonInfo commonInfo, Map<Long, CostAccount> costAccountMap) {
		super(rowMeta, commonInfo, costAccountMap);
		
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {

		try (DataSet dataSet = createDataSet(iterable)) {
			AccountTypeContext ctx = createContext(collector);
			// Sorting keeps the records of one bill entry together, with higher bill type and
			// group type first.
			DataSet groupDs = dataSet.copy().orderBy(new String[] { "bizbillentryid", "calbilltype desc", "grouptype desc" });
			// 遍历单据上下游组
			for (Row row : groupDs) {
				ctx.getGroupBillHolder().addGroupRecord(row);
			}
			List<IAccountType> accountTypeList = new ArrayList<>();
			// 按组序号提取行，分别判断会计类型
			DataSet CAandMSeqGroupSet = dataSet.copy()
					.groupBy(new String[] { "material", "costaccount", "calRange", "periodid", "groupseq" }).finish()
					.orderBy(new String[] { "groupseq" });
			// One filter per distinct key combination, in groupseq order; material 5, account 2,
			// range 8, period 3 and groupseq 1 give "material = 5 and costaccount = 2 and calRange
			// = 8 and periodid = 3 and groupseq = 1".
			List<String> filters = new ArrayList<>(4);
			while (CAandMSeqGroupSet.hasNext()) {
				Row row = CAandMSeqGroupSet.next();
				Long costaccount = row.getLong("costaccount");
				Long material = row.getLong("material");
				Long calRange = row.getLong("calRange");
				Long periodid = row.getLong("periodid");
				int groupseq = row.getInteger("groupseq");
				filters.add("material = " + material + " and costaccount = " + costaccount + " and calRange = "
						+ calRange + " and periodid = " + periodid + " and groupseq = " + groupseq);
			}
			// With no combinations the method returns before execute.
			if (filters.isEmpty())
				return;

			// Splits the rows by the filters, giving one data set for each combination collected
			// above.
			DataSet[] CANDMDataSets = dataSet.splitByFilter(filters.toArray(new String[0]), false);

			for (DataSet CANDMDataSet : CANDMDataSets) {
				// 计算出每个组的维度及最早时序
				DataSet rptSet = CANDMDataSet.copy()
						.groupBy(new String[] { "divideBasis", "divideBasisValue", "calRange", "calDimension", "calDimensionValue",
								"accountType", "isEmptyRange"})
						.min("ingroupseq").finish().orderBy(new String[] { "ingroupseq" });

				List<Map<String, Object>> groupList = getGroupList(rptSet);
				// Before merging, rows are sorted by ingroupseq, then bill entry, then group type
				// descending.
				CANDMDataSet = CANDMDataSet.orderBy(new String[] { "ingroupseq", "bizbillentryid", "grouptype desc" });
				//基于有序的集合，按照排序后的组合并组，要求上下游合并组按照ingroupseq排序
				LinkedHashMap<String, AbstractAccountTypeFunction.CalRangeDataSet> calRangeDataMap = mergeCalRangeData(CANDMDataSet, groupList);
				// 对每个组创建会计类型
				for (AbstractAccountTypeFunction.CalRangeDataSet data : calRangeDataMap.values()) {
					IAccountType accountType = createAccountType(data.getAccountType(), ctx, data.getDataSet());
					// Sets for which no account type is created are left out of the execution
					// list.
					if (accountType != null)
						accountTypeList.add(accountType);
				}
			}
			// 计算集合
			execute(ctx, accountTypeList);
		}
	}
}
