/*
 * Keeps a balance row only when it falls inside one of the given calculation ranges. The row's
 * calRange and periodid must both equal those of a range, and that range must either cover all
 * materials or list the row's material in one of its material sets.
 */
package kd.fi.calx.algox.function;

import java.util.List;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.FilterFunction;
import kd.bos.algox.RowX;
import kd.fi.calx.algox.CalOutDataRangeHolder.CalOutRange;

public class FilterBalanceByCalRangeFunction extends FilterFunction {

    private static final long serialVersionUID = 763926548853031910L;

    private RowMeta rowMeta;

    private List<CalOutRange> calOutRangeList;

    public FilterBalanceByCalRangeFunction(RowMeta rowMeta, List<CalOutRange> calOutRangeList) {
        this.rowMeta = rowMeta;
        this.calOutRangeList = calOutRangeList;
    }

    @Override
    public boolean test(RowX row) {
        return isInCalRange(row);
    }

    private Long getCalRangeId(RowX row){
        // Each getter looks the column up by name in rowMeta on every call.
        return row.getLong(rowMeta.getFieldIndex("calRange"));
    }

    private Long getPeriodID(RowX row){
        return row.getLong(rowMeta.getFieldIndex("periodid"));
    }

    private Long getMaterialID(RowX row){
        return row.getLong(rowMeta.getFieldIndex("material"));
    }

    //判断是否在计算范围内
    private boolean isInCalRange(RowX row){
        Long calRangeId = getCalRangeId(row);
        Long periodId = getPeriodID(row);
        Long materialId = getMaterialID(row);
        // Ranges are checked in list order and the first match returns true; an empty range list
        // rejects every row.
        for (CalOutRange range : calOutRangeList) {
            //计算范围id与期间 匹配
            if (calRangeId.equals(range.getCalRangeId())
                    && periodId.equals(range.getPeriodId())){
                //匹配的范围是全部物料，或者存在物料
                if (range.isAllMaterial()) {
                    return true;
                }
                for (Set<Object> setObj : range.getMaterialSetList()) {
                    if (setObj.contains(materialId)) {
                        return true;
                    }
                }
            }
        }
        // Reached only when no range matched on both ids with a covering material set.
        return false;
    }
}
