/*
 * Records calculation log entries as cal_dblog records, each saved in its own new transaction. An
 * instance keeps its construction time, the time of the last appended step and a buffer of
 * appended steps. appenInfo, appenWarn and appenError add timed steps to the buffer, and error,
 * info and warn write one record that includes the buffer. Both paths drop entries whose level
 * code is not in the DBLOG_LEVEL parameter, which is read once per instance.
 */
package kd.fi.calx.algox.helper;

import java.io.IOException;
import java.util.Date;

import kd.bos.config.client.util.JSONUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.calx.algox.constant.CalDbParamConstant;

/**
 * <pre>
 * 记录错误日志，可以选则记录等级。
 * @see CalLogLevelEnum
 * 可以存入自定义的 用于检索的类型字符，和可以序列化的参数。
 * 可以记录算法执行过程性能数据信息。
 * 可以自定义补充业务上特征描述。
 */
public class CalLogManager {

    /** 启动时间 */
    private final Date initTime;
    /** 上次记录时间 */
    private Long startTime;
    /** 中间记录*/
    private StringBuilder logSB = new StringBuilder();
    /**
     * Holds level codes as text, and a level is enabled when its letter appears anywhere in it.
     * For example, "BC" enables warn and error but not info.
     */
    private String logLevels = CalDbParamServiceHelper.getString(CalDbParamConstant.DBLOG_LEVEL, null);

    public CalLogManager() {
        initTime = TimeServiceHelper.now();
        startTime = TimeServiceHelper.now().getTime();
    }

    /**
     * 记录错误信息
     *
     * @param log 记录错误信息
     * @param params 序列化对象
     * @param type 错误类型
     */
    public void error(String log, Object params, String type) {
        this.log(CalLogLevelEnum.ERROR.getValue(), log, params, type);
    }

    /**
     * 记录消息
     *
     * @param log 记录信息
     * @param params 序列化对象
     * @param type 信息类型
     */
    public void info(String log, Object params, String type) {
        this.log(CalLogLevelEnum.INFO.getValue(), log, params, type);
    }

    /**
     * 记录警告信息
     *
     * @param log 记录警告信息
     * @param params 序列化对象
     * @param type 警告信息
     */
    public void warn(String log, Object params, String type) {
        this.log(CalLogLevelEnum.WARN.getValue(), log, params, type);
    }

    private void log(String level, String log, Object params, String type) {

        if (!logLevels.contains(level)) {
            return;
        }

        Date endTime = TimeServiceHelper.now();

        String paramStr = null;
        try {
            paramStr = JSONUtils.toString(params);
        } catch (IOException e) {
            paramStr = IOException.class.getName();
        }

        // The buffer is not cleared here, so each later log call on the same instance repeats all
        // earlier appended steps.
        log += logSB.toString();
        log = log.length() > 0 ? "{sart-" + log + "-end}" : log;
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("cal_dblog");
        DynamicObject newDyc = new DynamicObject(entityType);
        newDyc.set("starttime", initTime);
        newDyc.set("endtime", endTime);
        newDyc.set("creater", RequestContext.get().getCurrUserId());
        newDyc.set("traceid", RequestContext.get().getTraceId());
        newDyc.set("level", level);
        // The short fields keep at most 250 characters, while the _tag fields keep the full text.
        newDyc.set("log", log.substring(0, Math.min(log.length(), 250)));
        newDyc.set("log_tag", log);
        newDyc.set("param", paramStr.substring(0, Math.min(paramStr.length(), 250)));
        newDyc.set("param_tag", paramStr);
        newDyc.set("type", type);
        // Elapsed milliseconds since the instance was built, not since the last step.
        newDyc.set("time", (endTime.getTime() - initTime.getTime()));

        // 独立事务保存，避免随业务事务回滚
        try (TXHandle txHandle = TX.requiresNew()) {
            SaveServiceHelper.save(new DynamicObject[] {newDyc});
        }

    }

    public void appenInfo(Object msg) {
        this.appenLog(CalLogLevelEnum.INFO.getValue(), msg);
    }

    public void appenWarn(Object msg) {
        this.appenLog(CalLogLevelEnum.WARN.getValue(), msg);
    }

    public void appenError(Object msg) {
        this.appenLog(CalLogLevelEnum.ERROR.getValue(), msg);
    }

    /**
     * Each step is stored as the JSON form of msg (or msg itself if that fails), then a dash, then
     * the milliseconds since the previous step or construction. For example, a step 30 ms after
     * construction adds its JSON then "-30", and later steps are separated by commas.
     */
    private void appenLog(String level, Object msg) {
        if (!logLevels.contains(level)) {
            return;
        }
        try {
            msg = JSONUtils.toString(msg);
        } catch (IOException ignored) {
        }
        if (logSB.length() > 0) {
            logSB.append(",");
        }
        logSB.append(msg);
        logSB.append("-");
        logSB.append(TimeServiceHelper.now().getTime() - startTime);
        startTime = TimeServiceHelper.now().getTime();
    }
}
