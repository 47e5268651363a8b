/* Stand-in for the host platform: AppLogInfo, one entry of the business operation log. */
package kd.bos.log.api;

import java.io.Serializable;
import java.util.Date;

/**
 * Setters only: the values are stored but never read back, unlike the platform's class, which has
 * getters too.
 */
public class AppLogInfo implements Serializable {
    private String bizAppID;
    private String bizObjID;
    private String opName;
    private String opDescription;
    private Date opTime;
    private Long userID;
    private Long orgID;
    private String clientType;
    private String clientIP;
    private String clientName;

    public void setBizAppID(String bizAppID) {
        this.bizAppID = bizAppID;
    }

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public void setOpDescription(String opDescription) {
        this.opDescription = opDescription;
    }

    public void setOpTime(Date opTime) {
        this.opTime = opTime;
    }

    public void setUserID(Long userID) {
        this.userID = userID;
    }

    public void setOrgID(Long orgID) {
        this.orgID = orgID;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public void setClientIP(String clientIP) {
        this.clientIP = clientIP;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }
}
