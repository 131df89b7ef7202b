/*
 * Shows a preview by pointing the "iframeap" control at the "src" custom parameter passed by the
 * caller; when src is absent the iframe is left unchanged.
 */
package kd.bos.form.plugin.print;

import java.util.EventObject;

import kd.bos.form.control.IFrame;
import kd.bos.form.plugin.AbstractFormPlugin;

public class PrintPreviewPlugin extends AbstractFormPlugin {

	@Override
	public void afterCreateNewData(EventObject evt) {
		Object src = this.getView().getFormShowParameter().getCustomParams().get("src");
		IFrame iframeCtrl = (IFrame) this.getView().getControl("iframeap");
		if (src == null) {
			return;
		}
		iframeCtrl.setSrc(src.toString());
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
	}

}
