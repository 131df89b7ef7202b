/*
 * Form plugin for a dialog that edits the list of custom data sources of a print item. The entry
 * "dsentry" holds one row per data source with its id, number, name and serialized data, while the
 * editor for the chosen row opens inside the "dspanel" container. That editor's page id is kept in
 * the page cache under "dspage", so `closeInnerView` can close it before another one is shown.
 * Starting data comes from the "value" custom parameter in `createNewData`, new rows arrive
 * through the add form's close callback, and OK serializes the whole model and returns it to the
 * parent.
 */
package kd.bos.designer.property.print;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.SessionManager;

/**
 * Implementing `RowClickEventListener` lets a click on a grid row swap the embedded editor to that
 * row.
 */
public class CustomDataSourceList extends AbstractFormPlugin implements RowClickEventListener {

    private static final String KEY_DS_ENTRY = "dsentry";

    private final static String ADD_DATASOURCE_FORMID = "ide_adddcustomatasource";

    private final static String CUSTOM_DATASOURCE_FORMID = "ide_editcustomdatasource";

    /**
     * Entry field that holds a data source's JSON; `getDSList` reads the same field through its
     * literal key "dsdata".
     */
    private final static String DS_DATA = "dsdata";

    private final static String DS_NAME = "dsname";

    /**
     * Page-cache key for the page id of the embedded editor; an empty or missing value means no
     * editor is open.
     */
    private final static String DS_PAGE = "dspage";

