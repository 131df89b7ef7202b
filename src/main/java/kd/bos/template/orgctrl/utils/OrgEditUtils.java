/*
 * Attaches a listener to an org field so that every F7 selection it opens gets custom params:
 * isAddUserPermOrgFilter and islockfunc set true, and orgFuncId "15". A null field is ignored.
 */
package kd.bos.template.orgctrl.utils;

import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class OrgEditUtils {

	private OrgEditUtils() {

	}

	public static void addFilter(OrgEdit orgEdit) {
		if (orgEdit == null) {
			return;
		}
		orgEdit.addBeforeF7SelectListener(new BeforeF7SelectListener() {
			@Override
			public void beforeF7Select(BeforeF7SelectEvent evt) {
				evt.getFormShowParameter().setCustomParam("isAddUserPermOrgFilter", true);
				evt.getFormShowParameter().setCustomParam("islockfunc", true);
				evt.getFormShowParameter().setCustomParam("orgFuncId", "15");
			}
		});
	}
}
