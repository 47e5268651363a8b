/*
 * Writes recent cost, recent quantity and calculation report id back to t_cal_recentcost for every
 * row of a group, matching on fid. Updates are sent in batches of up to 1000 on the cal route.
 * Each batch runs inside a sharding hint that limits fcostaccountid to the cost accounts taken
 * from the holder at construction.
 */
package kd.fi.calx.algox.function;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.calx.algox.CalOutDataRangeHolder;

/**
 * 更新最近成本
 */
public class RecentCostUpdateInfoFunction extends GroupReduceFunction {

	private static final long serialVersionUID = -3033451392389264826L;

	public static final String RECENTCOST_UPDATESQL = "update t_cal_recentcost set frecentcost = ?,frecentqty=?,fcalrptid=? where fid= ?";

	private Set<Long> costAccountSet = null;

	public RecentCostUpdateInfoFunction(CalOutDataRangeHolder holder) {
		this.costAccountSet = holder.getCostAccountSet();
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		List<Object[]> params = new ArrayList<Object[]>(16);
		Iterator<RowX> it = iterable.iterator();
		DBRoute calroute = new DBRoute("cal");
		while (it.hasNext()) {
			RowX row = it.next();
			// Input positions are 0 id, 1 cost, 2 quantity and 3 report id, reordered here to
			// match the update's placeholders.
			params.add(new Object[] { row.getBigDecimal(1), row.getBigDecimal(2), row.getLong(3), row.getLong(0) });
			// Flushes every 1000 rows; 2500 rows give batches of 1000 and 1000 here, then 500
			// after the loop.
			if (params.size() >= 1000) {
				try (ShardingHintContext ctx = ShardingHintContext.create(
						"t_cal_recentcost", new ShardingHintContext.ShardingHintCondition[] {
								new ShardingHintContext.ShardingHintCondition("fcostaccountid", FilterType.in_range, costAccountSet) })) {
					// The hint is set before executeBatch so the batch is routed by it, and
					// try-with-resources closes it afterwards.
					ctx.set();
					DB.executeBatch(calroute, RECENTCOST_UPDATESQL, params);
				}
				// Cleared so the next batch sends only new rows.
				params.clear();
			}

		}
		// Sends the remainder, which is empty when the row count is an exact multiple of 1000.
		if (params.size() > 0) {
			try (ShardingHintContext ctx = ShardingHintContext.create(
					"t_cal_recentcost", new ShardingHintContext.ShardingHintCondition[] {
							new ShardingHintContext.ShardingHintCondition("fcostaccountid", FilterType.in_range, costAccountSet) })) {
				ctx.set();
				DB.executeBatch(calroute, RECENTCOST_UPDATESQL, params);
			}
		}
	}

	@Override
	public RowMeta getResultRowMeta() {
		return new RowMeta(new Field[] { new Field("id", DataType.LongType) });
	}

}