    @Override
    public void initialize() {
        super.initialize();
        // These listeners have to be registered here so that `itemClick` and `click` receive
        // events from these controls.
        this.addItemClickListeners("dsop");
        this.addClickListeners("btnok", "btncancel");
        EntryGrid dsentry = this.getControl(KEY_DS_ENTRY);
        dsentry.addRowClickListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Only the "dsop" toolbar is handled, and any of its items other than "add" and "delete"
        // is ignored.
        String key = ((Control) evt.getSource()).getKey();
        if ("dsop".equals(key)) {
            if ("add".equals(evt.getItemKey()))
                addDataSource();
            else if ("delete".equals(evt.getItemKey()))
                deleteDataSource();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // After binding, the editor opens for the first row only when that row holds data; a blank
        // first row leaves the panel empty.
        int rowIndex = 0;
        String data = (String) getModel().getValue(DS_DATA, rowIndex);
        if (StringUtils.isNotBlank(data)) {
            closeInnerView(true);
            showDSForm(rowIndex, data);
        }
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        Object value = getView().getFormShowParameter().getCustomParams().get("value");
        // Without a "value" parameter the model keeps its default new data with an empty entry.
        if (StringUtils.isBlank(value))
            return;
        MainEntityType entityType = getModel().getDataEntityType();
        // The value must be JSON written for this form's entity type, which is the shape that
        // `returnData` sends back to the parent.
        DynamicObject dataSource = CustomDataSourceHelper.toDynamicObject((String) value, entityType);
        e.setDataEntity(dataSource);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // `btnok` first closes the embedded view without queuing a client close action, then
        // returns data; any other source, in practice `btncancel`, closes the dialog and returns
        // nothing.
        if (key.equals("btnok")) {
            closeInnerView(false);
            returnData();
        } else {
            getView().close();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);

        // A null result, such as when the add form was cancelled, leaves the model unchanged.
        if (evt.getReturnData() != null) {
            IDataModel model = getModel();
            if ("adddatasource".equals(evt.getActionId())) {
                Map<String, String> retData = (Map<String, String>) evt.getReturnData();
                String id = retData.get("id");
                String number = retData.get("number");
                String name = retData.get("name");
                String data = retData.get("data");
                // The new row is appended and made current, so later deletes and name edits act on
                // it.
                int rowIndex = model.createNewEntryRow(KEY_DS_ENTRY);
                getModel().setEntryCurrentRowIndex(KEY_DS_ENTRY, rowIndex);
                model.setValue("dsid", id, rowIndex);
                model.setValue("dsnumber", number, rowIndex);
                model.setValue(DS_NAME, name, rowIndex);
                model.setValue(DS_DATA, data, rowIndex);
                IClientViewProxy viewProxy = getView().getService(IClientViewProxy.class);
                // The row is selected both on the client grid and in the server-side entry state
                // so the two stay in step.
                viewProxy.invokeControlMethod(KEY_DS_ENTRY, "selectRows", rowIndex);
                viewProxy.getEntryState(KEY_DS_ENTRY).selectRow(rowIndex);
                // The previous editor is closed before the new row's editor opens in the same
                // panel.
                closeInnerView(true);
                showDSForm(rowIndex, data);
            }
        }
    }

    @Override
    public void entryRowClick(RowClickEvent e) {
        int rowIndex = e.getRow();
        // A negative row index, meaning no real row was clicked, is ignored.
        if (rowIndex < 0)
            return;
        String data = (String) getModel().getValue(DS_DATA, rowIndex);
        closeInnerView(true);
        showDSForm(rowIndex, data);
    }

    @Override
    public void entryRowDoubleClick(RowClickEvent e) {
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if ("ismainds".equals(e.getProperty().getName())) {
            IDataModel model = getModel();
            // Only the first change-set entry is read; setting it true clears "ismainds" on every
            // other row, so with three rows and row 1 set true, rows 0 and 2 become false, while
            // setting false changes nothing else.
            int idx = e.getChangeSet()[0].getRowIndex();
            int count = model.getEntryRowCount(KEY_DS_ENTRY);
            boolean newValue = (Boolean) e.getChangeSet()[0].getNewValue();
            if (newValue) {
                for (int i = 0; i < count; i++) {
                    if (i != idx)
                        model.setValue("ismainds", false, i);
                }
            }
        } else if ("dsname".equals(e.getProperty().getName())) {
            IDataModel model = getModel();
            // The new name is written to the current entry row, not to the row index carried by
            // the change set.
            int idx = model.getEntryCurrentRowIndex(KEY_DS_ENTRY);
            String newValue = (String) e.getChangeSet()[0].getNewValue();
            model.setValue("dsname", newValue, idx);
        }
    }

    /**
     * Reads "EntityId" from the first map of the first list in the "context" parameter; the result
     * is null when the context is missing or empty.
     */
    private String getCurrentEntityId() {
        String currentEntityId = null;
        List<List<Map<String, Object>>> context = (List<List<Map<String, Object>>>) getView().getFormShowParameter()
                .getCustomParam("context");
        if (context != null && !context.isEmpty()) {
            List<Map<String, Object>> items = context.get(0);
            if (items.get(0) != null)
                currentEntityId = (String) items.get(0).get("EntityId");
        }
        return currentEntityId;
    }

    private void returnData() {
        String returnValue = null;
        // With no rows, `returnValue` stays null, so the parent receives a null "value".
        int count = getModel().getEntryRowCount(KEY_DS_ENTRY);
        if (count > 0) {
            returnValue = CustomDataSourceHelper
                    .toDynamicObjectJson(getModel().getDataEntity(true));
        }
        Map<String, Object> para = new HashMap<>(4);
        para.put("itemId", getView().getFormShowParameter().getCustomParams().get("itemId"));
        para.put("metaType", getView().getFormShowParameter().getCustomParams().get("metaType"));
        para.put("propertyName", getView().getFormShowParameter().getCustomParams().get("propertyName"));
        para.put("value", returnValue);
        getView().returnDataToParent(para);
        getView().close();
    }

    private void addDataSource() {
        // The add form receives the existing data sources and the current entity id, and its
        // result comes back in `closedCallBack` under "adddatasource".
        String entityId = getCurrentEntityId();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(ADD_DATASOURCE_FORMID);
        OpenStyle style = new OpenStyle();
        style.setShowType(ShowType.Modal);
        parameter.setOpenStyle(style);
        parameter.setCustomParam("ds", getDSList());
        parameter.setCustomParam("currentEntityId", entityId);
        parameter.setCloseCallBack(new CloseCallBack(this, "adddatasource"));
        getView().showForm(parameter);
    }

    private void deleteDataSource() {
        IDataModel model = getModel();
        // When no row is current the index is -1 and nothing is deleted.
        int rowIndex = model.getEntryCurrentRowIndex(KEY_DS_ENTRY);
        if (rowIndex > -1) {
            closeInnerView(true);
            model.deleteEntryRow(KEY_DS_ENTRY, rowIndex);
        }

        // Picks the row to show next: deleting row 2 of 4 clicks row 1, deleting row 0 of 3 clicks
        // the new row 0, and deleting the only row, or a call with no current row, opens an empty
        // editor at row 0.
        int preIndex = rowIndex - 1;
        int rowCount = model.getEntryRowCount(KEY_DS_ENTRY);
        EntryGrid dsentry = this.getControl(KEY_DS_ENTRY);

        if (preIndex >= 0) {
            dsentry.entryRowClick(preIndex);
        } else if (preIndex == -1 && rowCount > 0) {
            dsentry.entryRowClick(0);
        } else {
            showDSForm(0, null);
        }
    }

    private void showDSForm(int rowIndex, String data) {
        // A negative row index is ignored, so no editor opens.
        if (rowIndex < 0)
            return;
        FormShowParameter parameter = new FormShowParameter();
        // The editor receives the row's JSON, the row index and every source in "ds";
        // `CustomDataSourceHelper.getDS` looks a source up in that list by number.
        parameter.setCustomParam(DS_DATA, data);
        parameter.setCustomParam("rowIndex", rowIndex);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("dspanel");
        parameter.setCustomParam("ds", getDSList());
        parameter.setFormId(CUSTOM_DATASOURCE_FORMID);

        IPageCache pageCache = this.getPageCache();
        // The page id is stored before the form is shown so that `closeInnerView` can find and
        // close this editor later.
        pageCache.put(DS_PAGE, parameter.getPageId());

        getView().showForm(parameter);
    }

    /**
     * Takes a snapshot of each row as strings under "number", "name", "id" and "data", the shape
     * that `getDS` searches.
     */
    private List<Map<String, String>> getDSList() {
        DynamicObjectCollection dynObjColl = this.getModel().getEntryEntity(KEY_DS_ENTRY);
        List<Map<String, String>> dsList = new ArrayList<>();
        for (DynamicObject obj : dynObjColl) {
            Map<String, String> ds = new HashMap<String, String>(4);
            ds.put("number", obj.getString("dsnumber"));
            ds.put("name", obj.getString("dsname"));
            ds.put("id", obj.getString("dsid"));
            ds.put("data", obj.getString("dsdata"));
            dsList.add(ds);
        }
        return dsList;
    }

    /**
     * Returns early when no page id is stored; otherwise it closes the view, clears the cache
     * entry and, if `closeSubView` is true, queues a client "closeWindow" action for that page id.
     * If the session no longer has the view, the cache entry is left as it is.
     */
    private void closeInnerView(boolean closeSubView) {
        IPageCache pageCache = this.getPageCache();
        String dsPageId = pageCache.get(DS_PAGE);// 包含页面
        if (StringUtils.isBlank(dsPageId)) {
            return;
        }

        IFormView dsView = SessionManager.getCurrent().getView(dsPageId);
        if (dsView != null) {
            dsView.close();
            pageCache.put(DS_PAGE, "");
            if (closeSubView) {
                Map<String, Object> arg = new HashMap<>(2);
                arg.put("pageId", dsPageId);
                this.getView().getService(IClientViewProxy.class).addAction("closeWindow", arg);
            }
        }
    }
}
