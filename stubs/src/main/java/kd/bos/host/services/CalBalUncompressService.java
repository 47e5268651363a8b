/* Stand-in for the host platform: the cal app's CalBalUncompressService. The balance detail rows of
 * cal_bal that pass any of the given filters (every stored field by its key, plus the extra paths asked
 * for), cached as a DataSet whose cache id is returned. */
package kd.bos.host.services;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.LocalDataSet;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.host.Meta;
import kd.bos.host.Orm;
import kd.bos.orm.query.QFilter;

public final class CalBalUncompressService {
    private CalBalUncompressService() {
    }

    public static String getBalancDataSetDetail(Boolean unused1, Boolean unused2, Collection<String> otherDims, List<QFilter> filters) {
        Set<String> fields = new LinkedHashSet<>();
        for (IDataEntityProperty p : Meta.entity("cal_bal").getProperties()) {
            if (!(p instanceof DynamicCollectionProperty)) {
                fields.add(p.getName());
            }
        }
        if (otherDims != null) {
            fields.addAll(otherDims);
        }
        String select = String.join(",", fields);
        List<Object[]> rows = new ArrayList<>();
        for (QFilter f : filters) {
            rows.addAll(Orm.queryDataSet("cal_bal", select, new QFilter[]{f}, null, -1, null).rows());
        }
        return new LocalDataSet(Orm.rowMeta("cal_bal", select), rows).cache(null).getCacheId();
    }
}
