/*
 * Group-reduce step that turns each group's rows into an engine DataSet, prints its contents when
 * it holds any rows, then closes it; nothing is passed to the collector. Rows reach the DataSet
 * through createDataSet, which wraps the group's iterator in RowXIterator so that each RowX is
 * handed over as its values array, laid out by the row meta given to the constructor.
 */
package kd.fi.calx.algox.matrix.function;

import java.io.Serializable;
import java.util.Iterator;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.fi.calx.algox.function.CommonInfo;

public class TestFunction extends GroupReduceFunction {
    private static final long serialVersionUID = 1L;

    private RowMeta resultRowMeta;

    public TestFunction(RowMeta rowMeta,CommonInfo commonInfo){
        this.resultRowMeta = rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> values, Collector collector) {


        DataSet dataSet =  createDataSet(values,this.resultRowMeta);
        System.out.print("+++++++++++++++++++++dfasfsadfsa");
        if (!dataSet.isEmpty()){
            dataSet.print(true);
        }
        // Reached for empty and non-empty groups alike, so every DataSet built here is closed.
        dataSet.close();
    }

    protected final DataSet createDataSet(Iterable<RowX> iterable, RowMeta rowMeta) {
        // 按名称创建算法引擎
        String algoName = "kd.fi.calx.algox.diff.function.DiffAllocBaseFunction";
        Algo algo = Algo.create(algoName);
        // DataSet构造器参数是：Iterator<Object[]> iterator
        Iterator<RowX> rowIt = iterable.iterator();
        // 适配器
        return algo.createDataSet(new RowXIterator(rowIt), rowMeta);
    }

    /**
     * Adapts the RowX iterator to the Iterator<Object[]> that the engine's createDataSet takes;
     * hasNext and next delegate directly, with next returning each row's values array.
     */
    private static class RowXIterator implements Iterator<Object[]>, Serializable {
        private static final long serialVersionUID = -1972218512429234177L;

        private Iterator<RowX> iterable;

        RowXIterator(Iterator<RowX> iterable) {
            this.iterable = iterable;
        }

        @Override
        public boolean hasNext() {
            return iterable.hasNext();
        }

        @Override
        public Object[] next() {
            return iterable.next().values();
        }
    }

    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
