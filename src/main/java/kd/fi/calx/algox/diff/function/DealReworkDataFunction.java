/*
 * Defines a reduce step over rework data whose reduce emits no rows, while its declared output is
 * a single long id column. The row layout passed to the constructor is kept and returned from
 * getPulicRowMeta.
 */
package kd.fi.calx.algox.diff.function;

import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.fi.calx.algox.diff.EntityExInfo;

public class DealReworkDataFunction extends DiffAllocBaseFunction {

	private static final long serialVersionUID = -2914018827460828005L;
	private RowMeta rowMeta;

    public DealReworkDataFunction(RowMeta rowMeta,List<EntityExInfo> entityExInfoList ) {
        this.rowMeta = rowMeta;
    }

    @Override
    public RowMeta getResultRowMeta() {
        // A new one-column layout is built on each call.
        Field[] fields = {
                new Field("id", DataType.LongType)
        };
        RowMeta rowMeta = new RowMeta(fields);
        return rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> rowIterable, Collector collector) {
    }

    @Override
    protected RowMeta getPulicRowMeta() {
        return this.rowMeta;
    }
}
