// Stand-in for the host platform's Row: one DataSet row, read by column name or index.
package kd.bos.algo;

public class Row {
    private final RowMeta meta;
    private final Object[] values;

    public Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(int i) {
        return values[i];
    }

    public Object get(String name) {
        int i = meta.getFieldIndex(name);
        if (i < 0) throw new IllegalArgumentException("no field " + name);
        return values[i];
    }

    public String getString(int i) {
        return values[i] == null ? null : values[i].toString();
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public Long getLong(int i) {
        return toLong(values[i]);
    }

    public Long getLong(String name) {
        return toLong(get(name));
    }

    public Integer getInteger(String name) {
        Long l = getLong(name);
        return l == null ? null : l.intValue();
    }

    public Boolean getBoolean(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    private static Long toLong(Object v) {
        if (v == null) return null;
        if (v instanceof Number) return ((Number) v).longValue();
        String s = v.toString().trim();
        return s.isEmpty() ? null : Long.valueOf(s);
    }
}
