/*
 * Turns workflow records, given as string-to-string maps, into DynamicObjects for printing. One
 * method yields one object per map, using either a type built from a key set or a given type.
 * Another merges every map into a single object whose properties are named by the map's
 * "bizIdentifyKey" value plus the key, with the type built by the matching createEntityType
 * overload. Every built type has a string primary key "Id" and string properties only.
 */
package kd.bos.servicehelper.print.dataprovider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;

/**
 * 工作流数据构建
 */
public class WorkflowParser {

	/**
	 * Keys in each map are lowercased before setting, so every map key must match a lowercased
	 * name from propKeys.
	 */
	public static DynamicObject[] convertToDynamicObject(Set<String> propKeys, List<Map<String, String>> wfObjs) {
		List<DynamicObject> lst = new ArrayList<>(wfObjs.size());
		// Property names are lowercased when registered, so map keys are lowercased to match.
		DynamicObjectType dt = createEntityType("ApproveLine", propKeys);
		Map<String, String> wf;
		for (Iterator<Map<String, String>> it = wfObjs.iterator(); it.hasNext();) {
			wf = it.next();

			DynamicObject dynWf = new DynamicObject(dt);

			for (Map.Entry<String, String> entry : wf.entrySet()) {
				dynWf.set(entry.getKey().toLowerCase(), entry.getValue());
			}

			lst.add(dynWf);
		}

		return lst.toArray(new DynamicObject[lst.size()]);
	}

	/**
	 * Keys are looked up in the given type as they are, without lowercasing; keys with no matching
	 * property are skipped.
	 */
	public static List<DynamicObject> convertToDynamicObject(DynamicObjectType dt,
			List<Map<String, String>> wfObjs) {
		List<DynamicObject> lst = new ArrayList<>(wfObjs.size());
		Map<String, String> wf;
		for (Iterator<Map<String, String>> it = wfObjs.iterator(); it.hasNext();) {
			wf = it.next();

			DynamicObject dynWf = new DynamicObject(dt);

			for (Map.Entry<String, String> entry : wf.entrySet()) {
				DynamicProperty prop = dt.getProperty(entry.getKey());
				if (prop != null) {
					prop.setValue(dynWf, entry.getValue());
				}
			}
			lst.add(dynWf);
		}

		return lst;
	}

	/**
	 * Every map must contain "bizIdentifyKey", since its value is lowercased here and in
	 * createEntityType. All maps are merged into one object: a property is filled by the first
	 * non-empty value, later values for assignee, message, username formatter, activity name or
	 * time properties are appended after a newline, and other later values are dropped. For
	 * example, two maps with bizIdentifyKey "A" and assignee "x" then "y" give "a_assignee" the
	 * value "x\ny".
	 */
	public static List<DynamicObject> convertToDynamicObject(Collection<Map<String, String>> wfObjs) {
		DynamicObjectType dt = createEntityType(wfObjs);
		DynamicObject dynWf = new DynamicObject(dt);
		Map<String, String> activity;

		for (Iterator<Map<String, String>> it = wfObjs.iterator(); it.hasNext();) {
			activity = it.next();
			String bizKey = activity.get("bizIdentifyKey");
			for (Map.Entry<String, String> entry : activity.entrySet()) {
				String propKey = bizKey.toLowerCase() + "_" + entry.getKey().toLowerCase();
				DynamicProperty prop = dt.getProperty(propKey);
				if (prop != null) {
					Object oldValue = prop.getValue(dynWf);
					String propName = prop.getName().toLowerCase();
					// Any result-name property is always overwritten with the resource string
					// WorkflowParser_0, whatever the map holds.
					if (propName.contains("resultname")) {// 审批结果名称
						prop.setValue(dynWf, ResManager.loadKDString("同意", "WorkflowParser_0",
								"bos-servicehelper", new Object[0]));// 【审批结果：】这个值从已有resx文件里取
					} else if (ObjectUtils.isEmpty(oldValue)) {
						prop.setValue(dynWf, entry.getValue());
					} else if (propName.contains("assignee") || propName.contains("message")
							|| propName.contains("usernameformatter") || propName.toLowerCase().contains("activityname")
							|| propName.contains("time")) {
						Object newValue = oldValue + "\n" + entry.getValue();
						prop.setValue(dynWf, newValue);
					}
				}
			}
		}

		List<DynamicObject> lst = new ArrayList<>();
		lst.add(dynWf);
		return lst;
	}

	/**
	 * 创建实体类型
	 */
	public static DynamicObjectType createEntityType(String name, Set<String> keys) {
		DynamicObjectType dt = new DynamicObjectType(name);
		DynamicSimpleProperty property = new DynamicSimpleProperty("Id", String.class, null);
		property.setPrimaryKey(true);
		dt.registerSimpleProperty(property);

		for (Iterator<String> it = keys.iterator(); it.hasNext();) {
			String k = it.next();
			property = new DynamicSimpleProperty(k.toLowerCase(), String.class, null);
			dt.registerSimpleProperty(property);
		}

		return dt;
	}

	/**
	 * 创建实体类型
	 */
	public static DynamicObjectType createEntityType(Collection<Map<String, String>> wfObjs) {
		DynamicObjectType dt = new DynamicObjectType("activity");
		DynamicSimpleProperty property = new DynamicSimpleProperty("Id", String.class, null);
		property.setPrimaryKey(true);
		dt.registerSimpleProperty(property);

		Map<String, String> activity;
		for (Iterator<Map<String, String>> it = wfObjs.iterator(); it.hasNext();) {
			activity = it.next();
			String bizKey = activity.get("bizIdentifyKey");
			for (Iterator<String> iter = activity.keySet().iterator(); iter.hasNext();) {
				String k = iter.next();
				String fullKey = bizKey.toLowerCase() + "_" + k.toLowerCase();
				DynamicProperty prop = dt.getProperty(fullKey);
				if (prop == null) {
					DynamicSimpleProperty prot = new DynamicSimpleProperty(fullKey, String.class, null);
					dt.registerSimpleProperty(prot);
				}
			}
		}

		return dt;
	}
	
}
