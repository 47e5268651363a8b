/* Stand-in for the host platform: the cal app's CalGroupRecordService. The business group records
 * (cal_groupbillrecord entries) joined, by calentryid, to the audited cost records of the given cost
 * accounts (and materials, where given); isbeforeperiod tells a record of a period before its account's
 * current period. The rows take the caller's select and are cached; the cache id is returned. */
package kd.bos.host.services;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.LocalDataSet;
import kd.bos.algo.RowMeta;
import kd.bos.host.Orm;
import kd.bos.orm.query.QFilter;

public final class CalGroupRecordService {
    private static final String GROUPS = "TO_CHAR(id) as groupid,costfields,costcolumn,iscompleted,entryentity.type as type,"
            + "entryentity.bizbillid as bizbillid,entryentity.billentryid as calentryid,entryentity.occupiedqty as occupiedqty,"
            + "entryentity.weight as weight,entryentity.groupno as groupno";
    private static final String RECORDS = "entry.calentryid as calentryid,costaccount,period,bookdate,period.enddate as periodenddate,"
            + "entry.id as costrecordentryid,entry.material as material";

    private CalGroupRecordService() {
    }

    /**
     * The param map is never read in this stub, so the rows it returns are the same whatever the
     * caller passes there.
     */
    public static String getGroupRecordDSWithParam(Map<Long, Set<Object>> accountMaterials, String selectFields, Map<String, Object> param) {
        Map<Long, Long> currentPeriods = new HashMap<>();
        for (Object[] r : Orm.queryDataSet("cal_sysctrlentity", "entry.costaccount,entry.currentperiod", null, null, -1, null).rows()) {
            currentPeriods.put((Long) r[0], (Long) r[1]);
        }
        Map<Object, List<Object[]>> records = new HashMap<>();
        accountMaterials.forEach((account, materials) -> {
            QFilter f = new QFilter("costaccount", "=", account).and("billstatus", "=", "C");
            if (materials != null && !materials.isEmpty()) {
                f.and("entry.material", "in", materials);
            }
            for (Object[] r : Orm.queryDataSet("cal_costrecord", RECORDS, new QFilter[]{f}, null, -1, null).rows()) {
                records.computeIfAbsent(r[0], k -> new ArrayList<>()).add(r);
            }
        });
        RowMeta groupMeta = Orm.rowMeta("cal_groupbillrecord", GROUPS);
        RowMeta recordMeta = Orm.rowMeta("cal_costrecord", RECORDS);
        List<Field> fields = new ArrayList<>(Arrays.asList(groupMeta.getFields()));
        fields.addAll(Arrays.asList(recordMeta.getFields()).subList(1, recordMeta.getFieldCount()));
        fields.add(new Field("isbeforeperiod", DataType.BooleanType));
        List<Object[]> rows = new ArrayList<>();
        int calentryid = groupMeta.getFieldIndex("calentryid");
        for (Object[] g : Orm.queryDataSet("cal_groupbillrecord", GROUPS, null, null, -1, null).rows()) {
            for (Object[] r : records.getOrDefault(g[calentryid], new ArrayList<>())) {
                Object[] row = Arrays.copyOf(g, fields.size());
                System.arraycopy(r, 1, row, g.length, r.length - 1);
                Long current = currentPeriods.get((Long) r[1]);
                row[row.length - 1] = current != null && ((Long) r[2]).compareTo(current) < 0;
                rows.add(row);
            }
        }
        return new LocalDataSet(new RowMeta(fields.toArray(new Field[0])), rows).select(selectFields).cache(null).getCacheId();
    }
}
