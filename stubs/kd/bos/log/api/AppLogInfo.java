// Stand-in for the host platform's operation log entry.
package kd.bos.log.api;

import java.io.Serializable;
import java.util.Date;

public class AppLogInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private long userID;
    private long orgID;
    private String clientIP;
    private String clientType;
    private Date opTime;
    private String bizAppID;
    private String bizObjID;
    private String opName;
    private String opDescription;

    public long getUserID() { return userID; }
    public void setUserID(long userID) { this.userID = userID; }
    public long getOrgID() { return orgID; }
    public void setOrgID(long orgID) { this.orgID = orgID; }
    public String getClientIP() { return clientIP; }
    public void setClientIP(String clientIP) { this.clientIP = clientIP; }
    public String getClientType() { return clientType; }
    public void setClientType(String clientType) { this.clientType = clientType; }
    public Date getOpTime() { return opTime; }
    public void setOpTime(Date opTime) { this.opTime = opTime; }
    public String getBizAppID() { return bizAppID; }
    public void setBizAppID(String bizAppID) { this.bizAppID = bizAppID; }
    public String getBizObjID() { return bizObjID; }
    public void setBizObjID(String bizObjID) { this.bizObjID = bizObjID; }
    public String getOpName() { return opName; }
    public void setOpName(String opName) { this.opName = opName; }
    public String getOpDescription() { return opDescription; }
    public void setOpDescription(String opDescription) { this.opDescription = opDescription; }
}
