/*
 * Lets the user pick a record from "inte_programme" and hands it back to the parent form. When new
 * data is created, each cached record's id, number and name fill one row of the entry grid.
 * Clicking OK sends the selected row's id and name to the parent, along with item, meta type and
 * property name echoed from the caller's custom params, and then closes the view.
 */
package kd.bos.designer.property.print;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PrintInteFormatPlugin extends AbstractFormPlugin {

	private final static String BTN_OK = "btnok";
	private final static String INTE_NUMBER = "number";
	private final static String INTE_NAME = "name";
	private final static String INTE_ID = "id";
	private final static String INTE_ENTRY = "inteformatentity";
	
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] { BTN_OK });
	}
	
    public void click(EventObject evt) {
    	String key = ((Control)evt.getSource()).getKey();
    	if (BTN_OK.equals(key)) {
    		returnData();
    	}    	
    }

	private void returnData() {
		// 获取当前选中行
		int selIndex = getModel().getEntryCurrentRowIndex(INTE_ENTRY);
		// itemId, metaType and propertyName are copied unchanged from the custom params the form
		// was opened with.
		Map<String, Object> para = new HashMap<>();
		para.put("itemId", getView().getFormShowParameter().getCustomParams().get("itemId"));
		para.put("metaType", getView().getFormShowParameter().getCustomParams().get("metaType"));
		para.put("propertyName", getView().getFormShowParameter().getCustomParams().get("propertyName"));
		Map<String, Object> value = new HashMap<>();
		Object id = getModel().getValue(INTE_ID, selIndex);
		Object  name = getModel().getValue(INTE_NAME, selIndex);
		value.put(INTE_ID, id);
		value.put(INTE_NAME, name);
		// The value is the id and name serialized together as one JSON string, while alias carries
		// the name alone.
		String valueInfo = SerializationUtils.toJsonString(value);
		para.put("value", valueInfo);
		para.put("alias", name);
		getView().returnDataToParent(para);
		getView().close();
	}
	
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Map<Object, DynamicObject> inteFormats = getInteFormats();
		// Rows follow the iteration order of the returned map's values.
		for (DynamicObject inteFormat : inteFormats.values()) {
			int i = getModel().createNewEntryRow(INTE_ENTRY);
			getModel().setValue(INTE_ID, inteFormat.get(INTE_ID), i);
			getModel().setValue(INTE_NUMBER, inteFormat.get(INTE_NUMBER), i);
			getModel().setValue(INTE_NAME, inteFormat.get(INTE_NAME), i);
		}
	}

	/**
	 * 获取打印方案列表
	 */
	private Map<Object, DynamicObject> getInteFormats() {
		// Loads id, number and name for the "inte_programme" records through the cache, with no
		// filter.
		return BusinessDataServiceHelper.loadFromCache("inte_programme", "id,number,name", null);
	}
}
