/*
 * Keeps rows whose groupno is negative; a null groupno is rejected, and zero or positive values
 * are left to FilterOutQueueFunction.
 */
package kd.fi.calx.algox.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;

/**
 * 全排队中，成本计算参数分录行上勾选的数据id范围内的数据
 */
public class FilterInQueueFunction extends FilterQueueDataFunction {

    private static final long serialVersionUID = 5361289350880988815L;

    public FilterInQueueFunction(RowMeta srcMeta) {
        super(srcMeta);
    }

    @Override
    public boolean test(RowX row) {
        Long groupno = getGroupNo(row);
        return groupno != null && groupno < 0L;
    }
}
