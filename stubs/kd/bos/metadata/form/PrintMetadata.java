// Stand-in for the host platform's print template metadata: a form metadata with the bill entity id, the report
// engine's data sources and the template's own dynamic object types (custom data sources).
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.kingdee.bos.ctrl.reportone.r1.print.data.R1PrintDataSource;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class PrintMetadata extends FormMetadata {
    private List<R1PrintDataSource> dataSources = new ArrayList<>();
    private Map<String, DynamicObjectType> dynamicObjectTypes = new HashMap<>();

    public PrintMetadata() {
        setModelType("PrintModel");
    }

    public List<R1PrintDataSource> getDataSources() { return dataSources; }
    public void setDataSources(List<R1PrintDataSource> dataSources) { this.dataSources = dataSources; }

    public void addDataSource(R1PrintDataSource ds) { dataSources.add(ds); }

    /** A new map each call: callers add the bill's entity types to it. */
    public Map<String, DynamicObjectType> getDynamicObjectTypes() { return new HashMap<>(dynamicObjectTypes); }

    public void putDynamicObjectType(String dataSourceKey, DynamicObjectType type) {
        dynamicObjectTypes.put(dataSourceKey, type);
    }

    @Override
    public PrintMetadata copy() {
        PrintMetadata m = (PrintMetadata) super.copy();
        m.dataSources = new ArrayList<>(dataSources);
        m.dynamicObjectTypes = new HashMap<>(dynamicObjectTypes);
        return m;
    }
}
