/*
 * Maps each row in place, setting enablejoincalute to false when both uncaluteentryname and
 * rowtype hold the string "1". Every other row passes through unchanged, and the result meta is
 * the input meta.
 */
package kd.fi.calx.algox.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 将暂估回冲单据，未参与核算分录中是否参与落实、移动的酬载字段置为否
 */
public class UncaluteAvtCostRecordFunction extends MapFunction {
    private static final long serialVersionUID = 1L;
    private RowMeta rowMeta;
    public UncaluteAvtCostRecordFunction(RowMeta rowMeta){
        this.rowMeta = rowMeta;
    }


    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }

    @Override
    public RowX map(RowX rowX) {
        int unCaluteEntryNameIndex = rowMeta.getFieldIndex("uncaluteentryname");
        String unCaluteEntryName = rowX.getString(unCaluteEntryNameIndex);
        int enablejoincaluteIndex = rowMeta.getFieldIndex("enablejoincalute");
        int rowtypeIndex = rowMeta.getFieldIndex("rowtype");
        String rowtype = rowX.getString(rowtypeIndex);
        //暂估回冲单据过滤核算分录条件，过滤后，未参与的核算分录参与落实、移动回flase
        //未参与的分录中，有暂估单据的酬载数据，需要处理参与有关字段
        if (StringUtils.isNotEmpty(unCaluteEntryName) && "1".equals(unCaluteEntryName)){
            if ("1".equals(rowtype)){
                rowX.set(enablejoincaluteIndex,false);

            }
        }
        return rowX;
    }
}
