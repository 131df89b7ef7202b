// Stand-in for the host platform's reference property: its value is a DynamicObject of the complex type.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IComplexProperty;

public class DynamicComplexProperty extends DynamicProperty implements IComplexProperty {
    protected DynamicObjectType complexType;

    public DynamicComplexProperty() {
        propertyType = DynamicObject.class;
    }

    public DynamicComplexProperty(String name, DynamicObjectType complexType) {
        this();
        this.name = name;
        this.complexType = complexType;
    }

    public DynamicObjectType getComplexType() {
        return complexType;
    }

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }

    public DynamicObjectType getDynamicComplexPropertyType() {
        return complexType;
    }
}
