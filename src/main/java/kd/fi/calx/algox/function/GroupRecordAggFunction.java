/*
 * Collapses each group of rows into one output row holding the group id and a JSON array of every
 * row's values. reduce takes the group id from the first row, turns each row's groupauditdate
 * value into epoch milliseconds, collects the value arrays and serializes them. getResultRowMeta
 * declares the two string columns that reduce emits.
 */
package kd.fi.calx.algox.function;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.serialization.SerializationUtils;

public class GroupRecordAggFunction extends GroupReduceFunction {

    private final RowMeta srcMeta;

    public GroupRecordAggFunction(RowMeta srcMeta) {
        this.srcMeta = srcMeta;
    }


    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        Iterator<RowX> iterator = iterable.iterator();

        List<Object[]> billGroupBillInfoValuesList = new ArrayList<>(16);

        //分组ID
        String groupId = null;
        int groupauditdateIndex = srcMeta.getFieldIndex("groupauditdate");
        //归集获取数据集结果
        while (iterator.hasNext()) {
            RowX row = iterator.next();
            //取第一行的分组ID
            if (groupId == null) {
                // Only the first row's groupid is read. An empty group emits a null id together
                // with a serialized empty list.
                groupId = row.getString(srcMeta.getFieldIndex("groupid"));
            }
            //日期时间转Long类型
            Object[] values = row.values();
            // The date is stored as its getTime() long, so the serialized array carries a number
            // for this column.
            values[groupauditdateIndex] = row.getDate(groupauditdateIndex).getTime();
            billGroupBillInfoValuesList.add(values);
        }

        String billGroupBillInfoValuesListStr = SerializationUtils.toJsonString(
                billGroupBillInfoValuesList);
        //结果集输出，分组ID和对应的集合json串
        collector.collect(new RowX(new Object[]{groupId, billGroupBillInfoValuesListStr}));
    }

    @Override
    public RowMeta getResultRowMeta() {
        return new RowMeta(
                new Field[]{new Field("groupid", DataType.StringType),
                        new Field("groupinfovalues", DataType.StringType)});
    }

}
