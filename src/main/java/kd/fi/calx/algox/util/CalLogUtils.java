/*
 * Builds and writes operation log entries for the costing engine through the platform log service.
 * Callers create a CalLogInfo, usually with one of the buildCalAppLog overloads, which fill user
 * ID, client type and login IP from the current RequestContext. They then pass it to addLog, or
 * pass a list to addBatchLog. Those methods copy the fields of CalLogInfo one to one into an
 * AppLogInfo before handing it to LogServiceHelper. Because the builders read
 * RequestContext.get(), they depend on the request context of the calling thread.
 */
package kd.fi.calx.algox.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.log.api.AppLogInfo;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;

/**
 * 核算引擎日志记录工具类
 */
public class CalLogUtils {

    /**
     * Converts the whole list first, then writes it in one batch call; the list must not be null,
     * since the for-each loop in convertLogs would fail on it.
     */
    public static void addBatchLog(List<CalLogInfo> calInfoList) {
        List<AppLogInfo> appLogInfoList = convertLogs(calInfoList);
        LogServiceHelper.addBatchLog(appLogInfoList);
    }

    public static void addLog(CalLogInfo calInfo) {
        AppLogInfo appLogInfo = convertLog(calInfo);
        LogServiceHelper.addLog(appLogInfo);
    }

    /**
     * Conversion keeps the input order; 128 is only the starting capacity.
     */
    private static List<AppLogInfo> convertLogs(List<CalLogInfo> calLogs) {
        List<AppLogInfo> list = new ArrayList<>(128);
        for (CalLogInfo log : calLogs) {
            list.add(convertLog(log));
        }
        return list;
    }

    /**
     * Copies each field, including client name, which neither builder sets, so it stays as the
     * caller left it.
     */
    private static AppLogInfo convertLog(CalLogInfo log) {
        AppLogInfo logInfo = new AppLogInfo();
        logInfo.setBizAppID(log.getBizAppID());
        logInfo.setBizObjID(log.getBizObjID());
        logInfo.setOpDescription(log.getOpDescription());
        logInfo.setOpName(log.getOpName());
        logInfo.setOpTime(log.getOpTime());
        logInfo.setOrgID(log.getOrgID());
        logInfo.setUserID(log.getUserID());
        logInfo.setClientIP(log.getClientIP());
        logInfo.setClientName(log.getClientName());
        logInfo.setClientType(log.getClientType());
        return logInfo;
    }

    /**
     * 构建核算应用日志对象
     */
    public static CalLogInfo buildCalAppLog(boolean isError, String bizEntityNumber, String OpName, long orgId) {

        CalLogInfo appLogInfo = new CalLogInfo();
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        //核算应用化服务ID
        appLogInfo.setBizAppID("/KIUHEXROK3D");
        appLogInfo.setBizObjID(bizEntityNumber);
        appLogInfo.setOpName(OpName);
        // The description starts as the success text and is replaced by the failure text only when
        // isError is true; both come from localized resources.
        appLogInfo.setOpDescription(ResManager.loadKDString("成功", "CalLogUtils_0", "fi-cal-common", new Object[0]));
        if (isError) {
            appLogInfo.setOpDescription(ResManager.loadKDString("失败", "CalLogUtils_1", "fi-cal-common", new Object[0]));
        }
        // This overload takes the time from a new TimeService instance, while the other overload
        // uses TimeServiceHelper.now().
        TimeService timeService = new TimeService();
        appLogInfo.setOpTime(timeService.getCurrentSystemTime());
        appLogInfo.setUserID(userId);
        appLogInfo.setOrgID(orgId);
        appLogInfo.setClientType(RequestContext.get().getClient());
        appLogInfo.setClientIP(RequestContext.get().getLoginIP());
        return appLogInfo;
    }

    /**
     * Fills the same fields as the flag-based overload, but the caller supplies the description
     * text directly.
     */
    public static CalLogInfo buildCalAppLog(String bizEntityNumber, String OpName,String description, long orgId) {

        CalLogInfo appLogInfo = new CalLogInfo();
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        //核算应用化服务ID
        appLogInfo.setBizAppID("/KIUHEXROK3D");
        appLogInfo.setBizObjID(bizEntityNumber);
        appLogInfo.setOpName(OpName);
        appLogInfo.setOpDescription(description);
        appLogInfo.setOpTime(TimeServiceHelper.now());
        appLogInfo.setUserID(userId);
        appLogInfo.setOrgID(orgId);
        appLogInfo.setClientType(RequestContext.get().getClient());
        appLogInfo.setClientIP(RequestContext.get().getLoginIP());
        return appLogInfo;
    }

    /**
     * Serializable holder with the fields that convertLog copies into AppLogInfo.
     */
    public static class CalLogInfo implements Serializable {
        private static final long serialVersionUID = 6500534269834623634L;
        /**
         * ID of the operating user; the builders fill it from the request context.
         */
        private Long userID;
        /**
         * 业务应用ID
         **/
        private String bizAppID;
        /**
         * 业务对象ID
         **/
        private String bizObjID;
        /**
         * 所属组织
         **/
        private Long orgID;
        /**
         * 操作时间
         **/
        private Date opTime;
        /**
         * 客户端类型
         **/
        private String clientType;
        /**
         * 客户端IP
         **/
        private String clientIP;
        /**
         * 客户端名称
         **/
        private String clientName;
        /**
         * 操作名称
         **/
        private String opName;
        /**
         * 操作描述
         **/
        private String opDescription;

        /**
         * All fields start null until the builders or setters fill them.
         */
        public CalLogInfo() {}

        /**
         * 返回用户ID
         */
        public Long getUserID() {
            return userID;
        }

        public void setUserID(Long userID) {
            this.userID = userID;
        }

        /**
         * 业务应用ID
         */
        public String getBizAppID() {
            return bizAppID;
        }

        public void setBizAppID(String bizAppID) {
            this.bizAppID = bizAppID;
        }

        /**
         * 业务对象ID
         */
        public String getBizObjID() {
            return bizObjID;
        }

        public void setBizObjID(String bizObjID) {
            this.bizObjID = bizObjID;
        }

        /**
         * 所属组织
         */
        public Long getOrgID() {
            return orgID;
        }

        public void setOrgID(Long orgID) {
            this.orgID = orgID;
        }

        /**
         * 操作时间
         */
        public Date getOpTime() {
            return opTime;
        }

        public void setOpTime(Date opTime) {
            this.opTime = opTime;
        }

        /**
         * 客户端类型
         */
        public String getClientType() {
            return clientType;
        }

        public void setClientType(String clientType) {
            this.clientType = clientType;
        }

        /**
         * 客户端IP
         */
        public String getClientIP() {
            return clientIP;
        }

        public void setClientIP(String clientIP) {
            this.clientIP = clientIP;
        }

        /**
         * 客户端名称
         */
        public String getClientName() {
            return clientName;
        }

        public void setClientName(String clientName) {
            this.clientName = clientName;
        }

        /**
         * 操作名称
         */
        public String getOpName() {
            return opName;
        }

        public void setOpName(String opName) {
            this.opName = opName;
        }

        /**
         * 操作描述
         */
        public String getOpDescription() {
            return opDescription;
        }

        public void setOpDescription(String opDescription) {
            this.opDescription = opDescription;
        }
    }

}
