/*
 * Edits an image property. The picture field starts with the value passed by the caller, and the
 * OK and reset buttons send a value back to the parent before the view closes.
 */
package kd.bos.designer.property.print;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Button;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class UploadImagePlugin  extends AbstractFormPlugin implements ClickListener 
{
    
	public void initialize() {
		this.addClickListeners(new String[] { "btnok", "btncancel", "btnreset" });
	}
	
	public void afterCreateNewData(EventObject e) {
		Object imageUrl = getView().getFormShowParameter().getCustomParam("value");
		getModel().setValue("picturefield", imageUrl);
	}
	
	public void click(EventObject evt) {
		Button btn = (Button) evt.getSource();
		String key = btn.getKey();
		// OK returns the current picture, reset returns null and cancel returns nothing; every
		// click on a registered button then closes the view.
		switch (key) {
		case "btnok":
			returnData(false);
			break;
		case "btnreset":
			returnData(true);
			break;
		default:
			break;
		}
		getView().close();
	}

	private void returnData(boolean isReset) {
		// A reset leaves imageUrl null, so the parent receives a null value with the usual item,
		// meta type and property name.
		Object imageUrl = null;
		if (!isReset)
			imageUrl = getModel().getValue("picturefield");

		Map<String, Object> returnData = new HashMap<>();
		returnData.put("itemId", getView().getFormShowParameter().getCustomParams().get("itemId"));
		returnData.put("metaType", getView().getFormShowParameter().getCustomParams().get("metaType"));
		returnData.put("propertyName", getView().getFormShowParameter().getCustomParams().get("propertyName"));
		returnData.put("value", imageUrl);
		getView().returnDataToParent(returnData);
	}

}
