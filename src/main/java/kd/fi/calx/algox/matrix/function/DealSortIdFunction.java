/*
 * Adds a string column, dysortlistid, to each row from its group number, which later cross-level
 * summaries group on. A null group number uses the domain ID, zero or above uses the number
 * itself, and -1 joins material, cost account, period and calculation range.
 */
package kd.fi.calx.algox.matrix.function;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.FlatMapFunction;
import kd.bos.algox.RowX;
import kd.fi.calx.algox.function.CommonInfo;
import kd.fi.calx.algox.util.ArrayUtils;

/**
 * 根据分组信息处理出当前业务数据的排序ID，后面跨级汇总按照该ID分组
 */
public class DealSortIdFunction extends FlatMapFunction {

    private final CommonInfo commonInfo;
    private RowMeta rowMeta;

    public DealSortIdFunction(final CommonInfo commonInfo, final RowMeta rowMeta) {
        this.rowMeta = rowMeta;
        this.commonInfo = commonInfo;
    }

    @Override
    public void flatMap(final RowX rowX, final Collector collector) {
        Long groupNo = rowX.getLong(rowMeta.getFieldIndex("groupno"));// 分组号
        // Group numbers below -1 keep this empty string.
        String sortListId = "";
        // 根据分组号信息，组合出当前行数据的排序ID
        if (groupNo == null) {// 试算域中数据，直接部件ID
            sortListId = rowX.getString(rowMeta.getFieldIndex("domainid"));
        } else if (groupNo > -1) {// 核算维度共有的分组号，直接使用
            sortListId = groupNo.toString();
        } else if (groupNo == -1) {// 核算维度各自独立的分组号信息，需要组合核算维度，然后跨级汇总只汇总每个独立分组号下的信息
            // 核算维度信息分组信息：物料ID、核算账簿、期间ID、核算范围ID
            Long material = rowX.getLong(rowMeta.getFieldIndex("material"));// 物料ID
            Long costAccount = rowX.getLong(rowMeta.getFieldIndex("costaccount"));// 核算账簿
            Long periodId = rowX.getLong(rowMeta.getFieldIndex("periodid"));
            Long calRange = rowX.getLong(rowMeta.getFieldIndex("calrange"));// 核算范围ID
            // Example: material 1001, account 2, period 3 and range 800 give "1001#2#3#800".
            sortListId = material + "#" + costAccount + "#" + periodId + "#" + calRange;
        }
        // 添加当前行数据的排序信息ID
        collector.collect(new RowX(ArrayUtils.concatAll(rowX.values(), new Object[][]{{sortListId}})));
    }

    @Override
    public RowMeta getResultRowMeta() {
        return new RowMeta(ArrayUtils.concatAll(rowMeta.getFields(), new Field[][]{{new Field("dysortlistid",
                DataType.StringType)}}));
    }
}
