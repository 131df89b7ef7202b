// Stand-in for the host platform's primary key property: its comparator tells an empty key.
package kd.bos.entity.property;

public class PKFieldProp extends FieldProp {
    public interface ValueComparator {
        boolean compareValue(Object value);
    }

    public PKFieldProp() {
        setPrimaryKey(true);
        propertyType = Long.class;
    }

    /** compareValue answers true for an empty key (null, 0, blank). */
    public ValueComparator getValueComparator() {
        return v -> v == null || (v instanceof Number && ((Number) v).longValue() == 0)
                || v.toString().trim().isEmpty() || "0".equals(v.toString().trim());
    }
}
