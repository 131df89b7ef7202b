/*
 * When print templates are isolated by organization, attaches a filter from OrgEditUtils to the
 * creation-organization field while listeners are registered; otherwise the field is left
 * unfiltered.
 */
package kd.bos.template.orgctrl.plugin;

import java.util.EventObject;

import kd.bos.form.field.OrgEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.template.orgctrl.utils.OrgEditUtils;
import kd.bos.template.orgctrl.utils.ParamUtils;

public class TemplateBaseFormPlugin extends AbstractFormPlugin {

    private static final String CREATE_ORG = "createorg";

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);

        if (!ParamUtils.isTemplateOrgIsolated()) {
            return;
        }

        OrgEdit orgEdit = this.getControl(CREATE_ORG);
        OrgEditUtils.addFilter(orgEdit);
    }
}
