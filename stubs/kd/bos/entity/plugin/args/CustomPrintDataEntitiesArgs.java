// Stand-in for the host platform's print-plugin event args: carries a data source's rows to the print plug-ins.
package kd.bos.entity.plugin.args;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class CustomPrintDataEntitiesArgs {
    private final Object dataProvider;
    private final String pageId;
    private final Object pkId;
    private final String dataSourceName;
    private final Set<String> customFields;
    private final QFilter filter;
    private final boolean mainDataSource;
    private final DynamicObjectType dynamicObjectType;
    private List<Object> pkIds;
    private List<DynamicObject> dataEntities;

    public CustomPrintDataEntitiesArgs(Object dataProvider, String pageId, Object pkId, String dataSourceName,
            Set<String> customFields, QFilter filter, boolean mainDataSource, DynamicObjectType dynamicObjectType) {
        this.dataProvider = dataProvider;
        this.pageId = pageId;
        this.pkId = pkId;
        this.dataSourceName = dataSourceName;
        this.customFields = customFields;
        this.filter = filter;
        this.mainDataSource = mainDataSource;
        this.dynamicObjectType = dynamicObjectType;
    }

    public Object getDataProvider() { return dataProvider; }
    public String getPageId() { return pageId; }
    public Object getPkId() { return pkId; }
    public String getDataSourceName() { return dataSourceName; }
    public Set<String> getCustomFields() { return customFields; }
    public QFilter getFilter() { return filter; }
    public boolean isMainDataSource() { return mainDataSource; }
    public DynamicObjectType getDynamicObjectType() { return dynamicObjectType; }
    public List<Object> getPkIds() { return pkIds; }
    public void setPkIds(List<Object> pkIds) { this.pkIds = pkIds; }
    public List<DynamicObject> getDataEntities() { return dataEntities; }
    public void setDataEntities(List<DynamicObject> dataEntities) { this.dataEntities = dataEntities; }
}
