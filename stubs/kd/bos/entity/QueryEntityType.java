// Stand-in for the host platform's query entity type: a view over an edit entity with fixed filters.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.orm.query.QFilter;

public class QueryEntityType extends MainEntityType {
    private String editEntityName;
    private final List<QFilter> qFilter = new ArrayList<>();

    public QueryEntityType() {
    }

    public QueryEntityType(String name) {
        super(name);
    }

    public String getEditEntityName() {
        return editEntityName;
    }

    public void setEditEntityName(String editEntityName) {
        this.editEntityName = editEntityName;
    }

    /** One select field per head property (alias = field name). */
    public List<QuerySelectField> getSelectFields() {
        List<QuerySelectField> r = new ArrayList<>();
        for (IDataEntityProperty p : getProperties()) {
            QuerySelectField f = new QuerySelectField(p.getName(), p.getDisplayName() == null ? p.getName() : p.getDisplayName().getLocaleValue());
            f.setFieldName(p.getName());
            r.add(f);
        }
        return r;
    }

    /** The type's fixed filters, as a new list each call (callers add their own filters to it). */
    public List<QFilter> getQFilter() {
        return new ArrayList<>(qFilter);
    }
}
