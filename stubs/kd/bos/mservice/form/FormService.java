// Stand-in for the host platform's FormService: form metadata service (the app of a form).
package kd.bos.mservice.form;

import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;

public class FormService {
    public String getAppId(String formId) {
        FormConfig fc = FormMetadataCache.getFormConfig(formId);
        return fc == null ? null : fc.getAppId();
    }
}
