/*
 * Marks each cost record entry in a reduce group as calculated by setting fiscalculated to "1" for
 * its entryid. One pass over the group gathers the update parameters, the set of cost accounts and
 * the earliest and latest bizdate. These values become sharding hints that limit the update to the
 * matching cost record shards. The updates then run in batches of BATCH_SIZE, each batch in its
 * own new transaction. Nothing is emitted to the collector.
 */
package kd.fi.calx.algox.function;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;

/**
 * <p>
 * Description: 核算成本记录更新核算标记为已核算
 * </p>
 */
public class  CostRecordUpdateCalFlagFunction extends GroupReduceFunction {

 	protected static Log log = LogFactory.getLog(CostRecordUpdateFunction.class);
	private static final long serialVersionUID = 3934156157801826311L;
	private static final String UPDATE_COSTRECORD="update t_cal_calcostrecordentry set fiscalculated = ? where fentryid = ?";
	private RowMeta rowMeta;

	/**
	 * Replaced by the constructor argument, so 1000 holds only until construction; the argument
	 * must be non-null and positive for partitioning.
	 */
	private int BATCH_SIZE =1000;
	
	public CostRecordUpdateCalFlagFunction(RowMeta rowMeta, Integer BATCH_SIZE) {
		this.rowMeta = rowMeta;
		this.BATCH_SIZE=BATCH_SIZE;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return this.rowMeta;
	}

	@Override
	public void reduce(Iterable<RowX> rows, Collector collector) {
		Iterator<RowX> it = rows.iterator();
		List<Object[]> recordUpdate_list=new ArrayList<>();
		Set<Long> costAccountIds=new HashSet<>();
		Date startDate=null;
		Date endDate=null;
		// Tracks the bizdate range with before and after, for example dates 5, 2 and 9 of one
		// month leave startDate on the 2nd and endDate on the 9th.
		while (it.hasNext()) {
			RowX row = it.next();
			Long entryid = row.getLong(rowMeta.getFieldIndex("entryid"));
			costAccountIds.add(row.getLong(rowMeta.getFieldIndex("costAccount")));
			Date bizDate = row.getDate(rowMeta.getFieldIndex("bizdate"));
			if (startDate == null || startDate.after(bizDate)) {
				startDate = bizDate;
			}
			if (endDate == null || endDate.before(bizDate)) {
				endDate = bizDate;
			}
			row.getBoolean(rowMeta.getFieldIndex("iscalculated"));
			// Parameter order follows the SQL: the flag value first, then the entry id.
			Object[] recordUpdateparams={"1",entryid};
			recordUpdate_list.add(recordUpdateparams);
		}
		Date newStDate=startDate;
		Date newEdDate = endDate;
		log.info("#################CostRecordUpdateCalFlagFunction->costAccountIDs:"+costAccountIds);
		DBRoute route = new DBRoute("cal");
		// Hints route the update by cost account and by a bookdate range taken from the group's
		// bizdates.
		ShardingHintContext.ShardingHintCondition[] conditions = new ShardingHintContext.ShardingHintCondition[] {
				new ShardingHintContext.ShardingHintCondition("fcostaccountid", FilterType.in_range, costAccountIds),
				new ShardingHintContext.ShardingHintCondition("fbookdate", FilterType.ge, newStDate),
				new ShardingHintContext.ShardingHintCondition("fbookdate", FilterType.le, newEdDate) };
		// Hints hold only while this context is open; try-with-resources closes it after the last
		// batch or on an exception.
		try(ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord", conditions)){
				ctx.set();
				// Splits the parameter list into consecutive batches, for example 2500 rows with
				// size 1000 give batches of 1000, 1000 and 500. An empty group gives no batch and
				// runs no statement.
				Lists.partition(recordUpdate_list, BATCH_SIZE).forEach(batch->{
					Long startTime=System.currentTimeMillis();
					// Each batch commits on its own, so if the third batch fails the first two
					// stay updated.
					try (TXHandle handle = TX.requiresNew()) {
						try {
							//更新核算成本记录数据
							DB.executeBatch(route,UPDATE_COSTRECORD, batch);
						} catch (Throwable ex) {
							// Rolls back only the failing batch and rethrows, which stops the
							// batches that follow.
							handle.markRollback();
							log.info("CostRecordUpdateCalFlagFunction->recordUpdate_list Throwable erro");
							log.error(ex);
							throw new KDBizException(ex.getMessage());
						}
					}
					Long endTime=System.currentTimeMillis();
					// Whole seconds from long division, for example 1999 ms is logged as 1.
					log.info("#################CostRecordUpdateCalFlagFunction—>更新COSTRECORDEntry分录："+batch.size()+"条,耗时"+(endTime-startTime)/1000+"秒");
					log.info("#################CostRecordUpdateCalFlagFunction—>更新COSTRECORDEntry分录当前批次耗时："+(endTime-startTime)/1000+"秒");
				});
		}
	}
}
