/*
 * Gets print rows for a dynamic form entirely from the print plugin. getData builds an event
 * argument for the requested data source, carrying the source's custom fields, custom type,
 * primary keys and an empty row list, and fires it. With no plugin proxy, or when the plugin
 * leaves the list empty or null, the result is an empty list.
 */
package kd.bos.servicehelper.print.dataprovider;

import com.kingdee.bos.ctrl.reportone.r1.print.data.R1PrintDataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.PrintServicePluginProxy;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;

public class DynamicFormDataProvider extends BaseDataProvider {
	private static final long serialVersionUID = 1L;

	public DynamicFormDataProvider()
	 {
		 super();
	 }
	 
	 public DynamicFormDataProvider(String pageId, MainEntityType mainEntityType,Map<String, Set<String>> customFieldsMap,PrintServicePluginProxy pluginProxy) {	
			super(pageId, mainEntityType, customFieldsMap, pluginProxy);
	 }
	
	public DynamicFormDataProvider(String pageId, MainEntityType mainEntityType, Map<String, Set<String>> customFieldsMap,
				PrintServicePluginProxy pluginProxy, Map<String, DynamicObjectType> customDynamicObjectTypes) {
		super(pageId, mainEntityType, customFieldsMap, pluginProxy, customDynamicObjectTypes);
	}
		 

	@Override
	public List<DynamicObject> getData(R1PrintDataSource ds) throws Exception {

		List<DynamicObject> dataEntities = new ArrayList<>();
		if (this.getPluginProxy() != null) {
			// Requires a non-null custom fields map whenever a plugin proxy is set; an unknown
			// source ID just yields null fields.
			Set<String> customFields = this.getCustomFieldsMap().get(ds.getId());
			Map<String, DynamicObjectType> customDynamicObjectTypes = this.getCustomDynamicObjectTypes();
			DynamicObjectType dynamicObjectType = null;
			if (customDynamicObjectTypes != null) {
				dynamicObjectType = customDynamicObjectTypes.get(ds.getId());
			}
			boolean isMainDs = false;
			// A data source of type "1" is flagged to the plugin as the main source; any other
			// type, null included, is not.
			if("1".equals(ds.getDsType()))
			{
				isMainDs = true;
			}
			CustomPrintDataEntitiesArgs customArgs = new CustomPrintDataEntitiesArgs(this, this.getPageId(), null, ds.getId(), customFields, null, isMainDs,
					dynamicObjectType);
			customArgs.setPkIds(this.getPkIds());
			customArgs.setDataEntities(dataEntities);
			this.getPluginProxy().fireCustomPrintDataEntities(customArgs);
			// The plugin's list is taken only when non-empty; otherwise the original empty list is
			// returned.
			if (customArgs.getDataEntities() != null && !customArgs.getDataEntities().isEmpty()) {
				dataEntities = customArgs.getDataEntities();
			}
		}
		return dataEntities;
	}
}
