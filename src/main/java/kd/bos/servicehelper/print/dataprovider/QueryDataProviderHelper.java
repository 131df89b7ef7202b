/*
 * Flattens entity data for printing through one lazily created shared instance. It can map every
 * property by bare name or "entry.name" and resolve a dotted field path to its value and property.
 * It can also split a bill into flat rows that merge header and entry rows by index.
 * buildRefEntityResult creates, per source object, a flat object holding only the used fields,
 * with multilingual text resolved to one language and decimals optionally formatted with their
 * control field's code and symbol. Field paths become the flat property names, so a template's
 * used fields can be read straight off the result.
 */
package kd.bos.servicehelper.print.dataprovider;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.NumberPrecision;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.lang.Lang;

public class QueryDataProviderHelper {

    private QueryDataProviderHelper() {

    }

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance. The
     * second null check, inside the lock, stops two threads that both saw null from creating two
     * instances.
     */
    private static volatile QueryDataProviderHelper _queryDataProviderHelper;

    public static QueryDataProviderHelper getInstance() {
        if (_queryDataProviderHelper == null) {
            synchronized (QueryDataProviderHelper.class) {
                if (_queryDataProviderHelper == null) {
                    _queryDataProviderHelper = new QueryDataProviderHelper();
                }
            }
        }
        return _queryDataProviderHelper;
    }

    /**
     * Returns a new map filled by the recursive walk below.
     */
    public HashMap<String, IDataEntityProperty> getAllProperties(DynamicObjectType prop) {
        HashMap<String, IDataEntityProperty> propertyMap = new HashMap<>();
        getAllProperties(propertyMap, prop);
        return propertyMap;
    }

    /**
     * Entry properties themselves are not stored; the walk descends into the entry's item type
     * instead. A property whose parent is an EntryType is keyed "entryName.propName", for example
     * "entry.qty"; others use the bare name, and a later property with the same key replaces the
     * earlier one.
     */
    private void getAllProperties(HashMap<String, IDataEntityProperty> propertyMap, DynamicObjectType prop) {
        DataEntityPropertyCollection properties = prop.getProperties();
        for (IDataEntityProperty property : properties) {
            if (property instanceof EntryProp) {
                EntryProp entryProp = (EntryProp)property;
                getAllProperties(propertyMap, entryProp.getDynamicCollectionItemPropertyType());
                continue;
            }
            IDataEntityType parent = property.getParent();
            if (parent instanceof EntryType) {
                propertyMap.put(parent.getName() + "." + property.getName(), property);
            } else {
                propertyMap.put(property.getName(), property);
            }
        }
    }

    /**
     * Pairs a resolved field value with the property that describes it; either may be null.
     */
    public static class DynamicObjectValue{
        private DynamicProperty type;
        private Object value;

        public DynamicProperty getType() {
            return type;
        }

        public void setType(DynamicProperty type) {
            this.type = type;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }
    }

    /**
     * Slot 0 of record receives the value and slot 1 the property. Both stay null when the path
     * never reaches a non-object value, for example when the last segment is itself a
     * DynamicObject.
     */
    public DynamicObjectValue getDynamicObjectValue(DynamicObject originObj, String key) {
        String[] arr = key.split("\\.");
        Object[] record = new Object[2];
        getDynamicObjectValue(originObj, record, arr, 0);
        DynamicObjectValue obj = new DynamicObjectValue();
        obj.setType((DynamicProperty) record[1]);
        obj.setValue(record[0]);
        return obj;
    }

    private void getDynamicObjectValue(DynamicObject originObj, Object[] result, String[] arr, int i) {
        if (i >= arr.length) {
            return;
        }

        // A segment that is not a property of the current object is skipped, and the next segment
        // is tried on the same object. So "entry.qty" on a row without an "entry" property
        // resolves "qty".
        DynamicProperty property = originObj.getDynamicObjectType().getProperty(arr[i]);
        if (property == null) {
            getDynamicObjectValue(originObj, result, arr,++i);
        } else {
            Object tempObj = originObj.get(arr[i]);
            // A referenced object is entered, and the walk continues there with the next segment.
            if(tempObj instanceof DynamicObject){
                getDynamicObjectValue((DynamicObject) tempObj, result, arr,++i);
            } else {
                // For a null value, only the property is resolved. On the last segment it is this
                // property. With one segment left after a complex property, it is that segment's
                // property in the referenced type, so "customer.name" with a null customer gives
                // the "name" property, or null if none exists. Otherwise it is a new TextProp.
                if(tempObj == null){
                    result[0] = null;
                    if(i == arr.length -1){
                        result[1] = property;
                    } else {
                        if(property instanceof DynamicComplexProperty && i == arr.length -2){
                            DynamicComplexProperty dynamicComplexProperty = (DynamicComplexProperty) property;
                            String key = arr[i+1];
                            DynamicProperty prop = dynamicComplexProperty.getDynamicComplexPropertyType().getProperty(key);
                            result[1] = prop;
                        } else {
                            result[1] = new TextProp();
                        }
                    }
                } else {
                    // A non-object value ends the walk; any later segments are ignored.
                    result[0] = tempObj;
                    result[1] = originObj.getDynamicObjectType().getProperty(arr[i]);
                }
            }

        }
    }


