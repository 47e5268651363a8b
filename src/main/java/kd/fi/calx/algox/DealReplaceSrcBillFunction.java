/*
 * Reduction over a batch of rows that may span several group ids. Rows are bucketed by groupid,
 * and each type "0" row (a source row) is also indexed by its groupid. For a group whose rows
 * point through srcgroupid to other groups, it follows that chain upward through the indexed
 * source rows. It then replaces the group's own source rows with copies of the highest ones found
 * and marks the whole group not completed. Every bucket is returned, in HashMap order.
 */
package kd.fi.calx.algox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Field;
import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class DealReplaceSrcBillFunction extends ReduceGroupFunction {
    protected static Log log = LogFactory.getLog(DealReplaceSrcBillFunction.class);
    private final RowMeta srcRowMeta;

    public DealReplaceSrcBillFunction(RowMeta rowMeta) {
        this.srcRowMeta = rowMeta;
    }

    @Override
    public Iterator<Object[]> reduce(Iterator<Row> iter) {
        // key: 源单行的groupId, value: 源单行
        Map<String, Object[]> srcGroupEIdRowMap = new HashMap<>(16);
        // key: groupId, value: 组内所有行
        Map<String, List<Object[]>> groupIdGroupInfosMap = new HashMap<>(16);
        //ITER,此iter只包含分组字段相同的行
        while (iter.hasNext()) {
            Row row = iter.next();
            String groupId = row.getString("groupid");
            Object[] newValues = createNewRow(row);
            String groupType = row.getString("type");
            // The index keeps one source row per group id, so a later type "0" row of the same
            // group replaces an earlier one there, though both stay in the group's list.
            if (groupType.equals("0")) {
                //该行为源单
                srcGroupEIdRowMap.put(groupId, newValues);
            }
            List<Object[]> dataList = groupIdGroupInfosMap.computeIfAbsent(groupId, k -> new ArrayList<>(16));
            dataList.add(newValues);
        }
        RowMeta resultRowMeta = getResultRowMeta();
        //若组内源单还有上层源单，则用上层源单替换组内源单
        for (Map.Entry<String, List<Object[]>> entry : groupIdGroupInfosMap.entrySet()) {
            String groupId = entry.getKey();
            List<Object[]> groupInfos = entry.getValue();
            // The distinct non-empty srcgroupid values of any row in the group are the starting
            // points of the upward walk.
            List<String> srcGroupIds = new ArrayList<>(16);
            for (Object[] objects : groupInfos) {
                String srcGroupId = (String) objects[resultRowMeta.getFieldIndex("srcgroupid")];
                if (srcGroupId != null && StringUtils.isNotEmpty(srcGroupId) && !srcGroupIds.contains(srcGroupId)) {
                    srcGroupIds.add(srcGroupId);
                }
            }
            // A group that points nowhere is returned as it is.
            if (srcGroupIds.isEmpty()) {
                continue;
            }
            List<Object[]> srcRows = null;
            int i = 0;
            //递归最多取向上5层
            while (!srcGroupIds.isEmpty()) {
                // After five passes with ids still left, srcRows is reset and the group is not
                // changed at all; this also ends a chain whose ids lead back to each other.
                if (i >= 5) {
                    srcRows = null;
                    log.info("替换源单成组递归层数超限");
                    break;
                }
                List<Object[]> foundRows = new ArrayList<>(16);
                List<String> newSrcRowIds = new ArrayList<>(16);
                for (String srcGroupId : srcGroupIds) {
                    Object[] srcRow = srcGroupEIdRowMap.get(srcGroupId);
                    if (srcRow == null) {
                        continue;
                    }
                    foundRows.add(srcRow);
                    String newSrcGroupId = (String) srcRow[resultRowMeta.getFieldIndex("srcgroupid")];
                    if (newSrcGroupId != null && StringUtils.isNotEmpty(newSrcGroupId)) {
                        newSrcRowIds.add(newSrcGroupId);
                    }
                }
                // Ids with no indexed source row in this batch end the walk, and the previous
                // level's rows are kept.
                if (foundRows.isEmpty()) {
                    break;
                }
                srcRows = foundRows;
                srcGroupIds = newSrcRowIds;
                i++;
            }
            // The group's own type "0" rows are dropped, every remaining row is marked not
            // completed, and each found source row is added as a copy carrying this group's id.
            if (srcRows != null && srcRows.size() > 0) {
                Iterator<Object[]> iterator = groupInfos.iterator();
                while (iterator.hasNext()) {
                    Object[] groupInfo = iterator.next();
                    String groupType = (String) groupInfo[resultRowMeta.getFieldIndex("type")];
                    if ("0".equals(groupType)) {
                        iterator.remove();
                    }
                    groupInfo[resultRowMeta.getFieldIndex("iscompleted")] = false;
                }
                for (Object[] srcRow : srcRows) {
                    // A new array is made so that rewriting groupid does not change the source row
                    // still held in its own group and in the index.
                    Object[] newSrcRow = Arrays.asList(srcRow).toArray();
                    newSrcRow[resultRowMeta.getFieldIndex("groupid")] = groupId;
                    newSrcRow[resultRowMeta.getFieldIndex("iscompleted")] = false;
                    groupInfos.add(newSrcRow);
                }
            }

        }
        List<Object[]> dataList = new ArrayList<>(16);
        for (List<Object[]> groupInfos : groupIdGroupInfosMap.values()) {
            dataList.addAll(groupInfos);
        }
        return dataList.iterator();
    }

    @Override
    public RowMeta getResultRowMeta() {
        return srcRowMeta;
    }

    private Object[] createNewRow(Row row) {
        RowMeta resultRowMeta = getResultRowMeta();
        int resultFieldCount = resultRowMeta.getFieldCount();
        Object[] newValues = new Object[resultFieldCount];
        Field[] srcFields = srcRowMeta.getFields();
        for(int i = 0; i < srcRowMeta.getFieldCount(); ++i) {
            newValues[i] = row.get(srcFields[i].getName());
        }
        return newValues;
    }
}
