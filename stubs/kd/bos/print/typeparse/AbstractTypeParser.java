// Stand-in for the host platform's print value parsers: finds the used fields of one property kind;
// the stand-in prints stored values as they are, so processing leaves the rows unchanged.
package kd.bos.print.typeparse;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public abstract class AbstractTypeParser {
    protected final Set<String> useFields;
    protected final MainEntityType entityType;
    protected final List<String> typeFields = new ArrayList<>();

    protected AbstractTypeParser(Set<String> useFields, MainEntityType entityType) {
        this.useFields = useFields;
        this.entityType = entityType;
    }

    protected abstract boolean accept(IDataEntityProperty prop);

    public void scanTypeFields() {
        typeFields.clear();
        if (useFields == null || entityType == null) {
            return;
        }
        for (String f : useFields) {
            IDataEntityProperty p = entityType.findProperty(f.contains(".") ? f.substring(f.lastIndexOf('.') + 1) : f);
            if (p != null && accept(p)) {
                typeFields.add(f);
            }
        }
    }

    public List<String> getTypeFields() {
        return typeFields;
    }

    public void processTypeField(List<DynamicObject> objs, Set<String> useFields) {
    }
}
