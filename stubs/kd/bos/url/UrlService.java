// Stand-in for the host platform's URL service: the base URL the host set in the request context (empty if none; no network).
package kd.bos.url;

import kd.bos.context.RequestContext;

public class UrlService {
    public static final String DEFAULT_URL = "";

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
