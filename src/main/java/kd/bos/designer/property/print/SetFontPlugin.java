/*
 * Fills a font picker grid and returns the chosen font to the property editor. Fonts come from
 * "bos_prt_font" records that belong to the current tenant or have source "1", queried together
 * with a billstatus "B" filter. When none match, a single default row is created instead.
 * returnData sends the selected row's font name, along with the item, meta type and property name
 * taken from the custom params.
 */
package kd.bos.designer.property.print;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.designer.property.AbstractPropertyPlugin;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SetFontPlugin extends AbstractPropertyPlugin {

	private static final String KEY_FONTENTRY = "fontentry";
	
	private static final String KEY_NUMBER = "number";
	
	private static final String KEY_NAME = "name";
	
	private static final String KEY_FONTNAME = "fontname";
	
	public void afterCreateNewData(EventObject e) {
		QFilter qFilter = new QFilter("tenantid", "=", RequestContext.get().getTenantId());
		qFilter.or(new QFilter("source", "=", "1"));
		QFilter[] filters = {qFilter, new QFilter("billstatus", "=", "B")};
		DynamicObjectCollection objs = QueryServiceHelper.query("bos_prt_font", "*", filters);
		IDataModel model = this.getModel();
		// A null or empty result still leaves the grid with one row, the built-in simsun entry, so
		// there is always something to pick.
		if (objs == null || objs.size() < 1) {
			model.batchCreateNewEntryRow(KEY_FONTENTRY, 1);
			model.setValue(KEY_NUMBER, "simsun", 0);
			model.setValue(KEY_NAME, ResManager.loadKDString("宋体", "SetFontPlugin_0", "bos-designer-plugin", new Object[0]), 0);
			model.setValue(KEY_FONTNAME, "宋体", 0);
		} else {
			// All rows are created up front and then filled by position; idx follows the query
			// order.
			model.batchCreateNewEntryRow(KEY_FONTENTRY, objs.size());
			int idx = 0;
			for (DynamicObject obj : objs) {
				// The grid's name column shows the record's alias, while fontname holds the
				// record's name, which is what returnData sends back.
				model.setValue(KEY_NUMBER, obj.get("number"), idx);
				model.setValue(KEY_NAME, obj.get("alias"), idx);
				model.setValue(KEY_FONTNAME, obj.get("name"), idx);
				idx++;
			}
		}
	}

	protected void returnData() {
		IDataModel model = getModel();
		int selIndex = model.getEntryCurrentRowIndex(KEY_FONTENTRY);
		// With no current row (index below 0) nothing is returned and the view stays open.
		if (selIndex >= 0) {
			Map<String, Object> para = new HashMap<>();
			para.put("itemId", this.getView().getFormShowParameter().getCustomParams().get("itemId"));
			para.put("metaType", this.getView().getFormShowParameter().getCustomParams().get("metaType"));
			para.put("propertyName", this.getView().getFormShowParameter().getCustomParams().get("propertyName"));
			para.put("value", getModel().getValue(KEY_FONTNAME, selIndex));
			this.getView().returnDataToParent(para);
			this.getView().close();
		}
	}
}