    /**
     * The object's type must be a BillEntityType, or the cast throws. Header and entry types come
     * from getAllEntities of a clone of that type.
     */
    public List<DynamicObject> toListDynamicObject(DynamicObject originObj) throws CloneNotSupportedException {
        BillEntityType billEntityType = (BillEntityType) originObj.getDynamicObjectType();
        BillEntityType subEntityType = (BillEntityType) billEntityType.clone();

        List<DynamicObject> resultList = new ArrayList<>();
        Map<String, EntityType> allEntities = subEntityType.getAllEntities();

        DynamicObjectType dt = new DynamicObjectType("PlainObject");
        DynamicObject sampleObj = new DynamicObject(dt);

        // 将各实体的字段注册到平铺的对象类型中，单据头与分录按行合并
        for (EntityType entityType : allEntities.values()) {
            DataEntityPropertyCollection properties = entityType.getProperties();
            for (IDataEntityProperty prop : properties) {
                // Entry collections are not registered here; their fields are registered when the
                // entry's own type is visited in this loop.
                if (prop instanceof EntryProp) {
                    continue;
                }
                if (prop instanceof DynamicSimpleProperty) {
                    dt.registerSimpleProperty((DynamicSimpleProperty) prop);
                    continue;
                }
                if (prop instanceof DynamicComplexProperty) {
                    dt.registerComplexProperty((DynamicComplexProperty) prop);
                    continue;
                }
                if (prop instanceof DynamicCollectionProperty) {
                    dt.registerCollectionProperty((DynamicCollectionProperty) prop);
                }
            }
            // The header fills sampleObj and is appended as a new row. Rows created later are
            // copies of sampleObj and repeat the header values, so the result depends on the order
            // getAllEntities returns.
            if (entityType instanceof BillEntityType) {
                for (IDataEntityProperty billProp : entityType.getProperties()) {
                    if(billProp instanceof EntryProp){
                        continue;
                    }
                    sampleObj.set(billProp, originObj.get(billProp.getName()));
                }
                DynamicObject dynamicObject = (DynamicObject)OrmUtils.clone(sampleObj, false, false);
                resultList.add(dynamicObject);
            }
            // Entry rows are merged by index, and the list grows when an entry is longer. Header
            // first, entry A with 3 rows and entry B with 2 rows give 3 rows: row 0 holds header,
            // A0 and B0, while row 2 holds header and A2 only.
            if (entityType instanceof EntryType) {
                DynamicObjectCollection collection = originObj.getDynamicObjectCollection(entityType.getName());
                int i = 0;
                DynamicObject dynamicObject;
                for (DynamicObject dyObj : collection) {
                    if (resultList.size() > i) {
                        dynamicObject = resultList.get(i);
                    } else {
                        dynamicObject = (DynamicObject)OrmUtils.clone(sampleObj, false, false);
                        resultList.add(dynamicObject);
                    }
                    for (IDataEntityProperty p : entityType.getProperties()) {
                        // Sub-entry collections are not copied onto the flat rows.
                        if(p instanceof SubEntryProp){
                            continue;
                        }
                        dynamicObject.set(p, dyObj.get(p.getName()));
                    }
                    i++;
                }
            }
        }
        return resultList;
    }

    /**
     * Uses the current request's language and no number formatting.
     */
    public List<DynamicObject> buildRefEntityResult(List<DynamicObject> objs, Set<String> usedFields) throws CloneNotSupportedException {
        return buildRefEntityResult(objs, usedFields, RequestContext.get().getLang(), null);
    }

