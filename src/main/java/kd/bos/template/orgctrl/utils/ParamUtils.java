/*
 * Reads the tenant's org-isolation switch from a JVM system property; for example, tenant t1 reads
 * t1_printtpl.org.enable. Any value other than "true", ignoring case, gives false.
 */
package kd.bos.template.orgctrl.utils;

import kd.bos.context.RequestContext;

public class ParamUtils {
	/**
	 * 打印模板是否启用组织隔离
	 *
	 * @return boolean
	 */
	public static boolean isTemplateOrgIsolated() {
		String key = "printtpl.org.enable";
		String tenantId = RequestContext.get().getTenantId();
		String value = System.getProperty(tenantId + "_" + key, "false");
		return Boolean.parseBoolean(value);
	}
}
