/*
 * Backs the dialog that adds a custom data source. When the user confirms, it checks the entered
 * number against the data sources the parent passed in the "ds" custom parameter. On a duplicate
 * it shows an error and the dialog stays open. Otherwise it returns id, number, name and a JSON
 * form of the new data source to the parent and closes. The JSON comes from a DynamicObject of the
 * ide_editcustomdatasource entity type, serialised by CustomDataSourceHelper.
 */
package kd.bos.designer.property.print;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.servicehelper.DBServiceHelper;

public class AddCustomDataSourceEdit extends AbstractFormPlugin {
    
    private static final String CUSTOM_DATASOURCE_FORMID = "ide_editcustomdatasource";
    private static final String NUMBER = "number";
    
    @Override
    public void initialize() {
        super.initialize();
        // Registers the OK button so click() receives its events.
        this.addClickListeners(new String[] { "btnok" });
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {}
    
    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        if("btnok".equals(key)) {
            String errorMessage = validateDataSource();
            if(StringUtils.isNotBlank(errorMessage)) {
                getView().showErrorNotification(errorMessage);
            }else {
                // A fresh id is generated on each confirm and handed to getData, so the returned
                // "id" entry and the id inside the JSON agree.
                String id = DBServiceHelper.genStringId();
                String name = (String)this.getModel().getValue("name");
                String number = (String)this.getModel().getValue(NUMBER);
                String json = getData(id, name);
                Map<String, String> ret = new HashMap<>();
                ret.put("id", id);
                ret.put(NUMBER, number);
                ret.put("name", name);
                ret.put("data", json);
                getView().returnDataToParent(ret);
                getView().close();
            }
        }
    }
    
    /**
     * Returns an empty string when no duplicate is found, otherwise a localized message. The
     * entered number is compared with the "number" key inside each existing entry's "data" JSON,
     * not with a top-level key of the entry. For example, entering "ds01" fails if any entry's
     * data JSON holds number "ds01".
     */
    private String validateDataSource() {
        String errorMessage = "";
        Object customDsNumber = this.getModel().getValue(NUMBER);
        if(StringUtils.isBlank(errorMessage)) {
            //已经添加的数据源
            List<Map<String, String>> dsList = (List<Map<String, String>>)getView().getFormShowParameter().getCustomParam("ds");
            for(Map<String, String> ds : dsList) {
                String data = ds.get("data");
                // Entries without serialized data cannot be compared and are skipped.
                if(StringUtils.isNotBlank(data)) {
                    Map<String, String> mapData = (Map<String, String>) SerializationUtils.fromJsonString(data, Map.class);
                    String cusId = mapData.get(NUMBER);
                    if(customDsNumber.toString().equals(cusId)) {
                        errorMessage = ResManager.loadKDString("自定义数据源已添加，不能重复添加", "AddCustomDataSourceEdit_0", "bos-designer-plugin", new Object[0]);
                        // One match is enough to reject, so the scan stops at the first duplicate.
                        break;
                    }
                }
            }
        }
        return errorMessage;
    }
    
    private String getData(String id, String name) {
        IDataModel model = getModel();
        DynamicObject obj = null;
        final MainEntityType entityType = EntityMetadataCache.getDataEntityType(CUSTOM_DATASOURCE_FORMID);
        // The object is typed by the custom data source entity so its JSON has the shape that
        // entity defines, filled with id, name and number.
        obj = new DynamicObject(entityType);
        obj.set("id", id);
        obj.set("name", name);
        obj.set(NUMBER, model.getValue(NUMBER));
        return CustomDataSourceHelper.toDynamicObjectJson(obj);
    }
}
