/*
 * Handles the select-template print operation by opening the modal bos_selecttemplate form instead
 * of printing directly. It passes that form the entity form ID, the primary keys to print, extra
 * parameters and logging details. showSelectPrintForm gathers keys through getPKIds according to
 * the view kind, then applies the bill parameter's print condition. That condition can reject all
 * rows, ask the user to confirm a partial print, or narrow the keys when the operation is called
 * back after that confirmation. initialize switches off the operation's own logging and saves the
 * original flag, which later decides which log payload is attached.
 */
package kd.bos.form.operate.printop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IMobileView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.operate.DefaultDynamicFormOperate;
import kd.bos.form.operate.OpFieldValueReader;
import kd.bos.list.IListView;
import kd.bos.list.IMobileListView;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterReader;
import kd.bos.print.api.facade.param.PrintLogParam;
import kd.bos.print.business.utils.PrintOpLogUtils;
import kd.bos.report.IReportView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.PrintServiceHelper;

public class SelectTplPrint extends DefaultDynamicFormOperate {

    /**
     * Resource project name passed to ResManager for every localized message here.
     */
    private static final String BOS_NOTEPRINT = "bos-noteprint";
    private static final Log log = LogFactory.getLog(SelectTplPrint.class);

    /**
     * Copies the metadata logEnable flag into the operation parameter under logenable_logEnable,
     * then forces logEnable to false before the superclass reads it, so the base operation does
     * not log by itself. logEnable() later reads the copied value; a missing flag is stored as the
     * text "null" and so counts as disabled.
     */
    @Override
    public void initialize(Map<String, Object> opMeta) {
        // 标记下日志标记到其他key。
        getParameter().put("logenable_logEnable", String.valueOf(opMeta.get("logEnable")));
        opMeta.put("logEnable", false);
        super.initialize(opMeta);
    }

    /**
     * Returns an empty result at once; the actual printing is left to the form that
     * showSelectPrintForm opens.
     */
    @Override
    protected OperationResult invokeOperation() {
        OperationResult result = new OperationResult();
        showSelectPrintForm();
        return result;
    }

    /**
     * Reads the extParam operation variable as a JSON object. A missing option, a missing variable
     * or a blank value each yield an empty map, so the template form always receives a JSON object
     * string.
     */
    private Map<String, Object> getExtParamFromOption() {
        Map<String, Object> extParam = new HashMap<>(0);
        OperateOption option = getOption();
        if (option == null) {
            return extParam;
        }
        boolean containsVariable = option.containsVariable("extParam");
        if (!containsVariable) {
            return extParam;
        }
        String param = option.getVariableValue("extParam");
        if (StringUtils.isBlank(param)) {
            return extParam;
        }
        return SerializationUtils.fromJsonString(param, Map.class);
    }

    private void showSelectPrintForm() {
        // Starts from the view's form ID. List views use the entity type ID and mobile views the
        // form config's entity type ID; getRealBillFormId then maps the result to the form whose
        // parameters and metadata are used below.
        String formId = getView().getFormShowParameter().getFormId();
        if (getView() instanceof IListView) {
            formId = ((ListView) getView()).getEntityTypeId();
        }
        if (getView() instanceof IMobileView) {
            FormConfig fc = getView().getFormShowParameter().getFormConfig();
            formId = fc.getEntityTypeId();
        }
        formId = PrintServiceHelper.getRealBillFormId(formId);
        List<Object> pkids = this.getPKIds();
        // True when this run is the callback after the user confirmed the partial-print prompt; in
        // that case the filtered keys are used and no prompt is shown again.
        boolean isConfirm = "MessageCallBackType".equals(getParameter().get("sourceName"));
        // 获取表单单据条件
        DynamicObject obj = ParameterReader.getBillParameter(formId);
        String printcondition = null;
        String printconditionname = null;
        // printconditionvalue holds the serialized filter, and printcondition holds its display
        // name for the rejection message.
        if (obj != null) {
            printcondition = obj.getString("printconditionvalue");
            printconditionname = obj.getString("printcondition");
        }
        // 检查各单据是否符合单据条件
        if (StringUtils.isNotBlank(printcondition)) {
            // 序列化单据条件
            FilterCondition filterCondition = SerializationUtils.fromJsonString(printcondition, FilterCondition.class);
            MainEntityType dt = EntityMetadataCache.getDataEntityType(formId);
            FilterBuilder filterBuilder = new FilterBuilder(dt, filterCondition, true);
            filterBuilder.buildFilter(true);
            // 单据条件过滤器
            QFilter qfFormBillParameter = filterBuilder.getQFilter();
            if (qfFormBillParameter != null) {
                // 获取满足当前所选单据条件的单据
                QFilter[] filters = new QFilter[]{qfFormBillParameter, new QFilter(dt.getPrimaryKey().getName(), "in", pkids)};
                Map<Object, DynamicObject> filterObjs = BusinessDataServiceHelper.loadFromCache(formId, filters);
                if (!isConfirm) {
                    // No selected bill passes, so a tip is shown and the method stops without
                    // opening the template form.
                    if (filterObjs.isEmpty()) {
                        getView().showTipNotification(
                                String.format(ResManager.loadKDString("所选数据不符合%s打印条件，不允许打印。", "AbstractPrint_28",
                                        BOS_NOTEPRINT, new Object[0]), printconditionname));
                        return;
                    }
                    // Some but not all bills pass, for example 5 selected and 3 matching. The user
                    // is asked to confirm with callback id contentChange, and the method returns;
                    // the confirmed run comes back with sourceName MessageCallBackType.
                    if (pkids.size() > filterObjs.size()) {
                        String confirmTip = ResManager.loadKDString(
                                "批量打印时，所选数据中存在部分数据不满足打印条件，将只打印满足打印条件的数据，请确认是否继续打印", "AbstractPrint_29",
                                BOS_NOTEPRINT, new Object[0]);
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("contentChange", this);
                        getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, getConfirmTypes(), confirmCallBacks);
                        return;
                    }
                } else {
                    // Keeps only the keys of bills that passed, in the order of the loaded map
                    // rather than the selection.
                    pkids = filterObjs.values().stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
                }
            }
        }

