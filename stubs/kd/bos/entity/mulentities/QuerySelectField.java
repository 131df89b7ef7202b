// Stand-in for the host platform's query-entity select field: alias and display name.
package kd.bos.entity.mulentities;

public class QuerySelectField {
    private String alias;
    private String displayName;
    private String fieldName;

    public QuerySelectField() {
    }

    public QuerySelectField(String alias, String displayName) {
        this.alias = alias;
        this.displayName = displayName;
    }

    public String getAlias() { return alias; }
    public void setAlias(String alias) { this.alias = alias; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public String getFieldName() { return fieldName; }
    public void setFieldName(String fieldName) { this.fieldName = fieldName; }
}
