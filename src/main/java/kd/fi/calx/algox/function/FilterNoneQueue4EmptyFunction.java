/*
 * Keeps rows with no groupno whose range is flagged empty; FilterNoneQueue4NotEmptyFunction takes
 * the other rows without a groupno, so the two never pick the same row.
 */
package kd.fi.calx.algox.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;

/**
 * 在全排队模式下，物料不在计算范围内的范围行数据，并且是空范围的行数据
 */
public class FilterNoneQueue4EmptyFunction extends FilterQueueDataFunction {

    private static final long serialVersionUID = -4334964465726805302L;

    public FilterNoneQueue4EmptyFunction(RowMeta rowMeta) {
        super(rowMeta);
    }

    @Override
    public boolean test(RowX row) {
        Long groupno = getGroupNo(row);
        boolean isEmptyRange = isEmptyCalRange(row);
        return groupno == null && isEmptyRange;
    }
}
