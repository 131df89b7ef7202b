/*
 * Runs a paper-settings dialog that prints the page which opened it, either a report or a bill
 * list, to a PDF. The dialog's fields are filled from the user's saved print setting when it
 * opens. On OK, beforeClick checks that the list font fits the line height, and click then saves
 * the fields and calls doPrint. doPrint builds a PaperSetting, finds the caller's view from the
 * "parentpageid" parameter and sends it to one of two exportPdf overloads. The report path
 * rebuilds, merges, permission-filters and visibility-filters the columns; the list path dedupes
 * columns and orders rows to match the selection. The resulting URL opens in a preview tab, or
 * directly when there is no main view.
 */
package kd.bos.form.plugin.print;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.IBaseColumn;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.format.CurrencyFormatObject;
import kd.bos.entity.format.DateFormatObject;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.NumberFormatObject;
import kd.bos.entity.format.TimeFormatObject;
import kd.bos.entity.list.FormatRowData;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.plugin.support.util.ReflectionUtils;
import kd.bos.entity.print.PaperSetting;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.SingleOrgContextHelper;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.inte.api.IInteService;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListGridView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.export.GridPdfExporter;
import kd.bos.mvc.export.ListPdfExporter;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRuleDto;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.permission.api.PermissionService;
import kd.bos.product.ProductSettingService;
import kd.bos.report.ReportList;
import kd.bos.report.ReportOperationColumn;
import kd.bos.report.plugin.ReportViewPluginProxy;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

public class PaperSettingPlugin extends AbstractFormPlugin implements ClickListener {
    /**
     * Appended to the "formid" custom parameter to form the per-user config key. saveSetting and
     * loadSetting build the same key with the same literal, so all three must stay identical.
     */
    private static final String      CONFIG_COMMON_SUFFIX   = "_listprintsetting";
    /**
     * Model field keys used by afterCreateNewData, beforeClick and getPaperSetting.
     * afterCreateNewData also uses them to read values back out of the saved setting map.
     */
    private static final String      PAPER                  = "paper";
    private static final String      ORPENTATION            = "orentation";
    private static final String      MARGINTOP              = "margintop";
    private static final String      MARGINLEFT             = "marginleft";
    private static final String      MARGINBOTTOM           = "marginbottom";
    private static final String      MARGINRIGHT            = "marginright";
    private static final String      FORMID                 = "formid";
	private static final String		 WIDE					= "wide";
	private static final String		 WIDEPROPORTION			= "wideproportion";
	private static final String      PRINT_TITLE            = "printtitle";
    private static final String      LIST_FIELD_FONT  		= "listfieldfont";
    private static final String      LIST_LINE_HEIGHT    	= "listlineheight";
    /**
     * Read only when LIST_LINE_HEIGHT is "fixedheight". In every other mode the line height used
     * is 18.
     */
    private static final String      FIXED_HEIGHT_VALUE     = "fixedheightvalue";
    private static final String      PRINT_REMARK    		= "printremark";
    private static final String  	 ENABLE_WATERMARK		= "enablewatermark";

    /**
     * Receives errors from view lookups and report export, plus row-order diagnostics from
     * sortRows.
     */
    private static final Log log = LogFactory.getLog(PaperSettingPlugin.class);

    /**
     * Registers the OK, cancel and restore buttons. beforeClick and click tell them apart by the
     * button key.
     */
    public void initialize() {
        super.initialize();
        this.addClickListeners("btnok", "btncancel", "restore");
    }

    public void afterCreateNewData(EventObject e) {
        // loadSetting returns an empty map when the user has nothing saved, so a first-time user
        // keeps the form's default values.
        Map<String, Object> setting = this.loadSetting();
        if (!setting.isEmpty()) {
            this.getModel().setValue(PAPER, setting.get(PAPER));
            this.getModel().setValue(ORPENTATION, setting.get(ORPENTATION));
            this.getModel().setValue("wrap", setting.get("wrap"));
            this.getModel().setValue(MARGINTOP, setting.get(MARGINTOP));
            this.getModel().setValue(MARGINLEFT, setting.get(MARGINLEFT));
            this.getModel().setValue(MARGINBOTTOM, setting.get(MARGINBOTTOM));
            this.getModel().setValue(MARGINRIGHT, setting.get(MARGINRIGHT));
            // String.valueOf turns a missing value into "null", which parseBoolean reads as false,
            // so an absent watermark flag means off. It also accepts the flag whether it was
            // stored as a Boolean or as a string.
            this.getModel().setValue(ENABLE_WATERMARK, Boolean.parseBoolean(String.valueOf(setting.get(ENABLE_WATERMARK))));
            // A setting saved without a width type falls back to "customwide" at 100. Any
            // non-custom type resets the proportion to 100, so an old custom proportion is not
            // left showing.
            if(setting.get(WIDE)==null){
            	this.getModel().setValue(WIDE, "customwide");
            	this.getModel().setValue(WIDEPROPORTION,100);
            }else{
	            this.getModel().setValue(WIDE, setting.get(WIDE));
	            if("customwide".equals(setting.get(WIDE))){
	            	this.getModel().setValue(WIDEPROPORTION, setting.get(WIDEPROPORTION));
	            }else{
	            	this.getModel().setValue(WIDEPROPORTION,100);
	            }
            }
            if(setting.get(PRINT_TITLE)!=null){
            	this.getModel().setValue(PRINT_TITLE, setting.get(PRINT_TITLE));
            }
            // A missing or zero font size is not copied, so the form's own default font stays in
            // place.
            if(setting.get(LIST_FIELD_FONT)!=null&&(Integer)setting.get(LIST_FIELD_FONT)!=0){
            	this.getModel().setValue(LIST_FIELD_FONT, setting.get(LIST_FIELD_FONT));
            }
            // The fixed height value is copied only in "fixedheight" mode. Otherwise it is reset
            // to 18, the same default that beforeClick and getPaperSetting fall back to.
            if(setting.get(LIST_LINE_HEIGHT)!=null){
            	this.getModel().setValue(LIST_LINE_HEIGHT, setting.get(LIST_LINE_HEIGHT));
            	if("fixedheight".equals(setting.get(LIST_LINE_HEIGHT))&&setting.get(FIXED_HEIGHT_VALUE)!=null){
            		this.getModel().setValue(FIXED_HEIGHT_VALUE, setting.get(FIXED_HEIGHT_VALUE));
            	}else{
            		this.getModel().setValue(FIXED_HEIGHT_VALUE,18);
            	}
            	
            }
            if(setting.get(PRINT_REMARK)!=null){
            	this.getModel().setValue(PRINT_REMARK, setting.get(PRINT_REMARK));
            }
        }
        // The parent hook runs only after all saved values have been written into the model.
        super.afterCreateNewData(e);
    }

