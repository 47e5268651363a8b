/* Stand-in for the host platform: a raw SQL query as an input. */
package kd.bos.algo.input;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.host.Database;

public class DbInput implements Input {
    private final String sql;
    private final Object[] params;
    private final RowMeta meta;

    public DbInput(String algoKey, String routeKey, String sql, Object[] params, RowMeta meta) {
        this.sql = sql;
        this.params = params;
        this.meta = meta;
    }

    @Override
    public DataSet read() {
        return Database.query(sql, params, meta);
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }
}
