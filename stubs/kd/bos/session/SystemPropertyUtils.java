// Stand-in for the host platform's tenant system properties: read from Java system properties "<tenantId>_<key>", then "<key>".
package kd.bos.session;

public class SystemPropertyUtils {
    public static String getProptyByTenant(String key, String tenantId) {
        String v = System.getProperty(tenantId + "_" + key);
        return v != null ? v : System.getProperty(key);
    }

    public static String getPropty(String key) {
        return System.getProperty(key);
    }
}
