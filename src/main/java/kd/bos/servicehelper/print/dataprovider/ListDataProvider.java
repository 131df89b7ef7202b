/*
 * Gets print rows for a list view. The data source with ID "common" gets one synthetic row, and
 * every other source gets a copy of the rows set on the provider; the print plugin, if present,
 * may then replace them. Because it is a copy, additions or removals in the returned list leave
 * the provider's stored collection untouched.
 */
package kd.bos.servicehelper.print.dataprovider;

import com.kingdee.bos.ctrl.reportone.r1.print.data.R1PrintDataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.PrintServicePluginProxy;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;

public class ListDataProvider extends BaseDataProvider {
	
	private static final long serialVersionUID = 1L;

	public ListDataProvider()
	 {
		 super();
	 }
	 
	public ListDataProvider(String pageId, MainEntityType mainEntityType,Map<String, Set<String>> customFieldsMap,PrintServicePluginProxy pluginProxy) {	
			super(pageId, mainEntityType, customFieldsMap,pluginProxy);
		 }
		
	@Override
	public List<DynamicObject> getData(R1PrintDataSource ds) throws Exception {
		List<DynamicObject> dataEntities=new ArrayList<>();
		// The data source ID must be non-null, since equals is called on it.
		if(ds.getId().equals("common")) {
			dataEntities = getCommonData(ds);
		}else {
			dataEntities = getEntities(ds);		
		}
		
		if(this.getPluginProxy()!=null)
		{
			Set<String> customFields = this.getCustomFieldsMap().get(ds.getId());
			Map<String, DynamicObjectType> customDynamicObjectTypes = this.getCustomDynamicObjectTypes();
			DynamicObjectType dynamicObjectType = null;
			if (customDynamicObjectTypes != null) {
				dynamicObjectType = customDynamicObjectTypes.get(ds.getId());
			}
			// List sources are always reported to the plugin as non-main, unlike the dynamic form
			// provider, which decides from the source type.
			CustomPrintDataEntitiesArgs customArgs = new CustomPrintDataEntitiesArgs(this, this.getPageId(), null, ds.getId(), customFields,null,false ,dynamicObjectType);
			customArgs.setPkIds(this.getPkIds());
			customArgs.setDataEntities(dataEntities);
			this.getPluginProxy().fireCustomPrintDataEntities(customArgs);
			// An empty or null list from the plugin keeps the pre-plugin rows, so the plugin
			// cannot clear them this way.
			if(customArgs.getDataEntities()!=null&&!customArgs.getDataEntities().isEmpty())
			{
				dataEntities = customArgs.getDataEntities();
			}
		}

		return dataEntities;
	}

	private List<DynamicObject> getEntities(R1PrintDataSource ds){
		List<DynamicObject> dataEntities=new ArrayList<>();		
		// Null or empty stored rows yield a new empty list.
		if(this.getDataEntities()!=null && !this.getDataEntities().isEmpty()) {
			dataEntities = this.getDataEntities().stream().collect(Collectors.toList());
		}
		return dataEntities;
	}
	
	 private List<DynamicObject> getCommonData(R1PrintDataSource ds)
	 {
		 List<DynamicObject> result=new ArrayList<>();		
		 // Builds a throwaway "common" type with an Integer id and a String number, and returns
		 // one object holding id 1 and number "fake".
		 DynamicObjectType dataEntityType = new DynamicObjectType("common");
		 DynamicSimpleProperty idProp = new DynamicSimpleProperty("id", Integer.class, "1");
		 dataEntityType.registerSimpleProperty(idProp);	
		 DynamicSimpleProperty numberProp = new DynamicSimpleProperty("number", String.class, "number");
		 dataEntityType.registerSimpleProperty(numberProp);		
		 DynamicObject newObject=new DynamicObject(dataEntityType);
		 newObject.set(idProp, 1);
		 newObject.set(numberProp, "fake");
		 result.add(newObject);
		 return result;
	 }
	
}