    /**
     * Runs before click. Cancelling the event here means click never runs, so nothing is saved and
     * no print happens when validation fails.
     */
    public void beforeClick(BeforeClickEvent evt) {
        Button btn = (Button)evt.getSource();
        if ("btnok".equals(btn.getKey())) {
        	Object fontValue = this.getModel().getValue(LIST_FIELD_FONT);
        	if (fontValue == null) {
        		this.getView().showTipNotification(ResManager.loadKDString("请填写列表字体大小。", "PaperSettingPlugin_0", "bos-noteprint", new Object[0]));
        		evt.setCancel(true);
                return;
			}
        	// The font value is known to be non-null at this point, but it must still parse as a
        	// number.
        	float fontSize = Float.parseFloat(fontValue.toString());
            float currentLineHeight;
            if ("fixedheight".equals(this.getModel().getValue(LIST_LINE_HEIGHT))) {
            	Object value = this.getModel().getValue(FIXED_HEIGHT_VALUE);
            	if (value != null) {
            		currentLineHeight = Float.parseFloat(value.toString());
				}else {
					currentLineHeight = 18;
				}
            }else {
            	currentLineHeight = 18;
			}
            // The needed height is the font scaled by 18/16 and rounded up. A font of 16 needs 18.
            // A font of 20 needs 22.5, rounded to 23, so with the default height of 18 and wrap
            // off it is rejected.
            double needLineHeight = Math.ceil((double)(fontSize*18/16));
            // Turning wrap on skips the height check entirely, whatever the font size.
            if (needLineHeight > currentLineHeight && !Boolean.parseBoolean(this.getModel().getValue("wrap").toString())) {
            	this.getView().showTipNotification(ResManager.loadKDString("当前列表字体过大或者列表行高过小，请调整列表字体大小、列表行高或者开启自动换行。", "PaperSettingPlugin_1", "bos-noteprint", new Object[0]));
        		evt.setCancel(true);
                return;
			}
		}

    }

    /**
     * OK saves the setting, prints and then closes. Restore resets the margins and returns,
     * keeping the dialog open. Cancel falls through to the close.
     */
    public void click(EventObject evt) {
        Button btn = (Button)evt.getSource();
        if ("btnok".equals(btn.getKey())) {
            this.saveSetting();
            this.doPrint();
        } else if ("restore".equals(btn.getKey())) {
            // Only the four margins are reset, to 8.5 at top and bottom and 10.6 at left and
            // right. Paper, orientation and the other fields are left as they are.
            this.getModel().setValue(MARGINTOP, 8.5D);
            this.getModel().setValue(MARGINLEFT, 10.6D);
            this.getModel().setValue(MARGINBOTTOM, 8.5D);
            this.getModel().setValue(MARGINRIGHT, 10.6D);
            return;
        }

        this.getView().close();
    }

    private void doPrint() {
        // This custom parameter is the page id of the list or report that opened the dialog. It is
        // the view that gets printed.
        String parentPageid = (String)this.getView().getFormShowParameter().getCustomParam("parentpageid");
        IFormView view = getFormView(parentPageid);

        String pdfUrl = "";
        PaperSetting setting = this.getPaperSetting();
        // A blank print title falls back to the printed view's form name.
        if (StringUtils.isEmpty(setting.getTitle())) {
            setting.setTitle(view.getFormShowParameter().getFormName());
        }
        // Only report views and list views produce a URL. Any other view leaves pdfUrl empty and
        // ends in the failure branch below.
        if (view instanceof ReportView) {
            pdfUrl = this.exportPdf((ReportView)view, setting);
        } else if (view instanceof AbstractListView) {
            pdfUrl = this.exportPdf((AbstractListView)view, setting);
        }
        boolean hasShowMessage = false;
        // Reads the client proxy's private "_dctactions" map by reflection to see whether a
        // showMessage action is already queued, for example the empty-data message from the report
        // exportPdf. Any exception leaves hasShowMessage false.
        try {
            IClientViewProxy iClientViewProxy = view
                    .getService(IClientViewProxy.class);
            Field field = iClientViewProxy.getClass().getDeclaredField("_dctactions");
            ReflectionUtils.makeAccessible(field);
            @SuppressWarnings("unchecked") Map<String, Map<String, Object>> actions = (Map<String, Map<String, Object>>) field
                    .get(iClientViewProxy);
            if(actions.containsKey("showMessage")) {
                hasShowMessage = true;
            }
        }catch(Exception ex){
        }

        // Sends the printed view's queued actions to the client, such as notifications raised
        // during export.
        this.getView().sendFormAction(view);
        if (StringUtils.isNotBlank(pdfUrl)) {
            // With no main view the PDF URL is opened directly. Otherwise a "bos_printpreview"
            // form opens in a new main tab and receives the URL as its "src" parameter.
            IFormView mainView = getView().getMainView();
            if (mainView == null) {
                this.getView().openUrl(pdfUrl);
            } else {
                FormShowParameter parm = new FormShowParameter();
                parm.setFormId("bos_printpreview");

                parm.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                Map<String, String> reservedSpace = new HashMap<>();
                reservedSpace.put("reservedSpace", "true");
                parm.getOpenStyle().setCustParam(reservedSpace);
                parm.setCustomParam("src", pdfUrl);
                IFormView parentView = getParentView();
                parentView.showForm(parm);
                // The preview form was queued on the parent view, so that view's actions must be
                // sent for the tab to appear.
                this.getView().sendFormAction(parentView);
            }
        } else {
            // The generic failure notice is raised only when no message was already queued, so the
            // user does not see two notices for one failure.
            if(!hasShowMessage) {
                view.showErrorNotification(
                        ResManager.loadKDString("打印失败，请查看日志", "PaperSettingPlugin_2", "bos-noteprint", new Object[0]));
                this.getView().sendFormAction(view);
            }
        }

    }

