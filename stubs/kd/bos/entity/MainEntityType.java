// Stand-in for the host platform's main entity type: head table, fields, entries, main org and name fields.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends EntityType {
    private String mainOrg;
    private String nameProperty;
    private String numberProperty;
    private String appId;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    public String getNameProperty() {
        return nameProperty;
    }

    public void setNameProperty(String nameProperty) {
        this.nameProperty = nameProperty;
    }

    public String getNumberProperty() {
        return numberProperty;
    }

    public void setNumberProperty(String numberProperty) {
        this.numberProperty = numberProperty;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** This type and every entry / sub-entry type, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> r = new LinkedHashMap<>();
        r.put(getName(), this);
        collectEntities(this, r);
        return r;
    }

    private static void collectEntities(DynamicObjectType t, Map<String, EntityType> r) {
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).getItemType() instanceof EntryType) {
                EntryType et = (EntryType) ((DynamicCollectionProperty) p).getItemType();
                r.put(et.getName(), et);
                collectEntities(et, r);
            }
        }
    }

    /** Every non-collection property of the head and its entries, by name (head first). */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> r = new LinkedHashMap<>();
        for (EntityType t : getAllEntities().values()) {
            for (IDataEntityProperty p : t.getProperties()) {
                if (!(p instanceof DynamicCollectionProperty)) {
                    r.putIfAbsent(p.getName(), p);
                }
            }
        }
        return r;
    }

    /** Property by name in the head or any entry; "entry.field" names an entry's field. */
    public IDataEntityProperty findProperty(String name) {
        if (name == null) {
            return null;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            EntityType et = getEntityType(name.substring(0, dot));
            if (et != null) {
                return et.getProperties().get(name.substring(dot + 1));
            }
        }
        for (EntityType et : getAllEntities().values()) {
            IDataEntityProperty p = et.getProperties().get(name);
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    /** Entity type by entry name, or this type for its own name. */
    public EntityType getEntityType(String name) {
        for (Map.Entry<String, EntityType> e : getAllEntities().entrySet()) {
            if (e.getKey() != null && e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        return null;
    }
}
