// Stand-in for the host platform's ORM engine: reads and writes entity rows on the H2 tables named by the entity types.
package kd.bos.orm;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.orm.query.QFilter;

public class EntityStore {
    private static final Map<String, Set<String>> COLUMNS = new ConcurrentHashMap<>();
    private static final Map<String, DynamicObjectType> OVERRIDES = new ConcurrentHashMap<>();
    private static final int REF_DEPTH = 3;

    // ---------- types and tables ----------

    public static void registerType(String name, DynamicObjectType type) {
        OVERRIDES.put(name.toLowerCase(Locale.ROOT), type);
    }

    public static DynamicObjectType type(String entity) {
        DynamicObjectType t = OVERRIDES.get(entity.toLowerCase(Locale.ROOT));
        if (t == null) t = EntityMetadataCache.getDataEntityType(entity);
        if (t instanceof QueryEntityType && t.getAlias() == null && ((QueryEntityType) t).getEditEntityName() != null) {
            t = type(((QueryEntityType) t).getEditEntityName());
        }
        return t;
    }

    /** Lower-case column names of a table (empty when the table does not exist). */
    public static Set<String> columns(String table) {
        if (table == null) return Collections.emptySet();
        return COLUMNS.computeIfAbsent(table.toLowerCase(Locale.ROOT), k -> {
            Set<String> cols = new TreeSet<>();
            try {
                Connection c = DB.getConnection();
                DatabaseMetaData md = c.getMetaData();
                for (String n : new String[]{k, k.toUpperCase(Locale.ROOT)}) {
                    try (ResultSet rs = md.getColumns(null, null, n, null)) {
                        while (rs.next()) cols.add(rs.getString("COLUMN_NAME").toLowerCase(Locale.ROOT));
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return cols;
        });
    }

    private static String col(IDataEntityProperty p) {
        return p.getAlias() == null ? null : p.getAlias().toLowerCase(Locale.ROOT);
    }

    private static String pkColumn(DynamicObjectType t) {
        IDataEntityProperty pk = t.getPrimaryKey();
        return pk != null && pk.getAlias() != null ? col(pk) : t instanceof EntryType ? "fentryid" : "fid";
    }

    private static boolean isEntry(IDataEntityProperty p) {
        return p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).getItemType() instanceof EntryType;
    }

    /** Table of the multilingual values (the type's locale table), or null. */
    private static String localeTable(DynamicObjectType t) {
        return t instanceof EntityType ? ((EntityType) t).getLocaleTable() : null;
    }

    private static boolean inLocaleTable(DynamicObjectType t, IDataEntityProperty p) {
        return p instanceof MuliLangTextProp && columns(localeTable(t)).contains(col(p));
    }

    // ---------- reading full objects ----------

    private static List<Map<String, Object>> rows(String sql, Object... params) {
        return DB.query(DBRoute.basedata, sql, params, rs -> {
            List<Map<String, Object>> r = new ArrayList<>();
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Map<String, Object> m = new HashMap<>();
                for (int i = 1; i <= n; i++) m.put(rs.getMetaData().getColumnLabel(i).toLowerCase(Locale.ROOT), rs.getObject(i));
                r.add(m);
            }
            return r;
        });
    }

    /** Every row of the entity, as full objects (entries and references loaded). */
    public static List<DynamicObject> loadAll(DynamicObjectType t) {
        if (t.getAlias() == null || columns(t.getAlias()).isEmpty()) return new ArrayList<>();
        Map<String, DynamicObject> refs = new HashMap<>();
        List<DynamicObject> r = new ArrayList<>();
        for (Map<String, Object> row : rows("select * from " + t.getAlias())) r.add(build(t, row, refs, 0));
        return r;
    }

    public static DynamicObject loadById(DynamicObjectType t, Object pk, Map<String, DynamicObject> refs, int depth) {
        if (pk == null || t.getAlias() == null || columns(t.getAlias()).isEmpty()) return null;
        String key = t.getName() + "#" + pk;
        if (refs.containsKey(key)) return refs.get(key);
        List<Map<String, Object>> rs = rows("select * from " + t.getAlias() + " where " + pkColumn(t) + " = ?", pk);
        DynamicObject o = rs.isEmpty() ? null : build(t, rs.get(0), refs, depth);
        refs.put(key, o);
        return o;
    }

    private static DynamicObject build(DynamicObjectType t, Map<String, Object> row, Map<String, DynamicObject> refs, int depth) {
        DynamicObject o = new DynamicObject(t);
        Object pk = row.get(pkColumn(t));
        if (!(t instanceof EntryType)) refs.put(t.getName() + "#" + pk, o);
        Map<String, LocaleString> locales = null;
        for (IDataEntityProperty p : t.getProperties()) {
            String c = col(p);
            if (isEntry(p)) {
                EntryType et = (EntryType) ((DynamicCollectionProperty) p).getItemType();
                DynamicObjectCollection coll = new DynamicObjectCollection(et, o);
                if (et.getAlias() != null && !columns(et.getAlias()).isEmpty()) {
                    String order = et.getSeqColumn() != null ? et.getSeqColumn() : pkColumn(et);
                    for (Map<String, Object> er : rows("select * from " + et.getAlias() + " where " + et.getParentIdColumn() + " = ? order by " + order, pk)) {
                        DynamicObject e = build(et, er, refs, depth);
                        e.setParent(o);
                        coll.add(e);
                    }
                }
                o.set(p.getName(), coll);
            } else if (p instanceof DynamicComplexProperty) {
                Object id = c == null ? null : row.get(c);
                o.set(p.getName(), ref((DynamicComplexProperty) p, id, refs, depth));
            } else if (p instanceof DynamicCollectionProperty) {
                continue;
            } else if (inLocaleTable(t, p)) {
                if (locales == null) locales = locales(localeTable(t), pk);
                LocaleString ls = locales.get(c);
                o.set(p.getName(), ls == null ? new LocaleString() : ls);
            } else if (c != null && row.containsKey(c)) {
                o.set(p.getName(), convert(row.get(c), p));
            }
        }
        return o;
    }

    private static DynamicObject ref(DynamicComplexProperty p, Object id, Map<String, DynamicObject> refs, int depth) {
        if (id == null || "".equals(id.toString().trim()) || "0".equals(id.toString().trim())) return null;
        DynamicObjectType rt;
        try {
            rt = p.getDynamicComplexPropertyType();
        } catch (RuntimeException e) {
            rt = null;
        }
        if (rt == null) return null;
        IDataEntityProperty pkp = rt.getPrimaryKey();
        Object key = pkp != null && pkp.getPropertyType() == String.class ? id.toString() : id;
        DynamicObject r = depth < REF_DEPTH ? loadById(rt, key, refs, depth + 1) : null;
        if (r == null) {
            r = new DynamicObject(rt);
            r.setPkValue(key);
        }
        return r;
    }

    private static Map<String, LocaleString> locales(String table, Object pk) {
        Map<String, LocaleString> r = new HashMap<>();
        for (Map<String, Object> lr : rows("select * from " + table + " where fid = ?", pk)) {
            String lang = String.valueOf(lr.get("flocaleid"));
            for (Map.Entry<String, Object> e : lr.entrySet()) {
                if (e.getValue() != null) r.computeIfAbsent(e.getKey(), k -> new LocaleString()).put(lang, e.getValue().toString());
            }
        }
        return r;
    }

    static Object convert(Object v, IDataEntityProperty p) {
        Class<?> c = p.getPropertyType();
        if (v == null || c == null) return v;
        if (c == Boolean.class || c == boolean.class) return v instanceof Boolean ? v : "1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim());
        if (c == Long.class || c == long.class) return v instanceof Long ? v : v.toString().trim().isEmpty() ? 0L : new BigDecimal(v.toString().trim()).longValue();
        if (c == Integer.class || c == int.class) return v instanceof Integer ? v : v.toString().trim().isEmpty() ? 0 : new BigDecimal(v.toString().trim()).intValue();
        if (c == BigDecimal.class) return v instanceof BigDecimal ? v : new BigDecimal(v.toString().trim());
        // multilingual first: its property type is String too
        if (c == LocaleString.class || c == ILocaleString.class || p instanceof MuliLangTextProp) return v instanceof LocaleString ? v : new LocaleString(v.toString());
        if (c == String.class) return v.toString();
        return v;
    }

    // ---------- reading values by path (for filters, selected fields, order by) ----------

    /** Values at a path of an object; an entry on the path gives one value per row, or only "current" when it is a row of that entry. */
    public static List<Object> read(DynamicObject o, String path, DynamicObject current) {
        List<Object> cur = new ArrayList<>();
        cur.add(o);
        String[] segs = resolve(o.getDynamicObjectType(), path).split("\\.");
        for (int i = 0; i < segs.length; i++) {
            List<Object> next = new ArrayList<>();
            for (Object x : cur) {
                if (!(x instanceof DynamicObject)) {
                    if (x != null && i == segs.length - 1 && "id".equalsIgnoreCase(segs[i])) next.add(x);
                    continue;
                }
                DynamicObject d = (DynamicObject) x;
                IDataEntityProperty p = d.getDynamicObjectType().getProperty(segs[i]);
                if (p == null) p = byAlias(d.getDynamicObjectType(), segs[i]);
                Object v = d.get(p != null ? p.getName() : segs[i]);
                if (v instanceof DynamicObjectCollection) {
                    DynamicObjectCollection coll = (DynamicObjectCollection) v;
                    if (current != null && coll.contains(current)) next.add(current);
                    else if (i == segs.length - 1) next.add(v);
                    else next.addAll(coll);
                } else {
                    next.add(v);
                }
            }
            cur = next;
        }
        return cur;
    }

    private static IDataEntityProperty byAlias(DynamicObjectType t, String column) {
        for (IDataEntityProperty p : t.getProperties()) {
            if (p.getAlias() != null && p.getAlias().equalsIgnoreCase(column)) return p;
        }
        return null;
    }

    /** Prefixes a field of an entry with the entry name when the head does not have it ("qty" -> "entryentity.qty"). */
    public static String resolve(DynamicObjectType t, String path) {
        String first = path.split("\\.")[0];
        String bare = first.toLowerCase(Locale.ROOT).endsWith("_id") ? first.substring(0, first.length() - 3) : first;
        if (t.getProperty(first) != null || t.getProperty(bare) != null || byAlias(t, first) != null) return path;
        for (IDataEntityProperty p : t.getProperties()) {
            if (isEntry(p)) {
                DynamicObjectType et = ((DynamicCollectionProperty) p).getItemType();
                String sub = resolve(et, path);
                if (et.getProperty(sub.split("\\.")[0]) != null || byAlias(et, first) != null) return p.getName() + "." + sub;
            }
        }
        return path;
    }

    private static Object flatValue(List<Object> vs, String lang) {
        Object v = vs.isEmpty() ? null : vs.get(0);
        if (v instanceof DynamicObject) v = ((DynamicObject) v).getPkValue();
        if (v instanceof LocaleString) {
            LocaleString ls = (LocaleString) v;
            v = lang != null && ls.get(lang) != null ? ls.get(lang) : ls.getLocaleValue();
        }
        return v;
    }

    // ---------- queries ----------

    /** Full objects matching the filters, ordered, at most top (top <= 0: all). */
    public static List<DynamicObject> load(DynamicObjectType t, QFilter[] filters, String orderBy, int top) {
        // Unlike the platform's ORM, which turns QFilter conditions into SQL, this stub loads
        // every row of the table and tests the filters in memory, so each call reads the whole
        // table.
        List<DynamicObject> r = new ArrayList<>();
        for (DynamicObject o : loadAll(t)) {
            if (QFilter.testAll(filters, path -> read(o, path, null))) r.add(o);
        }
        sort(r, orderBy, o -> path -> read(o, path, null));
        return top > 0 && r.size() > top ? new ArrayList<>(r.subList(0, top)) : r;
    }

    public static List<DynamicObject> loadByIds(DynamicObjectType t, Object[] ids) {
        Map<String, DynamicObject> refs = new HashMap<>();
        List<DynamicObject> r = new ArrayList<>();
        if (ids == null) return r;
        for (Object id : ids) {
            DynamicObject o = loadById(t, id instanceof DynamicObject ? ((DynamicObject) id).getPkValue() : id, refs, 0);
            if (o != null) r.add(o);
        }
        return r;
    }

    /** Flat rows keyed by the selected fields ("a.b as x" honoured); rows repeat per entry row when entry fields are selected. */
    public static DynamicObjectCollection query(DynamicObjectType t, String fields, QFilter[] filters, String orderBy, int top, String lang) {
        List<String[]> sel = new ArrayList<>();
        if (fields == null || fields.trim().isEmpty() || fields.trim().equals("*")) {
            for (IDataEntityProperty p : t.getProperties()) {
                if (!(p instanceof DynamicCollectionProperty)) sel.add(new String[]{p.getName(), p.getName()});
            }
        } else {
            for (String f : fields.split(",")) {
                f = f.trim();
                if (f.isEmpty()) continue;
                String[] parts = f.split("(?i)\\s+as\\s+");
                sel.add(new String[]{parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()});
            }
        }
        String entry = null;
        for (String[] s : sel) {
            String rp = resolve(t, s[0]);
            IDataEntityProperty p = t.getProperty(rp.split("\\.")[0]);
            if (isEntry(p) && rp.contains(".")) {
                entry = p.getName();
                break;
            }
        }
        DynamicObjectType flatType = new DynamicObjectType(t.getName());
        for (String[] s : sel) {
            if (flatType.getProperty(s[1]) == null) {
                DynamicSimpleProperty sp = new DynamicSimpleProperty(s[1], Object.class, null);
                if ("id".equalsIgnoreCase(s[1])) sp.setPrimaryKey(true);
                flatType.registerSimpleProperty(sp);
            }
        }
        List<Object[]> hits = new ArrayList<>();
        // As in load, every row is read and the filters are tested in memory rather than in SQL.
        // Sorting and the top limit are also applied here, after that full read.
        for (DynamicObject o : loadAll(t)) {
            List<DynamicObject> cursors = new ArrayList<>();
            if (entry != null && !o.getDynamicObjectCollection(entry).isEmpty()) cursors.addAll(o.getDynamicObjectCollection(entry));
            else cursors.add(null);
            for (DynamicObject c : cursors) {
                if (QFilter.testAll(filters, path -> read(o, path, c))) hits.add(new Object[]{o, c});
            }
        }
        sort(hits, orderBy, h -> path -> read((DynamicObject) h[0], path, (DynamicObject) h[1]));
        DynamicObjectCollection r = new DynamicObjectCollection(flatType, null);
        for (Object[] h : hits) {
            if (top > 0 && r.size() >= top) break;
            DynamicObject row = new DynamicObject(flatType);
            for (String[] s : sel) row.set(s[1], flatValue(read((DynamicObject) h[0], s[0], (DynamicObject) h[1]), lang));
            r.add(row);
        }
        return r;
    }

    public static DataSet queryDataSet(DynamicObjectType t, String fields, QFilter[] filters, String orderBy, int top, String lang) {
        DynamicObjectCollection rows = query(t, fields, filters, orderBy, top, lang);
        List<IDataEntityProperty> props = rows.getDynamicObjectType().getProperties();
        Field[] fs = new Field[props.size()];
        for (int i = 0; i < fs.length; i++) fs[i] = new Field(props.get(i).getName());
        List<Object[]> data = new ArrayList<>();
        for (DynamicObject row : rows) {
            Object[] v = new Object[fs.length];
            for (int i = 0; i < fs.length; i++) v[i] = row.get(fs[i].getName());
            data.add(v);
        }
        return new DataSet(new RowMeta(fs), data);
    }

    private static <T> void sort(List<T> list, String orderBy, java.util.function.Function<T, java.util.function.Function<String, List<Object>>> reader) {
        if (orderBy == null || orderBy.trim().isEmpty()) return;
        Comparator<T> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] w = part.trim().split("\\s+");
            if (w[0].isEmpty()) continue;
            boolean desc = w.length > 1 && "desc".equalsIgnoreCase(w[1]);
            Comparator<T> c = (a, b) -> QFilter.cmp(first(reader.apply(a).apply(w[0])), first(reader.apply(b).apply(w[0])));
            if (desc) c = c.reversed();
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        if (cmp != null) list.sort(cmp);
    }

