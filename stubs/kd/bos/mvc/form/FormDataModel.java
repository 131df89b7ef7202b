// Stand-in for the host platform's data model: values of a form over a DynamicObject with entry rows; setValue tells the plug-ins.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.AbstractFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormDataModel implements IDataModel {
    private final AbstractFormView view;
    private DynamicObject dataEntity;
    private MainEntityType entityType;
    /** field key (lower case) -> entry key that holds it. */
    private final Map<String, String> entryOfField = new HashMap<>();
    /** field key (lower case) -> referenced entity: a set id is loaded as that entity's object. */
    private final Map<String, String> refEntityOfField = new HashMap<>();
    private final Set<String> entries = new LinkedHashSet<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Map<String, String> userSettings = new HashMap<>();
    private String lastEntry;
    private boolean dataChanged;

    public FormDataModel(AbstractFormView view) {
        this.view = view;
        String formId = view.getFormShowParameter().getFormId();
        dataEntity = new DynamicObject(new DynamicObjectType(formId == null ? "form" : formId));
    }

    // ---- host side ----

    public void setDataEntity(DynamicObject dataEntity) { this.dataEntity = dataEntity; }

    public void setDataEntityType(MainEntityType entityType) { this.entityType = entityType; }

    /** Declares which fields live in an entry (so getValue/setValue with a row find it). */
    public void declareEntry(String entryKey, String... fields) {
        entries.add(entryKey);
        for (String f : fields) entryOfField.put(f.toLowerCase(), entryKey);
    }

    /** Declares a basedata field: a plain id set on it is loaded as an object of that entity. */
    public void declareRefField(String field, String refEntity) { refEntityOfField.put(field.toLowerCase(), refEntity); }

    public void putUserSetting(String key, String value) { userSettings.put(key, value); }

    // ---- values ----

    private String entryOf(String key, boolean withRow) {
        String e = entryOfField.get(key.toLowerCase());
        if (e != null || !withRow) return e;
        for (String entry : entries) {
            for (DynamicObject row : getEntryEntity(entry)) {
                if (hasProperty(row, key)) {
                    entryOfField.put(key.toLowerCase(), entry);
                    return entry;
                }
            }
        }
        // a field the head lacks but an entry of the form's type declares lives in that entry
        DynamicObjectType head = dataEntity.getDynamicObjectType();
        if (head.getProperty(key) == null) {
            for (kd.bos.dataentity.metadata.IDataEntityProperty p : head.getProperties()) {
                if (p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty
                        && ((kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty) p).getItemType() != null
                        && ((kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty) p).getItemType().getProperty(key) != null) {
                    entries.add(p.getName());
                    return p.getName();
                }
            }
        }
        return lastEntry;
    }

    private static boolean hasProperty(DynamicObject obj, String key) {
        return obj != null && obj.containsProperty(key);
    }

    private DynamicObject target(String key, int row) {
        String entry = entryOf(key, row >= 0);
        if (entry == null) return dataEntity;
        int r = row >= 0 ? row : getEntryCurrentRowIndex(entry);
        return getEntryRowEntity(entry, r);
    }

    @Override
    public Object getValue(String key) { return getValue(key, -1); }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject t = target(key, row);
        return t == null ? null : t.get(key);
    }

    @Override
    public void setValue(String key, Object value) { setValue(key, value, -1); }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject t = target(key, row);
        if (t == null) return;
        String ref = refEntityOfField.get(key.toLowerCase());
        if (ref != null && value != null && !(value instanceof DynamicObject) && !"".equals(value)
                && !Objects.equals(value, 0L) && !Objects.equals(value, 0)) {
            value = BusinessDataServiceHelper.loadSingleFromCache(value, ref);
        } else if (ref != null && !(value instanceof DynamicObject)) {
            value = null; // an empty id clears a basedata field
        }
        kd.bos.dataentity.metadata.dynamicobject.DynamicProperty dp = t.getDataEntityType().getProperty(key);
        if (dp instanceof kd.bos.entity.property.MuliLangTextProp) {
            if (value != null && !(value instanceof kd.bos.dataentity.entity.ILocaleString)) {
                // a multilingual field holds a LocaleString: a text is the current language's, a map gives every language
                kd.bos.dataentity.entity.LocaleString ls = new kd.bos.dataentity.entity.LocaleString();
                if (value instanceof Map) ((Map<?, ?>) value).forEach((k, x) -> ls.put(String.valueOf(k), x == null ? null : x.toString()));
                else ls.setLocaleValue(value.toString());
                value = ls;
            }
        } else if (dp != null && dp.getPropertyType() == String.class && value != null && !(value instanceof String)) {
            value = value.toString(); // a text field declared in the form's type holds text
        }
        Object old = t.get(key);
        if (Objects.equals(old, value)) return;
        if (ref != null && old instanceof DynamicObject && value instanceof DynamicObject && ((DynamicObject) old).getPkValue() != null
                && Objects.equals(((DynamicObject) old).getPkValue(), ((DynamicObject) value).getPkValue())) return; // same basedata
        t.set(key, value);
        dataChanged = true;
        String entry = entryOf(key, row >= 0);
        int r = entry == null ? 0 : row >= 0 ? row : getEntryCurrentRowIndex(entry);
        PropertyChangedArgs e = new PropertyChangedArgs(new DynamicSimpleProperty(key, Object.class, null),
                new ChangeData[] {new ChangeData(t, r, old, value)});
        for (IFormPlugin p : new ArrayList<>(view.getPlugins())) p.propertyChanged(e);
    }

    @Override
    public DynamicObject getDataEntity() { return dataEntity; }

    /**
     * The includeEntry argument is ignored in this stub, which returns the same object as
     * getDataEntity() with its entry rows; in the platform, getDataEntity(true) is the call that
     * makes sure the entry rows are loaded into the returned object.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) { return dataEntity; }

    @Override
    public MainEntityType getDataEntityType() {
        if (entityType != null) return entityType;
        Object t = dataEntity.getDataEntityType();
        return t instanceof MainEntityType ? (MainEntityType) t : null;
    }

    // ---- entries ----

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        entries.add(entryKey);
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) { return getEntryEntity(entryKey).size(); }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int n = getEntryRowCount(entryKey);
        Integer r = currentRows.get(entryKey);
        if (r != null && r < n) return r;
        return n > 0 ? 0 : -1;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        lastEntry = entryKey;
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObjectType type = rows.getDynamicObjectType();
        DynamicObject newRow = new DynamicObject(type != null ? type : new DynamicObjectType(entryKey));
        // a new row of a tree entry gets its own id at once (tree entries link rows by it)
        if (view.findControl(entryKey) instanceof kd.bos.form.control.TreeEntryGrid) {
        kd.bos.dataentity.metadata.IDataEntityProperty pk = newRow.getDataEntityType().getPrimaryKey();
        newRow.setPkValue(pk != null && pk.getPropertyType() == String.class ? kd.bos.db.DB.genStringId(entryKey)
                : (Object) kd.bos.db.DB.genLongId(entryKey));
        }
        rows.add(newRow);
        int row = rows.size() - 1;
        setEntryCurrentRowIndex(entryKey, row);
        dataChanged = true;
        return row;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[Math.max(count, 0)];
        for (int i = 0; i < rows.length; i++) rows[i] = createNewEntryRow(entryKey);
        return rows;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) { deleteEntryRows(entryKey, new int[] {row}); }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection coll = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < coll.size()) coll.remove(sorted[i]);
        }
        lastEntry = entryKey;
        dataChanged = true;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
        dataChanged = true;
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
    }

    @Override
    public void setDataChanged(boolean changed) { dataChanged = changed; }

    @Override
    public boolean getDataChanged() { return dataChanged; }

    @Override
    public String getCurrUserSetting(String key) { return userSettings.get(key); }

    /** Entry keys this model knows. */
    public List<String> getEntryKeys() { return new ArrayList<>(entries); }
}