    /**
     * Each source object gets its own PlainObject type, with one property per used field named by
     * the full path. So "entry.qty" becomes a property literally named "entry.qty". Result order
     * follows objs.
     */
    public List<DynamicObject> buildRefEntityResult(List<DynamicObject> objs, Set<String> usedFields, Lang printLang, NumberFormatProvider numberFormatProvider) throws CloneNotSupportedException {
        List<DynamicObject> result = new ArrayList<>(10);
        for (DynamicObject obj : objs) {
            DynamicObjectType dt2 = new DynamicObjectType("PlainObject");
            DynamicObject newObj = new DynamicObject(dt2);
            for (String field : usedFields) {
                DynamicObjectValue objValue = getDynamicObjectValue(obj, field);
                //找不到字段的值跳过
                if(objValue == null){
                    continue;
                }
                DynamicProperty property = objValue.getType();
                // Multilingual text becomes a plain TextProp holding the text for printLang,
                // looked up by the enum name; a null value prints as an empty string.
                if(property instanceof MuliLangTextProp){
                    TextProp textProp = new TextProp();
                    textProp.setName(field);
                    textProp.setAlias(field);
                    dt2.registerSimpleProperty(textProp);
                    Object value = objValue.getValue();
                    if (value != null) {
                        OrmLocaleValue localeValue = (OrmLocaleValue)value;
                        newObj.set(field, localeValue.get(printLang.name()));
                    } else {
                        newObj.set(field, "");
                    }
                } else {
                    // IntegerProp values are kept out of this decimal branch.
                    if (property instanceof DecimalProp && !(property instanceof IntegerProp)) {
                        DynamicSimpleProperty cpProp = (DynamicSimpleProperty)property.clone();
                        cpProp.setName(field);
                        cpProp.setAlias(field);
                        dt2.registerSimpleProperty(cpProp);

                        DecimalProp decimalProp = (DecimalProp)cpProp;
                        String controlPropName = decimalProp.getControlPropName();

                        // Without a formatter, or when it gives no precision for this property and
                        // object, the raw value is kept.
                        if(numberFormatProvider == null) {
                            newObj.set(field, objValue.getValue());
                        } else {
                            // The value is cast to BigDecimal, so any other type throws
                            // ClassCastException.
                            BigDecimal decimalVal = (BigDecimal) objValue.getValue();
                            NumberPrecision formatPrecision = numberFormatProvider.getFormatPrecision(property.getName(), obj);
                            if(formatPrecision == null){
                                newObj.set(field, objValue.getValue());
                                continue;
                            }
                            formatPrecision.setResult(decimalVal);
                            // A negative precision leaves this field unset on newObj.
                            if(formatPrecision.getPrecision() >= 0) {
                                cpProp.setValue(newObj, formatPrecision.getResult());
                            }
                            if(StringUtils.isBlank(controlPropName)){
                                continue;
                            }
                            // A control field such as "currency" adds "currency_code", holding the
                            // referenced object's number (empty when it is null), and
                            // "currency_symbol", holding the format's sign. Each is registered
                            // once per row, so the first decimal field sharing that control sets
                            // them.
                            String codeKey = controlPropName + "_code";
                            String code = "";
                            String symbolKey = controlPropName + "_symbol";
                            String symbol = formatPrecision.getSign();
                            DynamicObject controlObj = obj.getDynamicObject(controlPropName);
                            if(controlObj != null) {
                                code = controlObj.getString("number");
                            }

                            if (dt2.getProperty(codeKey) == null) {
                                DynamicSimpleProperty codeProp = new DynamicSimpleProperty(codeKey, String.class, "");
                                dt2.registerSimpleProperty(codeProp);
                                codeProp.setValue(newObj, code);
                            }
                            if (dt2.getProperty(symbolKey) == null) {
                                DynamicSimpleProperty symbolProp = new DynamicSimpleProperty(symbolKey, String.class, "");
                                dt2.registerSimpleProperty(symbolProp);
                                symbolProp.setValue(newObj, symbol);
                            }
                        }

                    } else if (property instanceof DynamicCollectionProperty) {
                        DynamicCollectionProperty cpProp = (DynamicCollectionProperty)property.clone();
                        cpProp.setName(field);
                        cpProp.setAlias(field);
                        dt2.registerCollectionProperty(cpProp);
                        newObj.set(field, objValue.getValue());
                    } else if (property instanceof DynamicSimpleProperty) {
                        DynamicSimpleProperty cpProp = (DynamicSimpleProperty)property.clone();
                        cpProp.setName(field);
                        cpProp.setAlias(field);
                        dt2.registerSimpleProperty(cpProp);
                        newObj.set(field, objValue.getValue());
                    } else {
                        TextProp textProp = new TextProp();
                        textProp.setName(field);
                        textProp.setAlias(field);
                        dt2.registerSimpleProperty(textProp);
                        newObj.set(field, "");
                    }
                }
            }
            result.add(newObj);
        }
        return result;
    }
}