    private static Object first(List<Object> vs) {
        return vs.isEmpty() ? null : vs.get(0);
    }

    // ---------- writing ----------

    /** Inserts or updates the objects (head row, multilingual rows, entry rows); fills empty ids. */
    public static Object[] save(DynamicObject[] objs) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject o : objs) {
            if (o != null) ids.add(saveRow(o.getDynamicObjectType(), o, null, null, 0));
        }
        return ids.toArray();
    }

    private static boolean emptyId(Object pk) {
        return pk == null || pk.toString().trim().isEmpty() || "0".equals(pk.toString().trim());
    }

    private static Object saveRow(DynamicObjectType t, DynamicObject o, String parentCol, Object parentId, int seq) {
        String table = t.getAlias();
        Set<String> cols = columns(table);
        if (cols.isEmpty()) throw new IllegalStateException("no table for entity " + t.getName() + ": " + table);
        IDataEntityProperty pkp = t.getPrimaryKey();
        Object pk = o.getPkValue();
        if (emptyId(pk)) {
            pk = pkp != null && pkp.getPropertyType() == String.class ? DB.genStringId(table) : (Object) DB.genLongId(table);
            o.setPkValue(pk);
        }
        String pkc = pkColumn(t);
        Map<String, Object> values = new LinkedHashMap<>();
        values.put(pkc, pk);
        if (parentCol != null) values.put(parentCol.toLowerCase(Locale.ROOT), parentId);
        if (t instanceof EntryType && ((EntryType) t).getSeqColumn() != null) values.put(((EntryType) t).getSeqColumn().toLowerCase(Locale.ROOT), seq);
        Map<String, LocaleString> localeValues = new LinkedHashMap<>();
        for (IDataEntityProperty p : t.getProperties()) {
            String c = col(p);
            if (p instanceof DynamicCollectionProperty || c == null || c.equals(pkc) || values.containsKey(c)) continue;
            Object v = o.getValues().containsKey(p.getName().toLowerCase(Locale.ROOT)) ? o.get(p.getName()) : null;
            if (p instanceof DynamicComplexProperty) {
                if (v == null) v = o.getValues().get(p.getName().toLowerCase(Locale.ROOT) + "_id");
                v = QFilter.norm(v);
            } else if (inLocaleTable(t, p)) {
                LocaleString ls = v instanceof LocaleString ? (LocaleString) v : v == null ? null : new LocaleString(v.toString());
                if (ls != null) localeValues.put(c, ls);
                if (!cols.contains(c)) continue;
            }
            if (!cols.contains(c)) continue;
            if (v instanceof ILocaleString) v = ((ILocaleString) v).getLocaleValue();
            if (v instanceof Boolean) v = (Boolean) v ? "1" : "0";
            if (v instanceof Date && !(v instanceof java.sql.Timestamp)) v = new java.sql.Timestamp(((Date) v).getTime());
            if (v == null && !o.getValues().containsKey(p.getName().toLowerCase(Locale.ROOT))) {
                Object d = p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicProperty ? ((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) p).getDefaultValue() : null;
                v = d instanceof Boolean ? ((Boolean) d ? "1" : "0") : d;
            }
            values.put(c, v);
        }
        values.keySet().retainAll(cols);
        values.put(pkc, pk);
        List<String> names = new ArrayList<>(values.keySet());
        if (rows("select " + pkc + " from " + table + " where " + pkc + " = ?", pk).isEmpty()) {
            DB.update(DBRoute.basedata, "insert into " + table + " (" + String.join(",", names) + ") values (" + String.join(",", Collections.nCopies(names.size(), "?")) + ")", values.values().toArray());
        } else {
            values.remove(pkc);
            if (!values.isEmpty()) {
            List<Object> ps = new ArrayList<>(values.values());
            ps.add(pk);
            DB.update(DBRoute.basedata, "update " + table + " set " + String.join(" = ?, ", values.keySet()) + " = ? where " + pkc + " = ?", ps.toArray());
            }
        }
        if (!localeValues.isEmpty()) saveLocales(localeTable(t), pk, localeValues);
        for (IDataEntityProperty p : t.getProperties()) {
            if (!isEntry(p)) continue;
            EntryType et = (EntryType) ((DynamicCollectionProperty) p).getItemType();
            if (columns(et.getAlias()).isEmpty()) continue;
            deleteEntries(et, pk);
            int i = 1;
            for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) saveRow(et, row, et.getParentIdColumn(), pk, i++);
        }
        return pk;
    }

    private static void saveLocales(String table, Object pk, Map<String, LocaleString> values) {
        Set<String> cols = columns(table);
        DB.update(DBRoute.basedata, "delete from " + table + " where fid = ?", new Object[]{pk});
        Set<String> langs = new TreeSet<>();
        values.values().forEach(ls -> langs.addAll(ls.keySet()));
        for (String lang : langs) {
            Map<String, Object> v = new LinkedHashMap<>();
            if (cols.contains("fpkid")) v.put("fpkid", DB.genStringId(table));
            v.put("fid", pk);
            v.put("flocaleid", lang);
            values.forEach((c, ls) -> v.put(c, ls.get(lang)));
            DB.update(DBRoute.basedata, "insert into " + table + " (" + String.join(",", v.keySet()) + ") values (" + String.join(",", Collections.nCopies(v.size(), "?")) + ")", v.values().toArray());
        }
    }

    private static void deleteEntries(EntryType et, Object parentId) {
        for (IDataEntityProperty p : et.getProperties()) {
            if (isEntry(p)) {
                EntryType sub = (EntryType) ((DynamicCollectionProperty) p).getItemType();
                for (Map<String, Object> r : rows("select " + pkColumn(et) + " as k from " + et.getAlias() + " where " + et.getParentIdColumn() + " = ?", parentId)) {
                    if (!columns(sub.getAlias()).isEmpty()) deleteEntries(sub, r.get("k"));
                }
            }
        }
        DB.update(DBRoute.basedata, "delete from " + et.getAlias() + " where " + et.getParentIdColumn() + " = ?", new Object[]{parentId});
    }

    /** Deletes the rows (with their entries and multilingual rows) matching the filters; returns the count. */
    public static int delete(DynamicObjectType t, QFilter[] filters) {
        int n = 0;
        for (DynamicObject o : load(t, filters, null, 0)) {
            deleteById(t, o.getPkValue());
            n++;
        }
        return n;
    }

    public static void deleteById(DynamicObjectType t, Object pk) {
        for (IDataEntityProperty p : t.getProperties()) {
            if (isEntry(p)) {
                EntryType et = (EntryType) ((DynamicCollectionProperty) p).getItemType();
                if (!columns(et.getAlias()).isEmpty()) deleteEntries(et, pk);
            }
        }
        if (!columns(localeTable(t)).isEmpty()) DB.update(DBRoute.basedata, "delete from " + localeTable(t) + " where fid = ?", new Object[]{pk});
        DB.update(DBRoute.basedata, "delete from " + t.getAlias() + " where " + pkColumn(t) + " = ?", new Object[]{pk});
    }

    /** A new object of the entity type with its default values and empty entries. */
    public static DynamicObject newObject(DynamicObjectType t) {
        DynamicObject o = new DynamicObject(t);
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof DynamicCollectionProperty) o.getDynamicObjectCollection(p.getName());
        }
        return o;
    }
}
