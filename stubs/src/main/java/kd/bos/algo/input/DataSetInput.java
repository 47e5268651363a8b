/* Stand-in for the host platform: a DataSet as the input of a DataSetX job. */
package kd.bos.algo.input;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.ArrayRow;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.LocalDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class DataSetInput implements Input {
    private final transient DataSet dataSet;
    private final RowMeta meta;

    public DataSetInput(DataSet dataSet) {
        this(dataSet, dataSet.getRowMeta());
    }

    public DataSetInput(DataSet dataSet, RowMeta meta) {
        this.dataSet = dataSet;
        this.meta = meta;
    }

    @Override
    public DataSet read() {
        List<Object[]> rows = new ArrayList<>();
        for (Row r : dataSet.copy()) {
            rows.add(((ArrayRow) r).values());
        }
        return new LocalDataSet(meta, rows);
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }
}
