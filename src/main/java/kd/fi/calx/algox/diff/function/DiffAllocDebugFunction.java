/*
 * Passes every row of a group through unchanged while writing the rows to the log as '#'-separated
 * text, in blocks of at most 5000 rows. The row meta given at construction is used both to read
 * values and as the result layout.
 */
package kd.fi.calx.algox.diff.function;

import java.util.Iterator;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.fi.calx.algox.helper.CalLogHelper;

/**
 * 诊断数据处理：聚合数据
 */
public class DiffAllocDebugFunction extends GroupReduceFunction{

    private RowMeta rowMeta;
    private String logDesc;

    public DiffAllocDebugFunction(RowMeta rowMeta,String logDesc){
        this.rowMeta = rowMeta;
        this.logDesc = logDesc;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {

        StringBuilder logStr = initLogStr();

        Iterator<RowX> it = iterable.iterator();
        int index = 0;
        while (it.hasNext()) {
            RowX row = it.next();
            for(String field : rowMeta.getFieldNames()){
                // Values follow rowMeta's field order; a null cell is written as "null".
                logStr.append(row.get(rowMeta.getFieldIndex(field))).append("#");
            }
            logStr.append("\r\n");
            index++;
            // The buffer, header included, is cleared after each flush, so only the first block
            // carries the header; 12000 rows log as 5000, 5000 and 2000.
            if(index >= 5000){
                CalLogHelper.printLog(logDesc,logStr.toString());
                index = 0;
                logStr.setLength(0);
            }
            collector.collect(row);
        }
        if(index > 0){
            CalLogHelper.printLog(logDesc,logStr.toString());
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    private StringBuilder initLogStr(){
        StringBuilder logStr = new StringBuilder();
        for(String field : rowMeta.getFieldNames()){
            logStr.append(field);
            logStr.append("#");
        }
        logStr.append("\r\n");
        return logStr;
    }

}
