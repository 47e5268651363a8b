/*
 * Group reduce function that prints the field names joined by "#", then prints each row of the
 * group. It passes every row through unchanged, under the same row meta it was given.
 */
package kd.fi.calx.algox.diff.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * 测试用：逐行打印分组数据并原样输出
 */
public class TestFunction extends GroupReduceFunction {
    private static final long serialVersionUID = 1L;

    private RowMeta rowMeta;

    public TestFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> values, Collector collector) {
        System.out.println(String.join("#", rowMeta.getFieldNames()));
        for (RowX row : values) {
            System.out.println(row);
            collector.collect(row);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
