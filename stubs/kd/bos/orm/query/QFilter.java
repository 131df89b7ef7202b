// Stand-in for the host platform's query filter: property, operator, value, joined with and/or; evaluated in memory.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class QFilter implements Serializable {
    private final String property;
    private final String cp;
    private Object value;
    private final boolean express;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, false);
    }

    public QFilter(String property, String cp) {
        this(property, cp, null, false);
    }

    private QFilter(String property, String cp, Object value, boolean express) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
        this.express = express;
    }

    /** "property cp (sub query)": the sub query runs on the database when the filter is evaluated. */
    public static QFilter sqlExpress(String property, String cp, String sql) {
        return new QFilter(property, cp, sql, true);
    }

    /** A small expression "a = ? and b in ('x','y') or c is null"; "?" takes the params in order. */
    public static QFilter of(String expr, Object... params) {
        List<Object> ps = params == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(params));
        QFilter result = null;
        String joiner = "and";
        Matcher m = Pattern.compile("(?i)\\s+(and|or)\\s+(?=(?:[^']*'[^']*')*[^']*$)").matcher(expr);
        int start = 0;
        List<String[]> parts = new ArrayList<>();
        while (m.find()) {
            parts.add(new String[]{joiner, expr.substring(start, m.start())});
            joiner = m.group(1).toLowerCase();
            start = m.end();
        }
        parts.add(new String[]{joiner, expr.substring(start)});
        Pattern term = Pattern.compile("(?is)^\\s*\\(?\\s*([\\w.]+)\\s*(is\\s+not\\s+null|is\\s+null|not\\s+in|in|not\\s+like|like|>=|<=|<>|!=|=|>|<)\\s*(.*?)\\s*\\)?\\s*$");
        for (String[] p : parts) {
            Matcher t = term.matcher(p[1]);
            if (!t.matches()) throw new IllegalArgumentException("cannot read filter: " + expr);
            String op = t.group(2).replaceAll("\\s+", " ").toLowerCase();
            Object v = null;
            String raw = t.group(3);
            if (op.endsWith("in")) {
                List<Object> vs = new ArrayList<>();
                for (String s : raw.replaceAll("^\\(|\\)$", "").split(",")) vs.add(literal(s.trim(), ps));
                v = vs;
            } else if (!op.contains("null")) {
                v = literal(raw, ps);
            }
            QFilter f = new QFilter(t.group(1), op, v);
            result = result == null ? f : "or".equals(p[0]) ? result.or(f) : result.and(f);
        }
        return result;
    }

    private static Object literal(String s, List<Object> ps) {
        if ("?".equals(s)) return ps.isEmpty() ? null : ps.remove(0);
        if (s.startsWith("'") && s.endsWith("'") && s.length() >= 2) return s.substring(1, s.length() - 1).replace("''", "'");
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            return s;
        }
    }

    public QFilter and(QFilter f) {
        if (f != null) nests.add(new Object[]{"and", f});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter f) {
        if (f != null) nests.add(new Object[]{"or", f});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public QFilter copy() {
        QFilter c = new QFilter(property, cp, value, express);
        for (Object[] n : nests) c.nests.add(new Object[]{n[0], ((QFilter) n[1]).copy()});
        return c;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    public boolean isExpress() {
        return express;
    }

    /** Property paths used by this filter and its nested ones. */
    public List<String> getProperties() {
        List<String> r = new ArrayList<>();
        r.add(property);
        for (Object[] n : nests) r.addAll(((QFilter) n[1]).getProperties());
        return r;
    }

    /** Evaluates against one row; reader gives the values found at a property path (several through entries). */
    public boolean test(Function<String, List<Object>> reader) {
        boolean r = testSelf(reader);
        for (Object[] n : nests) {
            QFilter f = (QFilter) n[1];
            r = "and".equals(n[0]) ? r && f.test(reader) : r || f.test(reader);
        }
        return r;
    }

    public static boolean testAll(QFilter[] filters, Function<String, List<Object>> reader) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(reader)) return false;
            }
        }
        return true;
    }

    private boolean testSelf(Function<String, List<Object>> reader) {
        if ("ftlike".equals(cp)) {
            String s = String.valueOf(value);
            int i = s.indexOf('#');
            String text = s.substring(i + 1).toLowerCase();
            for (String field : s.substring(0, Math.max(i, 0)).split(",")) {
                for (Object v : reader.apply(field.trim())) {
                    if (v != null && norm(v).toString().toLowerCase().contains(text)) return true;
                }
            }
            return false;
        }
        Object val = value;
        if (express) val = subQuery(String.valueOf(value));
        List<Object> values = isLiteral(property) ? Collections.singletonList(literal(property, new ArrayList<>())) : reader.apply(property);
        if (values.isEmpty()) values = Collections.singletonList(null);
        boolean negative = cp.startsWith("not") || "<>".equals(cp) || "!=".equals(cp) || "is not null".equals(cp);
        for (Object v : values) {
            boolean ok = compare(norm(v), val);
            if (negative && !ok) return false;
            if (!negative && ok) return true;
        }
        return negative;
    }

    private static boolean isLiteral(String p) {
        return p != null && p.matches("\\d+|'.*'");
    }

    private Object subQuery(String sql) {
        String s = sql.trim();
        if (!s.toLowerCase().replace("(", "").trim().startsWith("select")) return s;
        if (s.startsWith("(") && s.endsWith(")")) s = s.substring(1, s.length() - 1);
        return DB.query(DBRoute.basedata, s, rs -> {
            List<Object> r = new ArrayList<>();
            while (rs.next()) r.add(rs.getObject(1));
            return r;
        });
    }

    private boolean compare(Object v, Object val) {
        switch (cp) {
            case "=":
                return eq(v, val);
            case "<>":
            case "!=":
                return !eq(v, val);
            case "in":
            case "not in": {
                boolean found = false;
                for (Object o : asList(val)) found |= eq(v, o);
                return "in".equals(cp) == found;
            }
            case "like":
            case "not like":
                return "like".equals(cp) == (v != null && like(v.toString(), String.valueOf(val)));
            case ">":
                return cmp(v, val) > 0;
            case ">=":
                return cmp(v, val) >= 0;
            case "<":
                return cmp(v, val) < 0;
            case "<=":
                return cmp(v, val) <= 0;
            case "is null":
                return v == null || "".equals(v.toString().trim());
            case "is not null":
                return !(v == null || "".equals(v.toString().trim()));
            default:
                throw new IllegalArgumentException("unknown compare: " + cp);
        }
    }

    private static List<Object> asList(Object val) {
        if (val instanceof Collection) return new ArrayList<>((Collection<?>) val);
        if (val instanceof Object[]) return Arrays.asList((Object[]) val);
        if (val != null && val.getClass().isArray()) {
            List<Object> r = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(val); i++) r.add(java.lang.reflect.Array.get(val, i));
            return r;
        }
        return Collections.singletonList(val);
    }

    private static boolean like(String s, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(s).matches();
    }

    /** Reference objects compare by their id, multilingual text by the current language's text. */
    public static Object norm(Object v) {
        if (v instanceof DataEntityBase) return ((DataEntityBase) v).getPkValue();
        if (v instanceof ILocaleString) return ((ILocaleString) v).getLocaleValue();
        return v;
    }

    public static boolean eq(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) return a == b || "".equals(a) || "".equals(b);
        if (a instanceof Boolean || b instanceof Boolean) return bool(a) == bool(b);
        BigDecimal x = num(a), y = num(b);
        if (x != null && y != null) return x.compareTo(y) == 0;
        if (a instanceof Date && b instanceof Date) return ((Date) a).getTime() == ((Date) b).getTime();
        return a.toString().equals(b.toString());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int cmp(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        BigDecimal x = num(a), y = num(b);
        if (x != null && y != null) return x.compareTo(y);
        if (a instanceof Date && b instanceof Date) return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        if (a instanceof Comparable && a.getClass() == b.getClass()) return ((Comparable) a).compareTo(b);
        return a.toString().compareTo(b.toString());
    }

    private static boolean bool(Object o) {
        if (o instanceof Boolean) return (Boolean) o;
        String s = o.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    private static BigDecimal num(Object o) {
        if (o instanceof BigDecimal) return (BigDecimal) o;
        if (o instanceof Number) return new BigDecimal(o.toString());
        if (o instanceof String && ((String) o).matches("-?\\d+(\\.\\d+)?")) return new BigDecimal((String) o);
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + (value == null ? "" : " " + value));
        for (Object[] n : nests) sb.append(' ').append(n[0]).append(" (").append(n[1]).append(')');
        return sb.toString();
    }
}