    /**
     * Prefers the session view with its plugins attached. It falls back to the plugin-less view
     * when that lookup returns null or throws, and the exception is logged.
     */
    private IFormView getFormView(String pageId){
        IFormView view = null;
        try{
            view = SessionManager.getCurrent().getView(pageId);
            if(view!=null){
                return view;
            }else{
                return SessionManager.getCurrent().getViewNoPlugin(pageId);
            }
        }catch(Exception ex){
            log.error(ex);
            return SessionManager.getCurrent().getViewNoPlugin(pageId);
        }
    }

    /**
     * Tries the dialog's parent view first, then the plugin-less view for the parent page id. The
     * same fallback is used if the lookup throws.
     */
    private IFormView getParentView(){
        IFormView view = null;
        try{
            view = this.getView().getParentView();
            if(view == null){
                view = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
            }
            return view;
        }catch(Exception ex){
            log.error(ex);
            return this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        }
    }

    /**
     * Returns "" when the report has no list control, when it has no rows, or when export fails
     * for an empty header. Any other export error is rethrown as a system error.
     */
    private String exportPdf(ReportView reportView, PaperSetting info) {
        String result = "";
        ReportList reportList = reportView.getReportList();
        if (null == reportList) {
            return result;
        }
        long currUserId = RequestContext.get().getCurrUserId();
        // The user's stored grid setting for this form is JSON keyed by control. The entry under
        // the report list key holds the "cv" visibility map. columnSetting becomes null when that
        // entry is missing, and the visibility helpers treat null as "show everything".
        String setting = UserConfigServiceHelper.getSetting(currUserId, reportView.getFormShowParameter().getSettingKey());
        Map<String, Object> columnSetting = new HashMap<>();
        if (StringUtils.isNotBlank(setting)) {
            Map<String, Object> settingMap = SerializationUtils.fromJsonString(setting, Map.class);
            columnSetting = (Map<String, Object>) settingMap.get(reportList.getKey());
        }
        ReportListModel listModel = (ReportListModel) reportList.getReportModel();
        // An empty model queues a showMessage and returns "". doPrint detects that queued message
        // and skips its own failure notice.
        if (listModel.getRowCount() == 0) {
            reportList.getView().showMessage(ResManager.loadKDString("没有可以引出的数据，请先查询后再导出", "ReportList_0", ""));
            return "";
        } else {
            DynamicObjectCollection data = listModel.getRowData(0, listModel.getRowCount());
            AbstractGrid.GridState entryState = reportList.getEntryState();
            int[] selectedRows = entryState.getSelectedRows();
            // Selected row numbers are used as one-based: a selection of {1, 3} picks data indices
            // 0 and 2, in selection order. Without a selection, all rows are exported.
            if (selectedRows != null && selectedRows.length > 0) {
                DynamicObjectCollection newData = new DynamicObjectCollection();
                for (int selectedRow : selectedRows) {
                    newData.add(data.get(selectedRow - 1));
                }
                data = newData;
            }

            //重新初始化报表列及设置数字型控制精度
            List<AbstractReportColumn> columns = this.getColumnList(reportList, listModel);
            // Flattens the rebuilt columns into their visible leaf columns. Number precision is
            // then derived from the rows actually being exported.
            List<ReportColumn> cols = this.getReportColumnList(columns,true);
            NumberFormatProvider numberFormatProvider = ReportColumn.initNumberFormatProvider(data, cols);


            // Each non-operation column gets the user's format. It is kept only if its field is
            // readable and the user has not hidden it.
            List<AbstractReportColumn> exportColumns = new ArrayList<>();
            FormatObject format = getFormat();
            FieldControlRule fieldControlRule = this.getFieldControlRule(reportList);
            for(AbstractReportColumn abstractReportColumn : cols) {
                if(!(abstractReportColumn instanceof ReportOperationColumn)) {
                    if(abstractReportColumn instanceof ReportColumnGroup) {
                        List<AbstractReportColumn> childrens = ((ReportColumnGroup) abstractReportColumn).getChildren();
                        for(AbstractReportColumn child : childrens) {
                            if(!(child instanceof ReportOperationColumn)) {
                                if (child instanceof ReportColumnGroup) {
                                    this.recurGroupColumnUserFormat((ReportColumnGroup) child, format);
                                } else {
                                    child.setUserFormat(format);
                                }
                            }
                        }
                    }else {
                        abstractReportColumn.setUserFormat(format);
                    }
                    String fieldKey = ((ReportColumn) abstractReportColumn).getFieldKey();
                    // Only the first dotted segment of the key is checked, so "entry.qty" is
                    // blocked when "entry" is unreadable. A null rule or a null set means no field
                    // is blocked.
                    if(fieldControlRule==null||fieldControlRule.getCanNotReadFields()==null||!fieldControlRule.getCanNotReadFields().contains(fieldKey.split("\\.")[0])) {
                        boolean isHidden = this.isHiddenColumn(fieldKey,columnSetting);
                        if(!isHidden) {
                            exportColumns.add(abstractReportColumn);
                        }
                    }
                }
            }

            try {
                GridPdfExporter<AbstractReportColumn> exporter = new GridPdfExporter<>();

                IFormView view = reportList.getView();
                // The app id goes into the paper setting only when the report list still has a
                // view.
                if (view != null) {
                    info.setAppId(view.getFormShowParameter().getAppId());
                }
                Map<String,Object> customParams = getCustomParams();
                // removeHiddenColumn runs before export starts, and it removes the leaves of
                // hidden groups from exportColumns. The exporter therefore receives the
                // already-trimmed list.
                return exporter.export(exportColumns, data, numberFormatProvider, info, columnSetting, this.removeHiddenColumn(exportColumns,columns,columnSetting), customParams);
            } catch (KDException e) {
                // An empty-header error becomes a notification on the report and an empty URL.
                // Every other KDException is wrapped as a system error.
                if(e.getErrorCode().equals(BosErrorCode.reportHeadEmpty)) {
                    reportList.getView().showErrorNotification(BosErrorCode.reportHeadEmpty.getMessage());
                    return "";
                }else {
                    throw new KDException(e, BosErrorCode.systemError, new Object[0]);
                }
            } catch (Exception e) {
                log.error(e.getMessage());
                throw new KDException(e, BosErrorCode.systemError, new Object[0]);
            }
        }
    }

