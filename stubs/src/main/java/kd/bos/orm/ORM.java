/* Stand-in for the host platform: the ORM's row metas of select strings. */
package kd.bos.orm;

import kd.bos.algo.RowMeta;
import kd.bos.host.Orm;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public RowMeta createRowMeta(String entity, String select) {
        return Orm.rowMeta(entity, select);
    }
}
