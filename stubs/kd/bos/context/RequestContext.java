// Stand-in for the host platform's RequestContext: who is calling (tenant, user, org, language); set by whoever plays the host.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {
    private static volatile RequestContext global;
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private String tenantId = "tenant";
    private String tenantCode = "tenant";
    private String accountId = "account";
    private String userId = "0";
    private String userName = "";
    private long orgId;
    private Lang lang = Lang.zh_CN;
    private String client = "web";
    private String loginIP;
    private String clientFullContextPath;

    /** The context of this thread, else the one set globally, else a fresh default one. */
    public static RequestContext get() {
        RequestContext rc = CURRENT.get();
        if (rc == null) rc = global;
        if (rc == null) {
            synchronized (RequestContext.class) {
                if (global == null) global = new RequestContext();
                rc = global;
            }
        }
        return rc;
    }

    public static RequestContext getOrCreate() {
        return get();
    }

    /** Sets the context for every thread (tests and examples call this). */
    public static void set(RequestContext rc) {
        global = rc;
        CURRENT.remove();
    }

    /** Sets the context of the current thread only. */
    public static void setThreadContext(RequestContext rc) {
        CURRENT.set(rc);
    }

    public static RequestContext create(String tenantId, long userId, long orgId, Lang lang) {
        RequestContext rc = new RequestContext();
        rc.tenantId = tenantId;
        rc.tenantCode = tenantId;
        rc.userId = String.valueOf(userId);
        rc.orgId = orgId;
        rc.lang = lang == null ? Lang.zh_CN : lang;
        return rc;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getCurrUserId() {
        return userId == null || userId.isEmpty() ? 0L : Long.parseLong(userId);
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public void setLoginIP(String loginIP) {
        this.loginIP = loginIP;
    }

    public String getClientFullContextPath() {
        return clientFullContextPath;
    }

    public void setClientFullContextPath(String path) {
        this.clientFullContextPath = path;
    }
}