    /**
     * Returns leaf columns only, depth-first and in their original order, leaving group nodes out.
     */
    private List<ReportColumn> getReportColumnList(List<AbstractReportColumn> reportColumns, boolean isOnlyVisible) {
        List<ReportColumn> cols = new ArrayList<>();
        this.setReportColumns(reportColumns, cols, isOnlyVisible);
        return cols;
    }

    /**
     * With isOnlyVisible true, hidden leaves are dropped. Groups are always descended into,
     * whatever their own visibility.
     */
    private void setReportColumns(List<AbstractReportColumn> acols, List<ReportColumn> cols, boolean isOnlyVisible) {
        for(AbstractReportColumn acol : acols) {
            if (acol instanceof ReportColumn && (!isOnlyVisible || !((ReportColumn)acol).isHide())) {
                cols.add((ReportColumn)acol);
            } else if (acol instanceof ReportColumnGroup) {
                this.setReportColumns(((ReportColumnGroup)acol).getChildren(), cols, isOnlyVisible);
            }
        }

    }

    /**
     * Builds the user's display format from IInteService. The number, time and currency sections
     * are converted by a JSON round-trip into typed objects, and only when non-empty. The date
     * format is always set.
     */
    private FormatObject getFormat() {
        IInteService inteService = ServiceFactory.getService(IInteService.class);
        Map<String, Object> userFormat = inteService.getUserFormat(Long.parseLong(RequestContext.get().getUserId()));
        FormatObject result = new FormatObject();
        Map<String, Object> numberFormat = (Map)userFormat.get("numberFormat");
        Map<String, Object> timeFormat = (Map)userFormat.get("timeFormat");
        Map<String, Object> currencyFormat = (Map)userFormat.get("currencyFormat");
        String fmt;
        if (!numberFormat.isEmpty()) {
            fmt = SerializationUtils.toJsonString(numberFormat);
            result.setNumberFormat(SerializationUtils.fromJsonString(fmt, NumberFormatObject.class));
        }

        if (!timeFormat.isEmpty()) {
            fmt = SerializationUtils.toJsonString(timeFormat);
            result.setTimeFormat(SerializationUtils.fromJsonString(fmt, TimeFormatObject.class));
        }

        if (!currencyFormat.isEmpty()) {
            fmt = SerializationUtils.toJsonString(currencyFormat);
            result.setCurrencyFormat(SerializationUtils.fromJsonString(fmt, CurrencyFormatObject.class));
        }

        result.setDateFormat(new DateFormatObject(userFormat.get("dateFormat").toString()));
        return result;
    }

    /**
     * Prepares the model's columns in place, in a fixed order: saved hide flags, then saved
     * widths, then the plugin column hook, then group merging, then the single-org context, then
     * the product blacklist.
     */
    private List<AbstractReportColumn> getColumnList(ReportList reportList,IReportListModel reportModel) {
        // The hide flags live under entity id + "_" + list key + "_reportcolumnsmap" as a
        // Base64-serialized map from field key to hide flag. The loop applies it only to top-level
        // leaf columns.
        String key = reportList.getView().getEntityId() + "_" + reportList.getKey() + "_reportcolumnsmap";
        String columnsSetting = reportList.getModel().getCurrUserSetting(key);
        String json = reportList.getModel().getCurrUserSetting(reportList.getView().getFormShowParameter().getSettingKey());
        List<AbstractReportColumn> columns = reportModel.getColumns();
        if(columnsSetting != null) {
            Map<String, Boolean>  map = (Map<String, Boolean>) SerializationUtils.deSerializeFromBase64(columnsSetting);
            for(AbstractReportColumn column : columns) {
                if(column instanceof ReportColumn) {
                    ReportColumn c = (ReportColumn)column;
                    if(map.get(c.getFieldKey()) != null) {
                        c.setHide(map.get(c.getFieldKey()));
                    }
                }
            }
        }

        // Widths come from the form's setting JSON, and resovleColumn applies them recursively.
        if(json != null) {
            for(AbstractReportColumn column : columns) {
                this.resovleColumn(column, json);
            }
        }

        FormViewPluginProxy pluginProxy = reportList.getView().getService(FormViewPluginProxy.class);
        // Report plugins can change the columns here, before merging, so merging and blacklisting
        // see the plugin's changes.
        if (pluginProxy instanceof ReportViewPluginProxy) {
            ((ReportViewPluginProxy)pluginProxy).fireAfterCreateColumn(reportList.getKey(), columns, reportModel.getReportQueryParam(), reportModel.getOtherQueryParam());
        }

        //分组合并
        mergeMap = new HashMap<>();
        // mergeMap is recreated just above, so it holds only the merges from this call.
        this.mergeColumn(columns);

        //列级单组织操控的列的上下文的转换
        SingleOrgContextHelper.createReportSingleOrgContext(columns);

        // The blacklist is applied last, so its hides override any visibility restored from the
        // user settings.
        filterBlackList(reportList.getView().getEntityId(),columns);
        return columns;
    }

