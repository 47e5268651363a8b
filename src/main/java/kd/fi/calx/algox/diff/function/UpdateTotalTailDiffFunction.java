/*
 * Writes tail-adjusted differences back onto existing standard cost difference bill entries,
 * matched by entry id. reduce first buffers the group's rows and collects their entry ids, cost
 * accounts and bookdate range. Under a sharding hint built from those values, it then reads each
 * entry's signnum and multiplies the fourteen difference values by it. Finally it runs the update
 * in batches, each in its own new transaction. Rows whose entry is not found are skipped.
 */
package kd.fi.calx.algox.diff.function;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.calx.algox.diff.DiffAllocParamter;

/**
 * 更新单据分录差异：把 DealTotalTailDiffFunction 算出的尾差后差异写回已生成的标准成本差异单分录（fentryid = entryid）。
 * 差异值是乘过 signnum 的（DiffAllocDataFactory.getOutputDiffData），写回前再乘分录的 signnum 还原。
 */
public class UpdateTotalTailDiffFunction extends DealBaseFunction {

    private static final long serialVersionUID = 1L;

    /**
     * Parameter order is adjustamt, the thirteen FDiff columns, the subentry text and then the
     * entry id. DIFF_FIELDS must keep the same column order.
     */
    private static final String UPDATE_ENTRY = "update t_cal_stdcostdiffentry set fadjustamt = ?,FDiff_G = ?,FDiff_H = ?,"
            + "FDiff_K = ?,FDiff_M = ?,FDiff_P = ?,FDiff_Q = ?,FDiff_R = ?,FDiff_S = ?,FDiff_T = ?,FDiff_C = ?,FDiff_W = ?,"
            + "FDiff_X = ?,FDiff_Y = ?,fsubentryentity = ? where fentryid = ?";
    /**
     * Index i feeds placeholder i: taildiff goes to fadjustamt, taildiff_g to FDiff_G, and so on
     * through taildiff_y.
     */
    private static final String[] DIFF_FIELDS = {"taildiff", "taildiff_g", "taildiff_h", "taildiff_k", "taildiff_m",
            "taildiff_p", "taildiff_q", "taildiff_r", "taildiff_s", "taildiff_t", "taildiff_c", "taildiff_w",
            "taildiff_x", "taildiff_y"};
    /**
     * Number of parameter rows sent per executeBatch call, and so per transaction.
     */
    private static final int BATCH_SIZE = 1000;

    public UpdateTotalTailDiffFunction(RowMeta rowMeta, DiffAllocParamter allocParam, RowMeta resultRowMeta) {
        super(rowMeta, allocParam, null, resultRowMeta);
    }

    @Override
    public RowMeta getResultRowMeta() {
        // Declares three result columns, and a new RowMeta is built on every call.
        return new RowMeta(new Field[]{new Field("stdcostdiffbillids", DataType.StringType),
                new Field("costadjustbillids", DataType.StringType), new Field("materialid", DataType.LongType)});
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        // Rows are kept in a list so they can be walked a second time after the signnum lookup.
        List<RowX> rowList = new ArrayList<>(16);
        Set<Long> entryIds = new HashSet<>(16);
        Set<Long> costAccountIds = new HashSet<>(16);
        Date startDate = null;
        Date endDate = null;
        for (RowX row : rows) {
            rowList.add(row);
            entryIds.add(row.getLong(rowMeta.getFieldIndex("entryid")));
            costAccountIds.add(row.getLong(rowMeta.getFieldIndex("costaccountid")));
            Date bookdate = row.getDate(rowMeta.getFieldIndex("bookdate"));
            // Tracks the earliest and latest bookdate in the group. For example, bookdates on days
            // 5, 2 and 9 end with start on day 2 and end on day 9.
            startDate = startDate == null || bookdate.before(startDate) ? bookdate : startDate;
            endDate = endDate == null || bookdate.after(endDate) ? bookdate : endDate;
        }
        if (rowList.isEmpty()) {
            return;
        }
        // The hint narrows the sharded bill table to the group's cost accounts and bookdate range.
        // Both the signnum query and the batch updates run inside its scope.
        try (ShardingHintContext ctx = ShardingHintContext.create("t_cal_stdcostdiff",
                new ShardingHintContext.ShardingHintCondition[]{
                        new ShardingHintContext.ShardingHintCondition("fcostaccount", FilterType.in_range, costAccountIds),
                        new ShardingHintContext.ShardingHintCondition("fbookdate", FilterType.ge, startDate),
                        new ShardingHintContext.ShardingHintCondition("fbookdate", FilterType.le, endDate)})) {
            ctx.set();
            Map<Long, BigDecimal> signNums = new HashMap<>(entryIds.size());
            try (DataSet signNumSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_stdcostdiffbill",
                    "entryentity.id as entryid,entryentity.signnum as signnum",
                    new QFilter("entryentity.id", "in", entryIds).toArray(), null)) {
                for (Row row : signNumSet) {
                    // signnum is held as a BigDecimal so it can multiply the amounts directly. A
                    // repeated entry id simply overwrites the earlier value.
                    signNums.put(row.getLong("entryid"), new BigDecimal(row.getInteger("signnum")));
                }
            }
            List<Object[]> params = new ArrayList<>(rowList.size());
            for (RowX row : rowList) {
                Long entryId = row.getLong(rowMeta.getFieldIndex("entryid"));
                BigDecimal signNum = signNums.get(entryId);
                // An entry the query did not return gets no update.
                if (signNum == null) {
                    continue;
                }
                Object[] param = new Object[DIFF_FIELDS.length + 2];
                for (int i = 0; i < DIFF_FIELDS.length; i++) {
                    // Multiplying by signnum again restores the stored sign. For example, -5 with
                    // signnum -1 is written as 5.
                    param[i] = row.getBigDecimal(rowMeta.getFieldIndex(DIFF_FIELDS[i])).multiply(signNum);
                }
                param[DIFF_FIELDS.length] = row.getString(rowMeta.getFieldIndex("subentryentity"));
                param[DIFF_FIELDS.length + 1] = entryId;
                params.add(param);
            }
            DBRoute route = new DBRoute("cal");
            Lists.partition(params, BATCH_SIZE).forEach(batch -> {
                // Each batch runs in a new transaction of its own, separate from any surrounding
                // transaction.
                try (TXHandle handler = TX.requiresNew()) {
                    DB.executeBatch(route, UPDATE_ENTRY, batch);
                }
            });
        }
    }
}