        // pkids is still the full selection when no condition is configured or the condition
        // builds no filter.
        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("bos_selecttemplate");
        param.setCustomParam("formid", formId);
        param.setCustomParam("pkids", pkids);
        param.setCustomParam("type", "selectTpl");
        param.setCustomParam("extParam", SerializationUtils.toJsonString(getExtParamFromOption()));
        // At most one of the two log payloads is attached, because getAppLogInfo needs cancelOpLog
        // false and getPrintLogParam needs it true.
        AppLogInfo appLogInfo = getAppLogInfo();
        if (appLogInfo != null) {
            param.setCustomParam("appLogInfo", SerializationUtils.toJsonString(appLogInfo));
        }
        PrintLogParam logParam = getPrintLogParam(formId);
        if (logParam != null) {
            param.setCustomParam("printLogParam", SerializationUtils.toJsonString(logParam));
        }
        this.getView().showForm(param);
    }

    /**
     * Reads the flag saved by initialize; only the exact string "true" enables logging.
     */
    private boolean logEnable() {
        return "true".equals(getParameter().get("logenable_logEnable"));
    }

    /**
     * 构造平台自己记录打印日志的信息
     */
    private AppLogInfo getAppLogInfo() {
        // 此处需要注意，要检查各业务插件是否自行记录了日志
        if (!this.logEnable()) {
            return null;
        }
        // When business code has cancelled the platform log, the PrintLogParam path is used
        // instead.
        if (PrintOpLogUtils.cancelOpLog()) {
            // 业务取消记录日志
            return null;
        }
        // The description includes the bill number only when one is known, for example a list with
        // exactly one selected row.
        String billNo = this.getBillNo();
        String desc = "";
        if (StringUtils.isNotBlank(billNo)) {
            desc = String.format(ResManager.loadKDString("编号%1$s，%2$s成功", "AbstractPrint_44", BOS_NOTEPRINT, new Object[0]), billNo,
                    String.valueOf(this.getOperateName()));
        } else {
            desc = String.format(ResManager.loadKDString("%s成功", "AbstractPrint_39", BOS_NOTEPRINT, new Object[0]),
                    String.valueOf(this.getOperateName()));
        }
            AppLogInfo appLogInfo = PrintOpLogUtils.buildLogInfo(getView(), String.valueOf(this.getOperateName()), desc);
            return appLogInfo;

    }

    /**
     * For list views, only a single selected row yields a number; other views ask
     * OpFieldValueReader. Any exception is logged and gives an empty string.
     */
    private String getBillNo() {
        String billNo = "";
        try {
            OpFieldValueReader fieldValueReader = OpFieldValueReader.get(getView());
            if (getView() instanceof IListView) {
                // 列表只有一行时，获取编号显示
                ListSelectedRowCollection selectedRows = ((IListView) getView()).getSelectedRows();
                if (selectedRows.size() == 1) {
                    billNo = selectedRows.get(0).getBillNo();
                }
            } else {
                billNo = fieldValueReader.getBillNo(null);
            }
            return billNo;
        } catch (Exception e) {
            log.error(e);
        }

        return "";
    }

    /**
     * 构造业务实现打印日志的信息
     */
    private PrintLogParam getPrintLogParam(String formId) {
        // 此处需要注意，要检查各业务插件是否自行记录了日志
        if (!this.logEnable()) {
            return null;
        }
        // Built only when business code cancels the platform log, the reverse of getAppLogInfo, so
        // that the business side receives the keys and bill numbers.
        if (!PrintOpLogUtils.cancelOpLog()) {
            return null;
        }
        PrintLogParam logParam = new PrintLogParam();
        logParam.setEntityId(formId);
        logParam.setOpName(String.valueOf(this.getOperateName()));
        logParam.setPkBillNoMap(this.getPKIdBillNoMap(formId));
        return logParam;
    }

    /**
     * 返回单据编号属性
     */
    private String getBillNoPropName(String entityId) {
        // Only bill entities have a bill-number property; other entity types and lookup failures
        // return an empty string.
        try {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
            if (!(dataEntityType instanceof BillEntityType)) {
                return "";
            }
            BillEntityType billEntityType = (BillEntityType) dataEntityType;
            return billEntityType.getBillNo();
        } catch (Exception e) {
            log.error(e);
        }
       return "";
    }

    /**
     * Maps each primary key to its bill number. Without a bill-number property, every key from
     * getPKIds maps to null. Otherwise the printPkIds variable, when present and parsable,
     * supplies the keys and their numbers are loaded from the cache; a parse or load failure is
     * logged and falls through to reading the view.
     */
    private Map<Object, String> getPKIdBillNoMap(String entityId) {
        Map<Object, String> res = new HashMap<Object, String>(16);
        String billNoPropName = this.getBillNoPropName(entityId);
        if (StringUtils.isBlank(billNoPropName)) {
            List<Object> pkIds = this.getPKIds();
            for (Object pkId : pkIds) {
                res.put(pkId, null);
            }
            return res;
        }
        String printPkIds;
        if (getOption().containsVariable("printPkIds") && StringUtils.isNotBlank(printPkIds = getOption().getVariableValue("printPkIds"))) {
            try {
                List<Object> pkIds = SerializationUtils.fromJsonStringToList(printPkIds, Object.class);
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
                Map<Object, DynamicObject> billOBjMap = BusinessDataServiceHelper
                        .loadFromCache(pkIds.toArray(), dataEntityType);
                for (Map.Entry<Object, DynamicObject> entry : billOBjMap.entrySet()) {
                    res.put(entry.getKey(), entry.getValue().getString(billNoPropName));
                }
                return res;
            } catch (Exception e) {
                log.error("printPkIds反序列化异常", e);
            }
        }
        // Mobile detail views and plain form views contribute their current entity only when its
        // key passes the comparator test; mobile lists and reports contribute nothing.
        if (getView() instanceof IMobileView) {
            if (getView() instanceof IMobileListView) {
                return res;
            }
            DynamicObject dataEntity = getView().getModel().getDataEntity();
            Object pkValue = dataEntity.getPkValue();
            PKFieldProp pkProp = (PKFieldProp) getView().getModel().getDataEntityType().getPrimaryKey();
            if (!pkProp.getValueComparator().compareValue(pkValue)) {
                res.put(pkValue, dataEntity.getString(billNoPropName));
            }
            return res;
        } else if (getView() instanceof IListView) {
            // List rows supply both the key and the number directly, so no load is needed.
            ListSelectedRowCollection listSelectedRowCollection = ((IListView) getView()).getSelectedRows();
            if (!listSelectedRowCollection.isEmpty()) {
                for (ListSelectedRow selectedRow : listSelectedRowCollection) {
                    Object pkv = selectedRow.getPrimaryKeyValue();
                    res.put(pkv, selectedRow.getBillNo());
                }
            }
            return res;

        } else if (getView() instanceof IReportView) {
            return res;
        } else {
            DynamicObject dataEntity = getView().getModel().getDataEntity();
            Object pkValue = dataEntity.getPkValue();
            if(pkValue!= null){
                PKFieldProp pkProp = (PKFieldProp) getView().getModel().getDataEntityType().getPrimaryKey();
                if (!pkProp.getValueComparator().compareValue(pkValue)) {
                    res.put(pkValue, dataEntity.getString(billNoPropName));
                }
            }
        }
        return res;
    }

    /**
     * Collects the keys to print from the view: the current entity for mobile detail views and
     * plain forms, distinct selected row keys for lists, and none for mobile lists and reports.
     */
    private List<Object> getPKIds() {
        List<Object> pkids = new ArrayList<>();
        if (getView() instanceof IMobileView) {
            if (getView() instanceof IMobileListView) {//列表时，暂时不支持预览处理
            } else {
                DynamicObject obj = getView().getModel().getDataEntity();
                Object pkValue = getView().getModel().getDataEntityType().getPrimaryKey().getValue(obj);
                String defaultPk = "0";
                // A null key, or one equal to the string "0", is left out.
                if (pkValue != null && !defaultPk.equals(pkValue)) {
                    pkids.add(pkValue);
                }
            }
        } else if (getView() instanceof IListView) {
            ListSelectedRowCollection listSelectedRowCollection = ((IListView) getView()).getSelectedRows();
            if (!listSelectedRowCollection.isEmpty()) {
                for (ListSelectedRow listSelectedRowValue : listSelectedRowCollection) {
                    Object pkv = listSelectedRowValue.getPrimaryKeyValue();
                    // A key selected in several rows is added once.
                    if (!pkids.contains(pkv)) {
                        pkids.add(pkv);
                    }
                }
            }
        } else if (getView() instanceof IReportView) {
        } else {
            Object pkValue = getView().getModel().getDataEntity().getPkValue();
            PKFieldProp pkProp = (PKFieldProp) getView().getModel().getDataEntityType().getPrimaryKey();
            // Keys for which the key property's comparator returns true from compareValue are left
            // out; getPKIdBillNoMap applies the same test.
            if (pkProp != null && !pkProp.getValueComparator().compareValue(pkValue)) {
                pkids.add(pkValue);
            }
        }
        return pkids;
    }

}
