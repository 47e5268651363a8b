/*
 * Writes debug output through CalLogManager at ERROR level with type C. The two printLog methods
 * write only when the DIFFALLOC_IS_DEBUG parameter is true, while alwaysPrintLog skips that check.
 * CalLogManager still drops the entry unless its level setting contains C.
 */
package kd.fi.calx.algox.helper;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.fi.calx.algox.constant.CalDbParamConstant;

public class CalLogHelper {
    
    /**
     * 打印数据集到平台日志
     * @param logDesc
     * @param dataSet
     */
    public static void printLog(String logDesc, DataSet dataSet) {
        if(!CalDbParamServiceHelper.getBoolean(CalDbParamConstant.DIFFALLOC_IS_DEBUG)) {
            return;
        }
        CalLogManager calLogManager = new CalLogManager();
        StringBuilder rowStr = new StringBuilder();
        // Builds a text table: a header of field names, then one line per row. Each value is
        // followed by # and each line ends with CRLF.
        for (String field : dataSet.getRowMeta().getFieldNames()) {
            rowStr.append(field);
            rowStr.append("#");
        }
        rowStr.append("\r\n");
        // Iterating a copy leaves the caller's DataSet unread.
        for (Row row : dataSet.copy()) {
            for (String field : dataSet.getRowMeta().getFieldNames()) {
                rowStr.append((Object) row.get(field));
                rowStr.append("#");
            }
            rowStr.append("\r\n");
        }
        // logDesc goes in as the params argument, so it is stored JSON-serialized in the param
        // fields.
        calLogManager.error(rowStr.toString(), logDesc, "C");
    }


    /**
     * 打印字符串到平台日志
     * @param logDesc
     * @param logStr
     */
    public static void printLog(String logDesc, String logStr) {
        if(!CalDbParamServiceHelper.getBoolean(CalDbParamConstant.DIFFALLOC_IS_DEBUG)) {
            return;
        }
        CalLogManager calLogManager = new CalLogManager();
        calLogManager.error(logStr, logDesc, "C");
    }

    /**
     * 打印字符串到平台日志（不受调试参数控制）
     * @param logDesc
     * @param logStr
     */
    public static void alwaysPrintLog(String logDesc, String logStr) {
        CalLogManager calLogManager = new CalLogManager();
        calLogManager.error(logStr, logDesc, "C");
    }
    
}
