// Stand-in for the host platform's grid/list exporter contract; each exporter overrides the forms it serves.
package kd.bos.export;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.list.QueryResult;
import kd.bos.list.IListColumn;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.entity.print.PaperSetting;

public interface IExporter<T> {
    default String export(List<T> columns, DynamicObjectCollection rowDatas, NumberFormatProvider numberFormatProvider,
            PaperSetting pSetting, Map<String, Object> columnSetting, List<T> rawColumns) {
        return "";
    }

    default String export(List<T> columns, DynamicObjectCollection rowDatas, NumberFormatProvider numberFormatProvider,
            PaperSetting pSetting, Map<String, Object> columnSetting, List<T> rawColumns, Map<String, Object> customParams) {
        return "";
    }

    default String export(List<IListColumn> columns, QueryResult queryResult, Map<String, Object> columnSetting,
            PaperSetting pSetting) {
        return "";
    }

    default String export(FieldControlRules fieldControlRules, String entityId, List<IListColumn> columns,
            QueryResult queryResult, Map<String, Object> columnSetting, PaperSetting pSetting) {
        return "";
    }

    default String export(FieldControlRules fieldControlRules, String entityId, List<IListColumn> columns,
            QueryResult queryResult, Map<String, Object> columnSetting, PaperSetting pSetting,
            Map<String, Object> customParams) {
        return "";
    }
}
