/* Stand-in for the host platform: an ORM query (entity, select string, filters) as an input. */
package kd.bos.algo.input;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.host.Orm;
import kd.bos.orm.query.QFilter;

public class OrmInput implements Input {
    private final String entity;
    private final String select;
    private final QFilter[] filters;
    private final RowMeta meta;

    /**
     * The algoKey argument is dropped in this stub and never reaches the query, while the host
     * uses it to name the input.
     */
    public OrmInput(String algoKey, String entity, String select, QFilter[] filters) {
        this(algoKey, entity, select, filters, null);
    }

    public OrmInput(String algoKey, String entity, String select, QFilter[] filters, RowMeta meta) {
        this.entity = entity;
        this.select = select;
        this.filters = filters;
        this.meta = meta;
    }

    @Override
    public DataSet read() {
        return Orm.queryDataSet(entity, select, filters, null, -1, meta);
    }

    @Override
    public RowMeta getRowMeta() {
        return meta != null ? meta : Orm.rowMeta(entity, select);
    }
}
