/*
 * A flat-map step that emits no rows for any input and reports null result row metadata.
 */
package kd.fi.calx.algox.matrix.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.FlatMapFunction;
import kd.bos.algox.RowX;

@Deprecated
public class AddSubElementFunction extends FlatMapFunction {

    @Override
    public void flatMap(RowX row, Collector collector) {
    }

    @Override
    public RowMeta getResultRowMeta() {
        return null;
    }
}