    /**
     * Does nothing for a blank entity id, null columns, or when the product service lists no
     * restricted controls for the entity.
     */
    private void filterBlackList(String entityId,List<AbstractReportColumn> columns){
        if(StringUtils.isBlank(entityId)||columns==null) return;
        ProductSettingService service = ServiceFactory.getService(ProductSettingService.class);
        List<String> ctrls =  service.getFormDisVistCtl(entityId);
        if(ctrls==null||ctrls.isEmpty()) return;
        setBlackListColumn(ctrls,columns);
    }

    /**
     * Hides every leaf, at any depth, whose field key is in the restricted list. Group nodes are
     * never hidden themselves.
     */
    private void setBlackListColumn(List<String> ctrls,List<AbstractReportColumn> columns){
        for(AbstractReportColumn column : columns){
            if (column instanceof ReportColumn) {
                if(ctrls.contains(((ReportColumn) column).getFieldKey())){
                   ((ReportColumn)column).setHide(true);
                }
            } else if(column instanceof ReportColumnGroup) {
                List<AbstractReportColumn> children = ((ReportColumnGroup) column).getChildren();
                setBlackListColumn(ctrls,children);
            }
        }
    }

    /**
     * Maps each promoted child's field key to the key of the group it replaced. mergeColumn fills
     * it.
     */
    private Map<String,String> mergeMap = new HashMap<>();
    /**
     * Children are merged first, then a group that isOnlyOneVisibleColumn accepts is replaced in
     * place by its children, with visible children taking the group caption. For example [X, G(A
     * shown, B hidden), Y] becomes [X, A, B, Y] with A captioned as G. The spliced children are
     * revisited by the loop but are already merged.
     */
    private void mergeColumn(List<AbstractReportColumn> columns) {

       for(int i = 0; i < columns.size(); i++) {
           AbstractReportColumn column = columns.get(i);
           if (column instanceof ReportColumnGroup) {
               List<AbstractReportColumn> cols = ((ReportColumnGroup)column).getChildren();
                this.mergeColumn(cols);
               if (this.isOnlyOneVisibleColumn(cols)) {
                   columns.remove(i);
                   for(AbstractReportColumn col : cols) {
                       if(this.isVisible(col)) {
                           col.setCaption(column.getCaption());
                           if(col instanceof ReportColumn) {
                               mergeMap.put(((ReportColumn)col).getFieldKey(),((ReportColumnGroup)column).getFieldKey());
                           }else if(col instanceof ReportColumnGroup) {
                               mergeMap.put(((ReportColumnGroup)col).getFieldKey(),((ReportColumnGroup)column).getFieldKey());
                           }
                       }
                   }
                   columns.addAll(i, cols);
               }
           }
       }
    }

