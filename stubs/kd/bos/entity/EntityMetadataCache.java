// Stand-in for the host platform's entity metadata cache: types built from print-entities.json or registered at run time.
package kd.bos.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.*;

/**
 * Builds entity types from the print-entities.json classpath resource or from register and
 * registerJson calls, keeping them in static in-memory maps, unlike the host platform, which takes
 * entity metadata from its own deployed metadata. Schema entries are built into types lazily by
 * find, and adding a schema drops any type already cached under that id.
 */
public class EntityMetadataCache {
    public static final String SCHEMA_RESOURCE = "print-entities.json";
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> SCHEMA = new ConcurrentHashMap<>();

    static {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(SCHEMA_RESOURCE)) {
            if (in != null) {
                addSchema(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new OrmException("cannot read " + SCHEMA_RESOURCE, e);
        }
    }

    private static void addSchema(String json) {
        JSONObject all = JSON.parseObject(json, Feature.OrderedField);
        for (String id : all.keySet()) {
            if (!id.startsWith("_")) {
                SCHEMA.put(id.toLowerCase(), all.getJSONObject(id));
                TYPES.remove(id.toLowerCase());
            }
        }
    }

    /** Registers a type built in code (tests, examples); it replaces any type of that name. */
    public static void register(MainEntityType type) {
        TYPES.put(type.getName().toLowerCase(), type);
    }

    /** Registers entities written in the print-entities.json format; returns their types. */
    public static List<MainEntityType> registerJson(String json) {
        JSONObject all = JSON.parseObject(json, Feature.OrderedField);
        addSchema(json);
        List<MainEntityType> r = new ArrayList<>();
        for (String id : all.keySet()) {
            if (!id.startsWith("_")) {
                r.add(getDataEntityType(id));
            }
        }
        return r;
    }

    /** Ids of every entity known (schema file and registered). */
    public static Set<String> getEntityIds() {
        Set<String> ids = new LinkedHashSet<>(SCHEMA.keySet());
        ids.addAll(TYPES.keySet());
        return ids;
    }

    /** The type, or null when no schema or registration names it. */
    public static MainEntityType find(String entityId) {
        if (entityId == null) {
            return null;
        }
        String k = entityId.toLowerCase();
        MainEntityType t = TYPES.get(k);
        if (t == null && SCHEMA.containsKey(k)) {
            t = build(k, SCHEMA.get(k));
            TYPES.put(k, t);
        }
        return t;
    }

    public static MainEntityType getDataEntityType(String entityId) {
        MainEntityType t = find(entityId);
        if (t == null) {
            throw new OrmException("entity type not found: " + entityId);
        }
        return t;
    }

    public static MainEntityType getDataEntityTypeById(String entityId) {
        return getDataEntityType(entityId);
    }

    private static MainEntityType build(String id, JSONObject d) {
        String kind = d.getString("kind");
        MainEntityType t;
        if ("bill".equals(kind)) {
            BillEntityType b = new BillEntityType(id);
            b.setBillNo(d.getString("billNo"));
            b.setBillStatus(d.getString("billStatus"));
            b.setBillType(d.getString("billType"));
            t = b;
        } else if ("query".equals(kind)) {
            QueryEntityType q = new QueryEntityType(id);
            q.setEditEntityName(d.getString("editEntity"));
            t = q;
        } else if ("base".equals(kind)) {
            t = new RefEntityType(id);
        } else {
            t = new MainEntityType(id);
        }
        t.setAlias(d.getString("table"));
        t.setLocaleTable(d.getString("localeTable"));
        t.setDisplayName(new LocaleString(LocaleString.DEFAULT_LANG, d.getString("caption") == null ? id : d.getString("caption")));
        t.setMainOrg(d.getString("mainOrg"));
        t.setAppId(d.getString("appId"));
        t.setNumberProperty(d.containsKey("numberProp") ? d.getString("numberProp") : "number");
        t.setNameProperty(d.containsKey("nameProp") ? d.getString("nameProp") : "name");
        addFields(t, d, "fid");
        return t;
    }

    private static void addFields(DynamicObjectType t, JSONObject d, String pkColumn) {
        JSONObject fields = d.getJSONObject("fields");
        if (fields == null || !fields.containsKey("id")) {
            t.registerProperty(newProp("id", pkColumn + " pk"));
        }
        if (fields != null) {
            for (String f : fields.keySet()) {
                t.registerProperty(newProp(f, fields.getString(f)));
            }
        }
        JSONObject entries = d.getJSONObject("entries");
        if (entries == null) {
            return;
        }
        for (String e : entries.keySet()) {
            JSONObject ed = entries.getJSONObject(e);
            EntryType et = t instanceof EntryType ? new SubEntryType(e) : new EntryType(e);
            et.setAlias(ed.getString("table"));
            et.setLocaleTable(ed.getString("localeTable"));
            et.setParent(t);
            et.setDisplayName(new LocaleString(LocaleString.DEFAULT_LANG, e));
            if (ed.containsKey("fk")) {
                et.setParentIdColumn(ed.getString("fk"));
            }
            if (ed.containsKey("seq")) {
                et.setSeqColumn(ed.getString("seq"));
                et.registerProperty(newProp("seq", ed.getString("seq") + " int"));
            }
            addFields(et, ed, "fentryid");
            EntryProp p = t instanceof EntryType ? new SubEntryProp() : new EntryProp();
            p.setName(e);
            p.setAlias(et.getAlias());
            p.setItemType(et);
            p.setDisplayName(et.getDisplayName());
            t.registerProperty(p);
        }
    }

    /** spec = "column type [referenced entity]". */
    private static DynamicProperty newProp(String name, String spec) {
        String[] s = spec.trim().split("\\s+");
        String type = s.length > 1 ? s[1] : "text";
        DynamicProperty p;
        switch (type) {
            case "pk": p = new PKFieldProp(); break;
            case "pkstr": p = new PKFieldProp(); p.setPropertyType(String.class); break;
            case "mltext": p = new MuliLangTextProp(); break;
            case "long": p = new BigIntProp(); break;
            case "int": p = new IntegerProp(); break;
            case "printcount": p = new PrintCountProp(); break;
            case "decimal": p = new DecimalProp(); break;
            case "amount": p = new AmountProp(); break;
            case "price": p = new PriceProp(); break;
            case "bool": p = new BooleanProp(); break;
            case "date": p = new DateProp(); break;
            case "datetime": p = new DateTimeProp(); break;
            case "combo": p = new ComboProp(); break;
            case "basedata": p = new BasedataProp(); break;
            case "currency": p = new CurrencyProp(); break;
            case "unit": p = new UnitProp(); break;
            case "text": p = new TextProp(); break;
            default: throw new OrmException("unknown field type " + type + " of " + name);
        }
        if (p instanceof BasedataProp) {
            ((BasedataProp) p).setBaseEntityId(s.length > 2 ? s[2] : null);
        }
        p.setName(name);
        p.setAlias(s[0]);
        p.setDisplayName(new LocaleString(LocaleString.DEFAULT_LANG, name));
        return p;
    }
}
