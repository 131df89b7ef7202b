/*
 * Mobile print preview plugin whose only override, afterCreateNewData, does nothing.
 */
package kd.bos.form.plugin.print;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

public class PrintPreviewMobilePlugin extends AbstractFormPlugin {

	@Override
	public void afterCreateNewData(EventObject evt) {
	}

}
