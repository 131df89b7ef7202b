// Stand-in for the host platform's filter compare types; each id is the operator text a filter row carries.
package kd.bos.entity.filter;

public enum CompareTypeEnum {
    EQUAL("="), NOTEQUAL("!="), GREATER(">"), GREATEROREQUAL(">="), LESS("<"), LESSOREQUAL("<="),
    IN("in"), NOTIN("not in"), LIKE("like"), ISNULL("is null"), ISNOTNULL("is not null");

    private final String id;

    CompareTypeEnum(String id) {
        this.id = id;
    }

    public String getId() { return id; }

    public static CompareTypeEnum getById(String id) {
        for (CompareTypeEnum t : values()) {
            if (t.id.equalsIgnoreCase(id == null ? "" : id.trim()) || t.name().equalsIgnoreCase(id)) {
                return t;
            }
        }
        return "<>".equals(id) ? NOTEQUAL : null;
    }
}
