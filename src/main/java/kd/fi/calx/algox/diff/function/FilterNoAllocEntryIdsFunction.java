/*
 * Reduces each group to a list of cost-record entry ids, or to the single id 0 when the group
 * needs no collecting. Ids come only from type "1" rows. The group is flagged when a type "0"
 * row's nonzero period is earlier than a type "1" row's period. It is also flagged when a type "0"
 * row has bizentityobject im_purinbill or im_otherinbill. The output has one Long column,
 * costrecordentryid.
 */
package kd.fi.calx.algox.diff.function;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class FilterNoAllocEntryIdsFunction extends ReduceGroupFunction {

    @Override
    public Iterator<Object[]> reduce(Iterator<Row> iterator) {
        List<Object[]> dataList = new ArrayList<>(16);
        Boolean isCollect = Boolean.FALSE;
        int targPeriod = 0;
        int srcPeriod = 0;
        while (iterator.hasNext()) {
            Row row = iterator.next();
            String type = row.getString("type");
            if ("1".equals(type)) {
                dataList.add(new Object[]{row.getLong("costrecordentryid")});
                // Each type checks against the most recent period seen for the other type, so the
                // flag is set whichever comes first: source 3 then target 5 sets it on the target
                // row, and target 5 then source 3 sets it on the source row.
                targPeriod = row.getInteger("period");
                if (srcPeriod != 0 && srcPeriod < targPeriod) {
                    isCollect = Boolean.TRUE;
                }
            }
            if ("0".equals(type)) {
                srcPeriod = row.getInteger("period");
                if (srcPeriod != 0 && srcPeriod < targPeriod) {
                    isCollect = Boolean.TRUE;
                }
            }
            if ("0".equals(type) && ("im_purinbill".equals(row.getString("bizentityobject"))
                    || "im_otherinbill".equals(row.getString("bizentityobject")))) {
                isCollect = Boolean.TRUE;
            }
        }
        // 不需要归集时只返回一个占位的分录id 0
        if (!isCollect) {
            // Ids already gathered are dropped, so an unflagged group yields exactly one row
            // holding 0L.
            dataList.clear();
            dataList.add(new Object[]{0L});
        }
        return dataList.iterator();
    }

    @Override
    public RowMeta getResultRowMeta() {
        // One Long column, matching the single-element arrays built in reduce.
        Field[] ResultFields = new Field[1];
        ResultFields[0] = new Field("costrecordentryid", DataType.LongType);
        return new RowMeta(ResultFields);
    }
}
