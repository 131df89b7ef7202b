// Stand-in for the host platform's property list of an entity type; lookup by name ignores case.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    public IDataEntityProperty get(String name) {
        if (name == null) {
            return null;
        }
        for (IDataEntityProperty p : this) {
            if (name.equalsIgnoreCase(p.getName())) {
                return p;
            }
        }
        return null;
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }

    public List<IComplexProperty> getComplexProperties(boolean onlyDbProperty) {
        List<IComplexProperty> r = new ArrayList<>();
        for (IDataEntityProperty p : this) {
            if (p instanceof IComplexProperty && (!onlyDbProperty || !p.isDbIgnore())) {
                r.add((IComplexProperty) p);
            }
        }
        return r;
    }

    public List<ICollectionProperty> getCollectionProperties(boolean onlyDbProperty) {
        List<ICollectionProperty> r = new ArrayList<>();
        for (IDataEntityProperty p : this) {
            if (p instanceof ICollectionProperty && (!onlyDbProperty || !p.isDbIgnore())) {
                r.add((ICollectionProperty) p);
            }
        }
        return r;
    }
}
