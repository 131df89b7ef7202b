// Stand-in for the host platform's entry property: value is the entry rows (DynamicObjectCollection of its EntryType).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class EntryProp extends DynamicCollectionProperty {
}
