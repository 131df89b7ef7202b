/*
 * Backs a form that assigns printers to users under one print service. The printer and service F7
 * lookups are both routed through beforeF7Select and filtered by field name. Changing the service
 * clears every row's printer. Save is blocked when a user appears twice in the entry, or when the
 * database already assigns that user to a different service.
 */
package kd.bos.form.plugin.print;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class UserPrintPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {
    private static final String PRINTSERVICE = "printservice";
    public static final String PRINTERID = "printerid";
    /**
     * Field path on the printer list that links a printer to its service.
     */
    public static final String NUMBER = "serviceid.id";

    public UserPrintPlugin() {
    }

    public void initialize() {
        super.initialize();
    }

    public void registerListener(EventObject e) {
        BasedataEdit bsdPrintTpl = (BasedataEdit)this.getView().getControl("printerid");
        BasedataEdit printService = (BasedataEdit)this.getView().getControl("printservice");
        bsdPrintTpl.addBeforeF7SelectListener(this);
        printService.addBeforeF7SelectListener(this);
        this.addClickListeners(new String[]{"printerid"});
        this.addClickListeners(new String[]{"printservice"});
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate)args.getSource();
        List<String> userList = new ArrayList();
        // The checks stop at the first conflict, cancelling the save and showing a single error.
        if ("save".equals(operate.getOperateKey())) {
            DynamicObject printservice = (DynamicObject)this.getModel().getValue("printservice");
            // With no service selected, no row is checked.
            if (printservice != null) {
                int rowCount = this.getModel().getEntryRowCount("entryentity");
                Object printserviceId = printservice.get("id");
                Object name = printservice.get("name");

                for(int i = 0; i < rowCount; ++i) {
                    DynamicObject userid = (DynamicObject)this.getModel().getValue("userid", i);
                    DynamicObject printerid = (DynamicObject)this.getModel().getValue("printerid", i);
                    // Rows missing either the user or the printer are skipped.
                    if (userid != null && printerid != null) {
                        Object masterid = userid.get("masterid");
                        String sql;
                        // Duplicates are matched on masterid text. For example, users X, Y, X on
                        // three rows fail on the third row, and the message names X and the
                        // selected service.
                        if (userList.contains(masterid.toString())) {
                            args.setCancel(true);
                            sql = String.format(ResManager.loadKDString("用户%1$s在服务%2$s已存在。", "UserPrintPlugin_3", "bos-noteprint", new Object[0]), userid.get("name"), name);
                            this.getView().showErrorNotification(sql);
                            return;
                        }

                        userList.add(masterid.toString());
                        // Looks up the print service the user is already assigned to.
                        sql = String.format("select  userprinter.fprintservice as id,userprinter.fnumber as number from %s userprintersetting  left join t_bas_userprinter  userprinter on userprintersetting.fid=userprinter.fid where userprintersetting.fuserid = ? ", "t_bas_userprintersetting");
                        SqlParameter[] params = new SqlParameter[]{new SqlParameter(":fuserid", -5, masterid)};
                        // Only the first result row is read; null means the user has no existing
                        // setting.
                        ResultSetHandler<Map<String, Object>> action = new ResultSetHandler<Map<String, Object>>() {
                            public Map<String, Object> handle(ResultSet rs) throws Exception {
                                if (rs.next()) {
                                    Map<String, Object> map = new HashMap();
                                    map.put("id", rs.getObject("id"));
                                    map.put("name", rs.getObject("number"));
                                    return map;
                                } else {
                                    return null;
                                }
                            }
                        };
                        Map<String, Object> query = (Map)DB.query(DBRoute.base, sql, params, action);
                        // An existing setting under the same service is allowed, so re-saving the
                        // same assignment passes. A different service cancels, and the message
                        // names the existing service's number.
                        if (query != null && printserviceId != null && !query.get("id").toString().equals(printserviceId.toString())) {
                            args.setCancel(true);
                            sql = String.format(ResManager.loadKDString("用户%1$s在服务%2$s已存在。", "UserPrintPlugin_3", "bos-noteprint", new Object[0]), userid.get("name"), query.get("name"));
                            this.getView().showErrorNotification(sql);
                            return;
                        }
                    }
                }
            }
        }

    }

    public void propertyChanged(PropertyChangedArgs e) {
        IDataModel model = this.getView().getModel();
        IDataEntityProperty property = e.getProperty();
        if (property.getName().equals("printservice")) {
            // Changing the service clears the printer on every row, so a printer from the previous
            // service is not kept.
            int rowCount = model.getEntryRowCount("entryentity");
            for(int i = 0; i < rowCount; ++i) {
                model.setValue("printerid", null, i);
            }
        }

        // The base handler runs after the rows have been cleared.
        super.propertyChanged(e);
    }

    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        Map<Object, DynamicObject> allData;
        Iterator<Map.Entry<Object, DynamicObject>> it;
        Map.Entry<Object, DynamicObject> entry;
        Object printServiceId;
        switch(fieldKey) {
            // Both the list and its tree are limited to the selected service; with none selected,
            // the filters compare against a null id.
            case "printerid":
                DynamicObject printService = (DynamicObject)this.getView().getModel().getValue("printservice");
                Long printMasterId = null;
                if (printService != null) {
                    printMasterId = printService.getLong("id");
                }

                QFilter qFilter = new QFilter("serviceid.id", "=", printMasterId);
                ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
                showParameter.getListFilterParameter().getQFilters().add(qFilter);
                QFilter qFilterTree = new QFilter("id", "=", printMasterId);
                showParameter.getTreeFilterParameter().getQFilters().add(qFilterTree);
                break;
            case "printservice":
                // Hides print services that already have a user printer configuration.
                allData = BusinessDataServiceHelper.loadFromCache("bos_userprinter", new QFilter[0]);
                List<Object> list = new ArrayList(10);
                it = allData.entrySet().iterator();

                while(it.hasNext()) {
                    entry = it.next();
                    // Collects the service id of each cached user printer record, and the filter
                    // below leaves out every one of them.
                    printServiceId = entry.getValue().get("printservice.id");
                    list.add(printServiceId);
                }

                e.addCustomQFilter(new QFilter("id", "not in", list));
                break;
            default:
                break;
        }

    }
}
