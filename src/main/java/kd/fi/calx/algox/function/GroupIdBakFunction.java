/*
 * Copies each row's groupid into an extra groupidbak column, keeping the first occurrence of an id
 * within a group and writing "0" for any later repeat. For example, groupids A, B, A give backups
 * A, B, 0. Null and "0" pass through unchanged.
 */
package kd.fi.calx.algox.function;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.fi.calx.algox.util.ArrayUtils;

/**
 * @Description: 备份groupid
 */
public class GroupIdBakFunction extends GroupReduceFunction {

    private final RowMeta srcMeta;

    public GroupIdBakFunction(RowMeta rowMeta) {
        srcMeta = rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {

        Iterator<RowX> iterator = iterable.iterator();
        // The set is created anew on each reduce call, so repeats are detected only within one
        // group.
        Set<String> groupIds = new HashSet<>(16);
        while (iterator.hasNext()) {
            RowX row = iterator.next();
            String groupId = row.getString(srcMeta.getFieldIndex("groupid"));
            if (groupId != null && !groupId.equals("0") && !groupIds.add(groupId)) {
                groupId = "0";
            }
            collector.collect(new RowX(ArrayUtils.concatAll(row.values(), new Object[][]{{groupId}})));
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        // Appends a string field after the source fields, matching the value appended to each row
        // in reduce.
        return  new RowMeta(ArrayUtils.concatAll(srcMeta.getFields(), new Field[][]{{new Field("groupidbak", DataType.StringType)}}));
    }
}
