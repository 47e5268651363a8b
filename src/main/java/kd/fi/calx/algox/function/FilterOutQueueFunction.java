/*
 * Keeps rows whose groupno is zero or positive; a null groupno is rejected, and negative values go
 * to FilterInQueueFunction, so the two never overlap.
 */
package kd.fi.calx.algox.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;

/**
 * 全排队中，不在成本计算参数的分录行上勾选的数据id范围内的数据
 */
public class FilterOutQueueFunction extends FilterQueueDataFunction {

    private static final long serialVersionUID = -3929973911641953622L;

    public FilterOutQueueFunction(RowMeta rowMeta) {
        super(rowMeta);
    }

    @Override
    public boolean test(RowX row) {
        Long groupno = getGroupNo(row);
        return groupno != null && groupno >= 0L;
    }
}
