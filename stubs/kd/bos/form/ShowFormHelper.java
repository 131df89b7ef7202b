// Stand-in for the host platform's ShowFormHelper: the business app of a shown form.
package kd.bos.form;

public class ShowFormHelper {
    public static String getBizAppId(FormShowParameter parameter) {
        if (parameter == null) return null;
        if (parameter.getAppId() != null) return parameter.getAppId();
        FormConfig fc = parameter.getFormConfig();
        return fc == null ? null : fc.getAppId();
    }
}
