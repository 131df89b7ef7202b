// Stand-in for the host platform's dynamic entity type: name, table alias, properties by name.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType, Cloneable {
    protected String name;
    protected String alias;
    protected LocaleString displayName;
    protected IDataEntityType parent;
    protected DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        IDataEntityProperty p = properties.get(name);
        return p instanceof DynamicProperty ? (DynamicProperty) p : null;
    }

    /** The property flagged as primary key, else the one named "id". */
    public IDataEntityProperty getPrimaryKey() {
        for (IDataEntityProperty p : properties) {
            if (p instanceof DynamicSimpleProperty && ((DynamicSimpleProperty) p).isPrimaryKey()) {
                return p;
            }
        }
        return properties.get("id");
    }

    public <T extends DynamicProperty> T registerProperty(T prop) {
        IDataEntityProperty old = properties.get(prop.getName());
        if (old != null) {
            properties.remove(old);
        }
        if (prop.getParent() == null) {
            prop.setParent(this);
        }
        properties.add(prop);
        return prop;
    }

    public DynamicSimpleProperty registerSimpleProperty(DynamicSimpleProperty prop) {
        return registerProperty(prop);
    }

    public DynamicComplexProperty registerComplexProperty(DynamicComplexProperty prop) {
        return registerProperty(prop);
    }

    public DynamicCollectionProperty registerCollectionProperty(DynamicCollectionProperty prop) {
        return registerProperty(prop);
    }

    public Object createInstance() {
        return new DynamicObject(this);
    }

    /** Copy with its own property list (the properties themselves are shared). */
    @Override
    public Object clone() throws CloneNotSupportedException {
        DynamicObjectType t = (DynamicObjectType) super.clone();
        t.properties = new DataEntityPropertyCollection();
        t.properties.addAll(properties);
        return t;
    }

    @Override
    public String toString() {
        return name;
    }
}
