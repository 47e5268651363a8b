/*
 * Group reduction that appends two columns, srcgroupid and issrcandtgt, to every row. If one
 * group's rows include both a type "0" row and a type "1" row, every row gets the groupid of a
 * type "1" row as srcgroupid and issrcandtgt true. Otherwise the rows keep the defaults, an empty
 * string and false.
 */
package kd.fi.calx.algox;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.fi.calx.algox.util.ArrayUtils;

public class DealTgtGid2RelaGidFunction extends ReduceGroupFunction {
    private final RowMeta srcRowMeta;

    public DealTgtGid2RelaGidFunction(RowMeta rowMeta) {
        this.srcRowMeta = rowMeta;
    }

    @Override
    public Iterator<Object[]> reduce(Iterator<Row> iter) {
        List<Object[]> dataList = new ArrayList<>(16);
        boolean isSrcBill = false;
        boolean isDstBill = false;
        String groupId = "";
        //ITER,此iter只包含分组字段相同的行
        while (iter.hasNext()) {
            Row row = iter.next();
            String groupType = row.getString("type");
            if ("0".equals(groupType)) {
                isSrcBill = true;
            } else if ("1".equals(groupType)) {
                isDstBill = true;
                // When several type "1" rows occur, the groupid of the last one read is used.
                groupId = row.getString("groupid");
            }
            Object[] newValues = createNewRow(row);
            dataList.add(newValues);
        }
        if (isSrcBill && isDstBill) {
            RowMeta resultRowMeta = getResultRowMeta();
            for (Object[] objects : dataList) {
                objects[resultRowMeta.getFieldIndex("srcgroupid")] = groupId;
                objects[resultRowMeta.getFieldIndex("issrcandtgt")] = true;
            }
        }
        return dataList.iterator();
    }

    /**
     * Source fields fill the leading positions and the two appended fields start at their
     * defaults, which are the final values for groups that do not qualify.
     */
    private Object[] createNewRow(Row row) {
        RowMeta resultRowMeta = getResultRowMeta();
        int resultFieldCount = resultRowMeta.getFieldCount();
        Object[] newValues = new Object[resultFieldCount];
        Field[] srcFields = srcRowMeta.getFields();
        for (int i = 0; i < srcRowMeta.getFieldCount(); ++i) {
            newValues[i] = row.get(srcFields[i].getName());
        }
        newValues[resultRowMeta.getFieldIndex("srcgroupid")] = "";
        newValues[resultRowMeta.getFieldIndex("issrcandtgt")] = false;
        return newValues;
    }

    @Override
    public RowMeta getResultRowMeta() {
        // Builds a new meta on each call, with the source fields followed by the two appended
        // ones; reduce and createNewRow find the appended fields in it by name.
        return new RowMeta(ArrayUtils.concatAll(srcRowMeta.getFields(),
                new Field[][]{
                        {new Field("srcgroupid", DataType.StringType),
                                new Field("issrcandtgt", DataType.BooleanType)
                        }}));
    }
}
