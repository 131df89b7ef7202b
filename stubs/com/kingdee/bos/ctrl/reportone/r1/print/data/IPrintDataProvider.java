// Stand-in for the report engine's data provider contract: the engine asks it for the rows of each data source.
package com.kingdee.bos.ctrl.reportone.r1.print.data;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.PrintServicePluginProxy;
import kd.bos.entity.report.ReportQueryParam;

public interface IPrintDataProvider {
    List<DynamicObject> getData(R1PrintDataSource ds) throws Exception;

    void setInteFormatId(Long id);

    void setPkIds(List<Object> pkIds);

    void setModelType(String modelType);

    void setDataEntities(DynamicObjectCollection dataEntities);

    void setWorkFlowParams(Map<String, Object> params);

    void setCustomDynamicObjectTypes(Map<String, DynamicObjectType> types);

    void setCustomFieldsMap(Map<String, Set<String>> fields);

    void setMainEntityType(MainEntityType type);

    void setPlunginProxy(PrintServicePluginProxy proxy);

    void setPageId(String pageId);

    void setQueryParam(ReportQueryParam queryParam);

    void setFilterExps(Map<String, List<String>> filterExps);

    Map<String, List<String>> getFilterExps();
}