    /**
     * Returns false as soon as two visible children are seen. With exactly one visible child, it
     * returns true only if that child has isHideSingleColumnRow set. With none visible, it returns
     * true, so that group is unwrapped and none of its children are recaptioned.
     */
    private boolean isOnlyOneVisibleColumn(List<AbstractReportColumn> columns) {
        List<AbstractReportColumn> cols = new ArrayList();

        for(int i = 0; i < columns.size(); ++i) {
            AbstractReportColumn column = columns.get(i);
            if (this.isVisible(column)) {
                cols.add(column);
                if (cols.size() > 1) {
                    return false;
                }
            }
        }

        if (cols.size() == 1 && cols.get(0) != null && !cols.get(0).isHideSingleColumnRow()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * A leaf is visible when it is not hidden. A group is visible when any descendant leaf is
     * visible. Any other column type counts as not visible.
     */
    private boolean isVisible(AbstractReportColumn column) {
        if (column instanceof ReportColumn && !((ReportColumn)column).isHide()) {
            return true;
        } else {
            if (column instanceof ReportColumnGroup) {
                List<AbstractReportColumn> columns = ((ReportColumnGroup)column).getChildren();

                for(int i = 0; i < columns.size(); ++i) {
                    if (this.isVisible(columns.get(i))) {
                        return true;
                    }
                }
            }

            return false;
        }
    }

    /**
     * Reads widths from "reportlistap" → "cw", a map from field key to width. Only Integer values
     * are applied, as a LocaleString. The JSON is parsed again on every call, recursion included.
     */
    private void resovleColumn(AbstractReportColumn column, String json) {
        JSONObject settings = JSON.parseObject(json);
        if (column instanceof ReportColumn) {
            ReportColumn c = (ReportColumn)column;
            if(settings != null && settings.getJSONObject("reportlistap") != null) {
                JSONObject colObject = settings.getJSONObject("reportlistap").getJSONObject("cw");
                if(colObject != null && colObject.get(c.getFieldKey()) != null && colObject.get(c.getFieldKey()) instanceof Integer) {
                    int widthObj = (Integer) colObject.get(c.getFieldKey());
                    c.setWidth(new LocaleString("" + widthObj));
                }
            }
        } else if (column instanceof ReportColumnGroup) {
            ReportColumnGroup g = (ReportColumnGroup)column;

            for(AbstractReportColumn r : g.getChildren()) {
                this.resovleColumn(r, json);
            }
        }
    }

    /**
     * Gives the format to every leaf under the group, depth-first. Null or empty children lists
     * are skipped.
     */
    protected void recurGroupColumnUserFormat(ReportColumnGroup column, FormatObject format) {
        List<AbstractReportColumn> children = column.getChildren();
        if (children != null && !children.isEmpty()) {
            for(AbstractReportColumn col : children) {
                if (col instanceof ReportColumnGroup) {
                    this.recurGroupColumnUserFormat((ReportColumnGroup)col, format);
                } else {
                    col.setUserFormat(format);
                }
            }

        }
    }

    /**
     * A column is hidden only when the "cv" map has an explicit false for it. Dots in the key
     * become underscores, so "entry.qty" is looked up as "entry_qty". A key absent from the map
     * counts as visible.
     */
    private boolean isHiddenColumn(String fieldKey, Map<String, Object> gridInfo) {
        boolean isHidden = false;
        if (gridInfo != null) {
            Map<String, Object> columnVisible = (Map<String, Object>)gridInfo.get("cv");
            if (columnVisible != null) {
                String replaceName = fieldKey;
                if (fieldKey.contains(".")) {
                    replaceName = fieldKey.replace('.', '_');
                }

                if (columnVisible.containsKey(replaceName)) {
                    boolean visible = (Boolean)columnVisible.get(replaceName);
                    if (!visible) {
                        isHidden = true;
                    }
                }
            }
        }

        return isHidden;
    }

    /**
     * Returns the top-level columns that pass isHiddenOrUnlisted. For each hidden group, it also
     * removes all of that group's leaves from the caller's exportColumns. A column that is neither
     * leaf nor group is checked under the key "".
     */
    private List<AbstractReportColumn> removeHiddenColumn(List<AbstractReportColumn> exportColumns,List<AbstractReportColumn> rawColumns,Map<String, Object> columnSetting) {
        List<AbstractReportColumn> showColumns = new ArrayList<>(10);
        for(AbstractReportColumn column : rawColumns) {
            String fieldKey = "";
            if(column instanceof ReportColumn) {
                fieldKey = ((ReportColumn)column).getFieldKey();
            }else if(column instanceof ReportColumnGroup) {
                fieldKey = ((ReportColumnGroup)column).getFieldKey();
            }
            boolean isHidden = this.isHiddenOrUnlisted(fieldKey,columnSetting);
            if(!isHidden) {
                showColumns.add(column);
            }
            if((column instanceof ReportColumnGroup) && isHidden) {
                List<AbstractReportColumn> children = new ArrayList<>();
                this.initChildren((ReportColumnGroup)column,children);
                exportColumns.removeIf(o -> children.contains(o));
            }
        }
        return showColumns;
    }

    /**
     * Stricter than isHiddenColumn: when a "cv" map exists, a key missing from it counts as
     * hidden. Null settings or no "cv" map mean shown.
     */
    private boolean isHiddenOrUnlisted(String fieldKey, Map<String, Object> gridInfo) {
        boolean isHidden = false;
        if (gridInfo != null) {
            Map<String, Object> columnVisible = (Map<String, Object>)gridInfo.get("cv");
            if (columnVisible != null) {
                String replaceName = fieldKey;
                if (fieldKey.contains(".")) {
                    replaceName = fieldKey.replace('.', '_');
                }

                if (columnVisible.containsKey(replaceName)) {
                    boolean visible = (Boolean)columnVisible.get(replaceName);
                    if (!visible) {
                        isHidden = true;
                    }
                }else {
                	isHidden = true;
                }
            }
        }

        return isHidden;
    }
    /**
     * Adds the group's leaf descendants to result, depth-first. Nested groups are walked through
     * and never added themselves.
     */
    private void initChildren(ReportColumnGroup reportColumnGroup,List<AbstractReportColumn> result){
        if(!CollectionUtils.isEmpty(reportColumnGroup.getChildren())){
            for(AbstractReportColumn temp : reportColumnGroup.getChildren()){
                if(temp instanceof  ReportColumnGroup){
                    this.initChildren((ReportColumnGroup)temp,result);
                }else{
                    result.add(temp);
                }
            }
        }
    }
    /**
     * Returns null when the service has no rules. Otherwise it joins the four field lists of every
     * rule entry that matches the org. The org is the bill's main-org field value when the entity
     * has one, else the request's org.
     */
    private FieldControlRule getFieldControlRule(ReportList reportList) {
        long userId = Long.parseLong(RequestContext.get().getUserId());
        PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
        FieldControlRules fieldControlRules = permissionService.getFieldControlRules(userId, ShowFormHelper.getBizAppId(reportList.getView().getFormShowParameter()), reportList.getView().getEntityId());
        FieldControlRule fieldControlRule = null;
        String mainOrg = reportList.getModel().getDataEntityType().getMainOrg();
        long orgId;
        if (StringUtils.isNotBlank(mainOrg)) {
            orgId = this.getMainOrgId(reportList, mainOrg);
        } else {
            orgId = RequestContext.get().getOrgId();
        }

        if (fieldControlRules == null) {
            return null;
        } else {
            fieldControlRule = new FieldControlRule();
            fieldControlRule.setCanNotReadRuleFields(new ArrayList());
            fieldControlRule.setCanNotWriteRuleFields(new ArrayList());
            fieldControlRule.setCanNotReadFields(new HashSet());
            fieldControlRule.setCanNotWriteFields(new HashSet());

            for(FieldControlRuleDto listField : fieldControlRules.getFieldControlRuleDtos()) {
                // && binds tighter than ||, so the sub-org list is checked only for entries with
                // includeSubOrg set. This test unboxes getIncludeSubOrg.
                if (Objects.equals(listField.getMainOrgId(), orgId) || listField.getIncludeSubOrg() && listField.getSubOrgId().contains(orgId)) {
                    FieldControlRule temp = listField.getFieldControlRule();
                    if (temp != null) {
                        fieldControlRule.getCanNotReadRuleFields().addAll(temp.getCanNotReadRuleFields());
                        fieldControlRule.getCanNotWriteRuleFields().addAll(temp.getCanNotWriteRuleFields());
                        fieldControlRule.getCanNotReadFields().addAll(temp.getCanNotReadFields());
                        fieldControlRule.getCanNotWriteFields().addAll(temp.getCanNotWriteFields());
                    }
                }
            }

            return fieldControlRule;
        }
    }

    /**
     * Returns -1 when the org field is empty or of an unexpected type. A DynamicObject contributes
     * its primary key, parsed through its string form.
     */
    private long getMainOrgId(ReportList reportList, String mainOrg) {
        DynamicObject obj = reportList.getView().getModel().getDataEntity();
        long orgId = -1L;
        Object orgObj = obj.get(mainOrg);
        if (orgObj == null) {
            return orgId;
        } else {
            if (orgObj instanceof DynamicObject) {
                orgId = Long.parseLong(String.valueOf(((DynamicObject)orgObj).getPkValue()));
            } else if (orgObj instanceof Long) {
                orgId = (Long)orgObj;
            }

            return orgId;
        }
    }

    /**
     * Uses the first ListGridView inside "billlistap" to pick the user's column settings. An
     * empty-header error shows a notification and leaves the URL as "". Other errors are rethrown
     * as system errors.
     */
    private String exportPdf(AbstractListView listView, PaperSetting info) {
        List<IListColumn> columns = this.getListColumns(listView);
        BillList billList = (BillList)listView.getControl("billlistap");
        QueryResult queryReslt = this.getQueryResult(listView, billList);
        String gridViewKey = "";
        Optional<Control> opt = billList.getItems().stream().filter((p) -> {
            return p instanceof ListGridView;
        }).findFirst();
        if (opt.isPresent()) {
            ListGridView gridView = (ListGridView)opt.get();
            gridViewKey = gridView.getKey();
        }

        String setting = UserConfigServiceHelper.getSetting(Long.parseLong(RequestContext.get().getUserId()), listView.getFormShowParameter().getSettingKey());
        Map<String, Object> columnSetting = new HashMap<>();
        if (StringUtils.isNotBlank(setting)) {
            Map<String, Object> settingMap = SerializationUtils.fromJsonString(setting, Map.class);
            columnSetting = (Map<String, Object>)settingMap.get(gridViewKey);
        }

        FieldControlRules fieldControlRules = billList.getFieldControlRules();
        String tempUrl = "";
        try {
            ListPdfExporter<IBaseColumn> exporter = new ListPdfExporter<>();
            info.setAppId(listView.getFormShowParameter().getAppId());
            Map<String,Object> customParams = getCustomParams();
            tempUrl = exporter.export(fieldControlRules, listView.getBillFormId(), columns, queryReslt, columnSetting, info, customParams);
        } catch (KDException e) {
            if (e.getErrorCode().equals(BosErrorCode.reportHeadEmpty)) {
                listView.showErrorNotification(BosErrorCode.reportHeadEmpty.getMessage());
            } else {
                throw new KDException(e, BosErrorCode.systemError, new Object[0]);
            }
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.systemError, new Object[0]);
        }

        return tempUrl;
    }

    /**
     * Copies the three hide flags from the dialog's own parameters, always as strings and
     * defaulting to "false", into a new map that both exporters receive.
     */
    private Map<String,Object> getCustomParams() {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        String hidePrintUser = String.valueOf(params.getOrDefault("hidePrintUser","false"));
        String hidePrintTime = String.valueOf(params.getOrDefault("hidePrintTime","false"));
        String hidePrintPageNum = String.valueOf(params.getOrDefault("hidePrintPageNum","false"));
        Map<String,Object> customParams = new HashMap<>(1);
        customParams.put("hidePrintUser",hidePrintUser);
        customParams.put("hidePrintTime",hidePrintTime);
        customParams.put("hidePrintPageNum",hidePrintPageNum);
        return customParams;
    }

    /**
     * Keeps the first column for each list field key, in display order, and skips columns with no
     * key. The check is a linear scan of the columns kept so far.
     */
    private List<IListColumn> getListColumns(AbstractListView listView) {
        List<IListColumn> columns = new ArrayList<>();

        for(IListColumn col : listView.getShowListColumns()) {
            if (col.getListFieldKey() != null) {
                boolean isExist = columns.stream().anyMatch((p) -> {
                    return p.getListFieldKey().contentEquals(col.getListFieldKey());
                });
                if (!isExist) {
                    columns.add(col);
                }
            }
        }

        return columns;
    }

    /**
     * With no selection, the grid's current page is fetched: page 3 at 20 rows starts at index 40
     * and takes 20 rows. With a selection, only the selected rows are fetched and then reordered
     * to match it.
     */
    private QueryResult getQueryResult(AbstractListView listView, BillList billList) {
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        QueryResult queryReslt;
        if (CollectionUtils.isEmpty(selectedRows)) {
            AbstractGrid.GridState state = listView.getGridState();
            int startIndex = (state.getCurrentPageIndex() - 1) * state.getPageRows();
            queryReslt = billList.queryBatchData(true, startIndex, state.getPageRows());
        } else {
            queryReslt = billList.getSelectedRowDatas(billList.getListFields(), selectedRows);
            this.sortRows(queryReslt, selectedRows);
        }

        return queryReslt;
    }

    /**
     * Reorders both the rows and their parallel format rows into selection order. It assumes
     * formatRowDatas and collection are index-aligned when it starts. A count mismatch against the
     * selection is logged, not rejected.
     */
    private void sortRows(QueryResult rows, ListSelectedRowCollection subRowSelection) {
        List<FormatRowData> formatRowDatas = rows.getFormatRowDatas();
        DynamicObjectCollection collection = rows.getCollection();
        Map<FormatRowData, Object> sortFormatRowDataMap = new HashMap<>(16);
        Map<Object, Integer> sortRowMap = new HashMap<>(16);
        if (collection.size() != subRowSelection.size()) {
            List<Object> pkIds = (List)collection.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
            log.warn("列表查询出来的数据有误");
            log.warn("原pkIds:" + Arrays.toString(subRowSelection.getPrimaryKeyValues()) + "-----查询出来的pkIds:" + Arrays.toString(pkIds.toArray()));
        }

        // Maps each selected primary key to its position in the selection. Both sorts compare by
        // this position.
        for(int i = 0; i < subRowSelection.size(); ++i) {
            ListSelectedRow selectedRow = subRowSelection.get(i);
            sortRowMap.put(selectedRow.getPrimaryKeyValue(), i);
        }

        // Each format row is linked to its row's key before any sorting, because the index
        // alignment is gone once the collection is sorted.
        for(int i = 0; i < collection.size(); ++i) {
            sortFormatRowDataMap.put(formatRowDatas.get(i), collection.get(i).getPkValue());
        }

        collection.sort((row1, row2) -> {
            Integer seq1 = sortRowMap.get(row1.getPkValue());
            Integer seq2 = sortRowMap.get(row2.getPkValue());
            // A row whose key is not in the selection compares equal to every other row, and the
            // pair is logged.
            if (this.checkNull(seq1, seq2)) {
                log.warn(row1.getPkValue() + ":" + seq1 + "-------" + row2.getPkValue() + ":" + seq2);
                return 0;
            } else {
                return seq1 - seq2;
            }
        });
        formatRowDatas.sort((formatRowData1, formatRowData2) -> {
            Object pkId1 = sortFormatRowDataMap.get(formatRowData1);
            Object pkId2 = sortFormatRowDataMap.get(formatRowData2);
            if (this.checkNull(pkId1, pkId2)) {
                return 0;
            } else {
                Integer seq1 = sortRowMap.get(pkId1);
                Integer seq2 = sortRowMap.get(pkId2);
                return this.checkNull(seq1, seq2) ? 0 : seq1 - seq2;
            }
        });
        List<Object> collect = (List)collection.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
        log.info("排序后:" + Arrays.toString(collect.toArray()));
    }

    /**
     * True when either argument is null. Both comparators use it to give up on ordering a pair.
     */
    private boolean checkNull(Object o1, Object o2) {
        return o1 == null || o2 == null;
    }

    /**
     * Builds the export settings from the dialog fields. The width type is set only when chosen,
     * and the line height is 18 unless fixed height mode has a value.
     */
    private PaperSetting getPaperSetting() {
        PaperSetting setting = new PaperSetting();
        setting.setPaperType(this.getModel().getValue(PAPER).toString());
        setting.setMarginBottom(Float.parseFloat(this.getModel().getValue(MARGINBOTTOM).toString()));
        setting.setMarginLeft(Float.parseFloat(this.getModel().getValue(MARGINLEFT).toString()));
        setting.setMarginRight(Float.parseFloat(this.getModel().getValue(MARGINRIGHT).toString()));
        setting.setMarginTop(Float.parseFloat(this.getModel().getValue(MARGINTOP).toString()));
        setting.setOrentation((String)this.getModel().getValue(ORPENTATION));
        setting.setWrap((Boolean)this.getModel().getValue("wrap"));
        if(this.getModel().getValue(WIDE)!=null){
        	setting.setWideType(this.getModel().getValue(WIDE).toString());
        }
        setting.setWideProportion(Float.parseFloat(this.getModel().getValue(WIDEPROPORTION).toString()));
        setting.setTitle(this.getModel().getValue(PRINT_TITLE).toString());
        setting.setPrintRemark(Boolean.parseBoolean(this.getModel().getValue(PRINT_REMARK).toString()));
        setting.setListFieldFont(Float.parseFloat(this.getModel().getValue(LIST_FIELD_FONT).toString()));
        if ("fixedheight".equals(this.getModel().getValue(LIST_LINE_HEIGHT).toString())) {
            Object fixedHeight = this.getModel().getValue(FIXED_HEIGHT_VALUE);
            setting.setListLineHeight(fixedHeight != null ? Float.parseFloat(fixedHeight.toString()) : 18.0F);
        }else {
            setting.setListLineHeight(18.0F);
        }
        return setting;
    }

    /**
     * Stores the whole dialog entity as JSON for the current user under formid +
     * "_listprintsetting". loadSetting reads the same key back.
     */
    private void saveSetting() {
        String settingData = SerializationUtils.toJsonString(this.getModel().getDataEntity());
        String formId = (String)this.getView().getFormShowParameter().getCustomParam("formid");
        String userId = RequestContext.get().getUserId();
        String key = formId + "_listprintsetting";
        UserConfigServiceHelper.setSetting(Long.parseLong(userId), key, settingData);
    }

    /**
     * Returns an empty map when nothing is stored. Otherwise it returns the parsed JSON, which
     * afterCreateNewData reads by field key.
     */
    private Map<String, Object> loadSetting() {
        String formId = (String)this.getView().getFormShowParameter().getCustomParam("formid");
        String userId = RequestContext.get().getUserId();
        String key = formId + "_listprintsetting";
        String settingData = UserConfigServiceHelper.getSetting(Long.parseLong(userId), key);
        Map<String, Object> setting = new HashMap<>(16);
        if (StringUtils.isNotBlank(settingData)) {
            setting = SerializationUtils.fromJsonString(settingData, Map.class);
        }

        return setting;
    }
}
