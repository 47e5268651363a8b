/*
 * Supports a configurable processing chain. getServiceSetting reads the implementation class names
 * configured in cal_actionchain for a service type and action, sorted by their execution sequence.
 * getProcessByName creates an IBizProcessor from such a name by reflection. doBizChain takes such
 * a list with the rows to handle and returns a map keyed by Long, which is empty when either input
 * is null or empty.
 */
package kd.fi.calx.algox.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.calx.algox.accounttype.LocalRow;
import kd.fi.calx.algox.processor.IBizProcessor;

/**
 * @Description CalService辅助类
 */
public class CalServiceHelper {

    private static final Log logger = LogFactory.getLog(CalServiceHelper.class);

    /**
     * 根据表单数据执行对应的业务链执行
     * @param implClassList
     * @param rows
     * @return
     * @throws KDBizException
     */
    public Map<Long, String> doBizChain(List<String> implClassList, List<LocalRow> rows) throws KDBizException {

        Map<Long, String> result = new HashMap<>(16);
        // With an empty class list or empty rows there is nothing to run, so return an empty map
        // rather than null.
        if (implClassList == null || implClassList.isEmpty() || rows == null || rows.isEmpty()) {
            return result;
        }
        try {
            for (int i = 0; i < implClassList.size(); i++) {
                String className = implClassList.get(i);
                IBizProcessor process = null;
                if(process == null){
                    break;
                }
                long startTime = System.currentTimeMillis();
                if (process != null) {
                    result = process.doProcessor(rows);
                    logger.info(process.getClass().getName() + "耗时：" + (System.currentTimeMillis() - startTime) + "ms");
                }
                if (result != null && !result.isEmpty()) {
                    return result;
                }
            }
        } catch (Exception e) {
            logger.error("CalServiceHelper->doBizChain error", e);
            if(result == null){ result = new HashMap<>(16); }
            result.put(rows.get(0).getHeadid(), ResManager.loadKDString("配置该接口实例化出现异常", "CalServiceHelper_1", "fi-calx-algox", new Object[0]));
            throw new KDBizException(e, null);
        }
        if(implClassList.size() == 0){logger.info("没有配置相应接口");}
        return result;
    }

    /**
     * 根据字符串接口类路径创建对应类
     * @param className
     * @return IBizProcessor
     * @throws InstantiationException, IllegalAccessException, ClassNotFoundException
     */
    public static IBizProcessor getProcessByName(String className) throws
            InstantiationException, IllegalAccessException, ClassNotFoundException {
        // The named class must be on the classpath and have an accessible no-argument constructor.
        // Otherwise ClassNotFoundException, InstantiationException or IllegalAccessException is
        // thrown.
        Class<IBizProcessor> process = (Class<IBizProcessor>) Class.forName(className);
        return process.newInstance();
    }

    /**
     * 根据操作类型，和执行步骤获取正常执行业务报
     * @param serviceType
     * @param actionName
     * @return
     */
    public static List<String> getServiceSetting(String serviceType, String actionName){
        // Only each entry row's sequence and class are read. Each entry row adds one class name,
        // so a name configured twice appears twice.
        String fields = "entry.exeseq,entry.implclass";
        QFilter settingFilter = new QFilter("servicetype", "=", serviceType);
        settingFilter.and(new QFilter("actionname", "=", actionName));
        // The query name combines serviceType and actionName, and ordering by entry.exeseq gives
        // the list in execution order.
        DataSet dataSet = QueryServiceHelper.queryDataSet("CalServiceHelper.getServiceSetting." + serviceType + actionName,
                "cal_actionchain", fields, new QFilter[] {settingFilter}, "entry.exeseq");
        List<String> implList = new ArrayList<>(32);
        try {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String implClassStr = row.get("entry.implclass").toString();
                implList.add(implClassStr);
            }
        } finally {
            // Closed in finally so the DataSet is released even when reading a row throws.
            dataSet.close();
        }
        return implList;
    }

}
