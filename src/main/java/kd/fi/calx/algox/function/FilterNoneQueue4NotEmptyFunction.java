/*
 * Keeps rows with no groupno whose range is flagged non-empty; FilterNoneQueue4EmptyFunction takes
 * the empty-range ones, so the two never pick the same row.
 */
package kd.fi.calx.algox.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;

/**
 * 在全排队模式下，物料不在计算范围内的范围行数据，并且是非空范围的行数据
 */
public class FilterNoneQueue4NotEmptyFunction extends FilterQueueDataFunction {

    private static final long serialVersionUID = -3581870401747969443L;

    public FilterNoneQueue4NotEmptyFunction(RowMeta rowMeta) {
        super(rowMeta);
    }

    @Override
    public boolean test(RowX row) {
        Long groupno = getGroupNo(row);
        boolean isEmptyRange = isEmptyCalRange(row);
        return groupno == null && !isEmptyRange;
    }
}
