/*
 * Shared base for the queue filters: it holds the source meta and reads groupno and isEmptyRange
 * from a row by field name on each call, while each subclass supplies test.
 */
package kd.fi.calx.algox.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.FilterFunction;
import kd.bos.algox.RowX;

/**
 * @Description: 筛选全部排队数据
 */
public abstract class FilterQueueDataFunction extends FilterFunction {

    private static final long serialVersionUID = 6118870091122297102L;

    private RowMeta srcMeta;

    public FilterQueueDataFunction(RowMeta srcMeta){
        this.srcMeta = srcMeta;
    }

    protected Long getGroupNo(RowX row){
        return row.getLong(srcMeta.getFieldIndex("groupno"));
    }

    protected boolean isEmptyCalRange(RowX row){
        return row.getBoolean(srcMeta.getFieldIndex("isEmptyRange"));
    }
}
