// Stand-in for the host platform's URL service: the in-process host's base URL (no network).
package kd.bos.url;

import kd.bos.context.RequestContext;

public class UrlService {
    public static final String DEFAULT_URL = "http://localhost/ierp";

    public static String getDomainContextUrl() {
        RequestContext rc = RequestContext.get();
        String p = rc == null ? null : rc.getClientFullContextPath();
        if (p == null || p.isEmpty()) {
            return DEFAULT_URL;
        }
        return p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
    }

    public static String getDomainContextUrlByTenantCode(String tenantCode) {
        return getDomainContextUrl();
    }
}
