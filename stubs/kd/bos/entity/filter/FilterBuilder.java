// Stand-in for the host platform's filter builder: turns filter rows (brackets, and/or) into a QFilter and a description.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private static final class Row {
        String field, op, left, right, logic;
        List<Object> values;
    }

    private final MainEntityType entityType;
    private final boolean flag;
    private final List<Row> rows = new ArrayList<>();
    private Object timeService;
    private Object userService;
    private QFilter qFilter;
    private String filterString = "";
    // parser state
    private List<Object> tokens;
    private int pos;

    public FilterBuilder(MainEntityType entityType) {
        this(entityType, null, false);
    }

    public FilterBuilder(MainEntityType entityType, FilterCondition condition, boolean flag) {
        this.entityType = entityType;
        this.flag = flag;
        if (condition != null && condition.getFilterRow() != null) {
            for (SimpleFilterRow r : condition.getFilterRow()) {
                List<Object> values = new ArrayList<>();
                if (r.getValue() != null) {
                    for (FilterValue v : r.getValue()) {
                        values.add(v.getValue());
                    }
                }
                add(r.getFieldName(), r.getCompareType(), r.getLeftBracket(), r.getRightBracket(), values, r.getLogic());
            }
        }
    }

    public MainEntityType getEntityType() { return entityType; }
    public void setTimeService(Object timeService) { this.timeService = timeService; }
    public void setUserService(Object userService) { this.userService = userService; }

    public void addFilterField(String fieldName, String compareType, String leftBracket, String rightBracket,
            List<Object> values, String logic) {
        add(fieldName, compareType, leftBracket, rightBracket, values, logic);
    }

    private void add(String field, String op, String left, String right, List<Object> values, String logic) {
        if (field == null || field.trim().isEmpty()) {
            return;
        }
        Row r = new Row();
        r.field = field;
        r.op = op;
        r.left = left == null ? "" : left;
        r.right = right == null ? "" : right;
        r.values = values == null ? new ArrayList<>() : values;
        r.logic = logic;
        rows.add(r);
    }

    public void buildFilter() {
        buildFilter(false);
    }

    /** Builds the QFilter: "and" binds tighter than "or"; a row's logic joins it to the next row. */
    public void buildFilter(boolean ignoreError) {
        tokens = new ArrayList<>();
        int depth = 0;
        for (int i = 0; i < rows.size(); i++) {
            Row r = rows.get(i);
            for (char c : r.left.toCharArray()) {
                if (c == '(') { tokens.add("("); depth++; }
            }
            tokens.add(r);
            for (char c : r.right.toCharArray()) {
                if (c == ')' && depth > 0) { tokens.add(")"); depth--; }
            }
            if (i < rows.size() - 1) {
                tokens.add(isOr(r.logic) ? "OR" : "AND");
            }
        }
        while (depth-- > 0) {
            tokens.add(")");
        }
        pos = 0;
        if (tokens.isEmpty()) {
            qFilter = null;
            filterString = "";
            return;
        }
        Object[] result = parseOr();
        qFilter = (QFilter) result[0];
        filterString = (String) result[1];
    }

    private static boolean isOr(String logic) {
        return "1".equals(logic) || "or".equalsIgnoreCase(logic);
    }

    private Object[] parseOr() {
        Object[] left = parseAnd();
        while (pos < tokens.size() && "OR".equals(tokens.get(pos))) {
            pos++;
            Object[] right = parseAnd();
            left = new Object[] {((QFilter) left[0]).or((QFilter) right[0]), left[1] + " OR " + right[1]};
        }
        return left;
    }

    private Object[] parseAnd() {
        Object[] left = parseFactor();
        while (pos < tokens.size() && "AND".equals(tokens.get(pos))) {
            pos++;
            Object[] right = parseFactor();
            left = new Object[] {((QFilter) left[0]).and((QFilter) right[0]), left[1] + " AND " + right[1]};
        }
        return left;
    }

    private Object[] parseFactor() {
        Object t = tokens.get(pos++);
        if ("(".equals(t)) {
            Object[] inner = parseOr();
            pos++; // ")"
            return new Object[] {inner[0], "(" + inner[1] + ")"};
        }
        Row r = (Row) t;
        return new Object[] {toQFilter(r), describe(r)};
    }

    private QFilter toQFilter(Row r) {
        CompareTypeEnum type = CompareTypeEnum.getById(r.op);
        if (type == null) {
            throw new IllegalArgumentException("unsupported compare type: " + r.op);
        }
        Object first = r.values.isEmpty() ? null : r.values.get(0);
        switch (type) {
            case IN:
                return new QFilter(r.field, "in", new ArrayList<>(r.values));
            case NOTIN:
                return new QFilter(r.field, "not in", new ArrayList<>(r.values));
            case NOTEQUAL:
                return new QFilter(r.field, "<>", first);
            case GREATEROREQUAL:
                return new QFilter(r.field, ">", first).or(new QFilter(r.field, "=", first));
            case LESSOREQUAL:
                return new QFilter(r.field, "<", first).or(new QFilter(r.field, "=", first));
            case LIKE:
                String s = first == null ? "" : first.toString();
                return new QFilter(r.field, "like", s.contains("%") ? s : "%" + s + "%");
            case ISNULL:
                return new QFilter(r.field, "is null", null);
            case ISNOTNULL:
                return new QFilter(r.field, "is not null", null);
            default:
                return new QFilter(r.field, type.getId(), first);
        }
    }

    private static String describe(Row r) {
        StringBuilder sb = new StringBuilder(r.field).append(' ').append(r.op);
        if (!r.values.isEmpty()) {
            sb.append(' ');
            sb.append(r.values.size() == 1 ? "'" + r.values.get(0) + "'" : r.values.toString());
        }
        return sb.toString();
    }

    public QFilter getQFilter() { return qFilter; }

    public List<QFilter> getQFilters() {
        return qFilter == null ? new ArrayList<>() : new ArrayList<>(Collections.singletonList(qFilter));
    }

    public String getFilterString() { return filterString; }
}
