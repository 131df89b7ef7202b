/*
 * Handles print preview by choosing, from the kind of view, how the preview is produced. Reports,
 * lists, query lists, bill pages with a large entry and other keyed forms open the modal
 * bos_printing page, passing serialized parameters and a data provider type. Bill pages whose
 * entries are all small print at once and open the result preview directly. showProgressForm
 * builds the parameter map: it splits print jobs into old-template and new-template groups and
 * tags the default template as new or old through isNewTpl. noTaskPrint runs both print engines
 * under one task id and lets external print services and after-print listeners stop the preview.
 * It then updates print counts.
 */
package kd.bos.form.operate.printop;

import com.kingdee.bos.ctrl.reportone.r1.print.data.IPrintDataProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.print.OldPrintOperationHelper;
import kd.bos.form.plugin.print.PrintOperationHelper;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListModel;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.print.PrintJob;
import kd.bos.print.api.facade.IPrintServiceFacade;
import kd.bos.print.api.facade.PrtFacadeFactory;
import kd.bos.report.IReportView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.svc.util.print.PrtTaskResult;
import kd.bos.svc.util.print.PrtTaskResultServiceHelper;

/**
 * 打印预览
 */
public class PrintPreview extends AbstractPrint{

    private static final String BOS_NOTEPRINT = "bos-noteprint";
    private static final Log log = LogFactory.getLog(PrintPreview.class);

    /**
     * 无任务打印的分录行数上限,默认100行,可通过变量noTaskRowNum指定
     */
    private static final int MAX_NO_TASK_ROW_NUM = 100;

    @Override
    protected boolean beforeInvokeOperation(OperationResult opResult) {
        // Sets the print type before the parent's checks run.
        printTypes = PrintTypes.Preview;
        return super.beforeInvokeOperation(opResult);
    }

    @Override
    protected OperationResult invokeOperation() {
        //默认返回成功结果对象
        OperationResult result = new OperationResult();

        //如果是需要选择模板，则直接返回成功，弹出选择模板框
        if (showSelectPrintForm){
            return result;
        }

        result = doPreview();

        return result;
    }


    //表单，列表，查询，报表等适用
    private void showProgressForm(List<PrintJob> printjobs,String printdataprovidertype,String pkids,int selectRows){
        // Builds and opens the modal bos_printing page. printParam carries the language, provider
        // type, page, form and entity ids, default template, pkids and extra parameters.
        // selectrows gives the number of rows involved, for example the report row count or the
        // selected list rows.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bos_printing");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.getCustomParams().put("ServiceAppId", this.getView().getFormShowParameter().getServiceAppId());
        String caption = "";
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        FormConfig fc = formShowParameter.getFormConfig();
        // The caption falls back to an empty string when the form config or its caption is
        // missing.
        if(fc != null && fc.getCaption() != null){
            caption = fc.getCaption().toString();
        } 
        showParameter.getCustomParams().put("entityname", caption);
        String printLangStr = (String) this.getPrintSetting().get("printlang");
        // Language rule: printlang from the print settings, otherwise the request language.
        if (StringUtils.isBlank(printLangStr)) {
            printLangStr = RequestContext.get().getLang().toString();
        }
        Map<String, Object> param = new HashMap<>();
        param.put("lang", printLangStr);
        param.put("printdataprovidertype", printdataprovidertype);
        param.put("pageid", this.getView().getPageId());
        param.put("formid", this.getFormId());
        param.put("entityTypeId", this.getEntityTypeId());
        // getDefaultTemplateId() is converted with toString, so it must not be null on this path.
        param.put("defaulttemplateid", this.getDefaultTemplateId().toString());
        param.put("pkids", pkids);
        // Report and dynamic previews pass null, so neither job key is put into the map for them.
        if (printjobs != null && !printjobs.isEmpty()) {
            //传递到前端归集打印任务
            Map<String, List<PrintJob>> classifyPrintJob = classifySortPrintJob(printjobs);
            List<PrintJob> oldPrintJobs = classifyPrintJob.get("oldPrintJobs");
            // Each group is serialized to JSON only when non-empty, so either key may be absent
            // from the map.
            if (!CollectionUtils.isEmpty(oldPrintJobs)) {
               param.put("oldPrintJobs", SerializationUtils.toJsonString(oldPrintJobs));
            }
            List<PrintJob> newPrintJobs = classifyPrintJob.get("newPrintJobs");
            if (!CollectionUtils.isEmpty(newPrintJobs)) {
               param.put("newPrintJobs", SerializationUtils.toJsonString(newPrintJobs));
            }
        }
        String defaultTempId = this.getDefaultTemplateId().toString();
        // The default template id goes under newDefaultTplId or oldDefaultTplId, depending on its
        // type in bos_manageprinttpl.
        if (isNewTpl(defaultTempId)){
            param.put("newDefaultTplId", defaultTempId);
        } else {
            param.put("oldDefaultTplId", defaultTempId);
        }
        Map<String, Object> extParamMap = this.getExtParamMap();
        param.put("extParam", extParamMap);
        showParameter.getCustomParams().put("printParam", param);
        showParameter.getCustomParams().put("operateKey", this.getOperateKey());
        showParameter.getCustomParams().put("selectrows",selectRows);
        showParameter.setShowTitle(Boolean.FALSE);
        this.getView().showForm(showParameter);
    }

    /**
     * Looks the page up in the current session, preferring the view with plugins. If that lookup
     * returns null or throws, the plugin-free view for the same page id is returned instead.
     */
    private IFormView getFormView(String pageId){
        try {
            IFormView view = SessionManager.getCurrent().getView(pageId);
            if (view != null){
                return view;
            }
            return SessionManager.getCurrent().getViewNoPlugin(pageId);
        } catch (Exception e) {
            log.error(e);
            return SessionManager.getCurrent().getViewNoPlugin(pageId);
        }
    }

    /**
     * Dispatches by view kind in a fixed order, and the first match wins: report views, then list
     * views, then any view with primary keys, then a view with a non-blank default template. A
     * KDException becomes an error notification and a failed result. Any other exception is
     * rethrown as a KDException with a generic preview-failed message.
     */
    private OperationResult doPreview() {
        OperationResult result = new OperationResult();
        try {
            //printdataprovidertype'报表','列表',''表单
            //'-'报表 1
            if(this.getView() instanceof IReportView){
                // The view is fetched again by page id so it can be cast to ReportView, which
                // exposes the report model and its row count.
                ReportView rptFormView = (ReportView) getFormView(this.getView().getPageId());
                ReportListModel listModel = (ReportListModel) rptFormView.getReportList().getReportModel();
                int rowCount = listModel.getRowCount();
                // A report with no rows only shows a tip. Otherwise the row count is sent as
                // selectrows, with the report provider and no pkids.
                if (rowCount >0   ){
                    showProgressForm(null,"report","",rowCount);  //指定数据provider，后端也指定数据provider
                } else {
                    // 无可打印数据。
                    this.getView().showTipNotification(ResManager.loadKDString("无可打印数据。", "Print_2", BOS_NOTEPRINT));
                }

                //'-'列表
            } else if(this.getView() instanceof IListView){
                //列表
                FormView formView = (FormView) getFormView(this.getView().getPageId());
                ListView listformView = (ListView)formView;
                ListModel listModel = (ListModel) listformView.getListModel();
                @SuppressWarnings("rawtypes")
                MainEntityType entityType = (MainEntityType) listModel.getDataEntityType();
                //查询
                if(entityType instanceof QueryEntityType){
                    BillList billList = (BillList) this.getView().getControl("billlistap");
                    List<Object> selectDataList = (List) billList.getEntryState().get("selDatas");
                    Object[] pkArray = new Object[ selectDataList.size()];
                    for(int i = 0, size  = selectDataList.size() ; i < size; i++){
                        @SuppressWarnings({ "rawtypes" })
                        List selectPkList = (ArrayList)selectDataList.get(i);
                        pkArray[i] = selectPkList.get(0);
                    }
                    List<Object> pkIds = Arrays.asList(pkArray) ;
                    //printdataprovidertype'报表','列表','查询'，表单
                    showProgressForm(this.getPrintJobs(), "querylist", SerializationUtils.toJsonString(pkIds),selectDataList.size());
                    //'-'列表 2
                } else {
                    //printdataprovidertype'报表','列表',''表单
                    //列表
                    showProgressForm(this.getPrintJobs(), "",  "",((IListView) this.getView()).getSelectedRows().size());   //指定云打印提供的数据provider   指定再提交后端provider
                }
            }else if (this.getPKIds() != null && !this.getPKIds().isEmpty()){
                //printdataprovidertype'报表','列表',''
                //'-'表单 3
                if (this.getView() instanceof BillView){
                    // Bill pages print without the progress page unless some entry holds more than
                    // noTaskRowNum rows. The limit defaults to 100 and can come from the operation
                    // variable; an unparsable value is logged and the default is kept.
                    int noTaskRowNum = MAX_NO_TASK_ROW_NUM;
                    String noTaskRowNumParam;
                    if (getOption().containsVariable("noTaskRowNum")
                            && StringUtils.isNotBlank((noTaskRowNumParam = getOption().getVariableValue("noTaskRowNum")))){
                        try {
                            noTaskRowNum = Integer.parseInt(noTaskRowNumParam);
                        } catch (Exception ex){
                            log.error(ex.getMessage(),ex);
                        }
                    }
                    // Copied into a final local so the lambda below can read it.
                    final int finalNoTaskRowNum = noTaskRowNum;
                    DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
                    // Link entry properties are skipped, and a collection whose value read throws
                    // counts as absent. With a limit of 100, an entry of 150 rows selects the
                    // progress page, while entries of 100 rows or fewer lead to noTaskPrint.
                    Optional<DynamicObjectCollection> bigEntryOp = this.getView().getModel().getDataEntityType().getProperties().getCollectionProperties(true)
                            .stream().filter(f -> !(f instanceof LinkEntryProp))
                            .map(m -> {
                                try {
                                    return (DynamicObjectCollection) m.getValueFast(dataEntity);
                                } catch (Throwable throwable) {
                                    return null;
                                }
                            }).filter(f -> f != null && f.size() > finalNoTaskRowNum).findAny();
                    if (bigEntryOp.isPresent()){
                        showProgressForm(getPrintJobs(),"","",getPKIds().size());
                    } else {
                        noTaskPrint();
                    }
                } else {
                    // Keyed views that are not bill pages always go through the progress page.
                    showProgressForm(this.getPrintJobs(), "",  "",this.getPKIds().size());    //指定云打印提供的数据provider   指定再提交后端provider
                }
            }else if(StringUtils.isNotBlank(this.getDefaultTemplateId().toString())){
                //printdataprovidertype'报表','列表',''
                showProgressForm(null, "dynamic",  "",0);
            } else {
                //没有设置打印模板，请直接设置。
                this.getView().showTipNotification(ResManager.loadKDString("没有设置打印模板，请在“打印”->“打印设置”中进行设置。", "AbstractPrint_4", BOS_NOTEPRINT));
            }
        } catch (Exception e) {
            // A failed result is returned only for KDException; other exceptions leave through the
            // rethrow below.
            result.setSuccess(false);
            log.error("打印预览报错: ", e);
            if (e instanceof KDException) {
                this.getView().showErrorNotification(ResManager.loadKDString(e.getMessage(), "PrintPreview_0", BOS_NOTEPRINT));
            } else {
                // 打印预览失败
                throw new KDException(e.getCause(), BosErrorCode.bOS, ResManager.loadKDString("打印预览失败", "PrintPreview_0", BOS_NOTEPRINT));
            }
        }
        return result;
    }


    /**
     * Prints immediately without the progress page. Jobs are split into new and old template
     * groups, and both print helpers run under one printTaskId. External print services run next;
     * the first to return false stops the flow, and so does a false from the after-print
     * listeners. The preview and the print-count update both come after these checks, so a stop
     * also skips the count update.
     */
    private void noTaskPrint() {
        List<PrintJob> printjobs = getPrintJobs();
        // With no jobs, nothing is printed, previewed or counted.
        if (printjobs == null || printjobs.isEmpty()) {
            return;
        }
        Map<String, List<PrintJob>> classifyPrintJob = classifySortPrintJob(printjobs);
        //按新旧模板拆分的打印任务
        List<PrintJob> newPrintJobs = classifyPrintJob.get("newPrintJobs");
        List<PrintJob> oldPrintJobs = classifyPrintJob.get("oldPrintJobs");

        String defaultTempId = this.getDefaultTemplateId().toString();
        String printLangStr = (String) this.getPrintSetting().get("printlang");
        if (StringUtils.isBlank(printLangStr)) {
            printLangStr = RequestContext.get().getLang().toString();
        }
        // A single id from the t_svc_printresult sequence is shared by both engines and used to
        // fetch the task result below.
        String printTaskId =  String.valueOf(DB.genLongId("t_svc_printresult"));
        //记录需要更新打印次数的单据Id
        Set<Object> billIds = PrintOperationHelper.recordPkIds(this.getEntityTypeId(), newPrintJobs, oldPrintJobs);
        //处理新打印引擎
        PrintOperationHelper.PrintOperateParam newPrintParam = new PrintOperationHelper.PrintOperateParam(this.getPageId(), this.getFormId(), printTaskId, "",
                defaultTempId, printLangStr, new ArrayList<>(0), newPrintJobs, this.getExtParamMap());
        PrintOperationHelper.printNewTpl( newPrintParam);
        //处理老打印引擎
        PrintOperationHelper.PrintOperateParam oldPrintParam = new PrintOperationHelper.PrintOperateParam(this.getPageId(), this.getFormId(), printTaskId, "",
                defaultTempId,new ArrayList<>(0), oldPrintJobs);
        oldPrintParam.setExtParam(this.getExtParamMap());
        OldPrintOperationHelper.printOldTpl(oldPrintParam);
        boolean doNext = true;
        //调用外置打印接口
        for (IPrintServiceFacade prtService : PrtFacadeFactory.getAllPrtServiceFacades()) {
            // Each external service receives the view as both iFormView and parentView, plus the
            // task id under result.
            Map<String, Object> params = new HashMap<>(3);
            //增加FormView对象
            params.put("iFormView", getView());
            params.put("parentView", getView());
            params.put("result", printTaskId);
            if (!prtService.afterDoOperate(params)) {
                doNext = false;
                break;
            }
        }
        if (!doNext) {
            return;
        }
        // Listeners receive the task id and a success flag of "true", both as strings.
        Map<String, Object> data = new HashMap<>(2);
        data.put("taskId", printTaskId);
        data.put("success", Boolean.TRUE.toString());
        doNext = PrintOperationHelper.fireAfterDoPrint( this.getView(), getView(), this.getOperateKey(),  data);
        if (!doNext) {
            return;
        }
        //预览打印结果
        if (StringUtils.isNotBlank(printTaskId)) {
            // The stored task result supplies the attachments passed to the preview.
            PrtTaskResult taskResult = PrtTaskResultServiceHelper.getPrtResult(printTaskId);
            List<PrtTaskResult.Attach> attachList = taskResult.getAttach();
            String isOpenMobPreview = SystemPropertyUtils.getProptyByTenant(
                    "PRT_MOBILE_PREVIEW",
                    RequestContext.get().getTenantId()
            );
            // Mobile views use the mobile preview unless the tenant property PRT_MOBILE_PREVIEW is
            // non-blank and does not parse as true; a blank property counts as enabled. Other
            // views always use the normal preview.
            if ((this.getView() instanceof IMobileView) && (StringUtils.isBlank(isOpenMobPreview) || (StringUtils.isNotBlank(isOpenMobPreview) && Boolean.parseBoolean(isOpenMobPreview)))) {
                //手机端预览
                PrintOperationHelper.mobilePreview(this.getView(), this.getView(), printTaskId, attachList);
            } else {
                PrintOperationHelper.preview(this.getView(), this.getView(), printTaskId, attachList);
            }
        }
        //更新打印次数
        PrintOperationHelper.updatePrintCountField(this.getEntityTypeId(), new ArrayList<>(billIds));
    }

    /**
     * Treats a template as new only when its bos_manageprinttpl record, loaded from cache by print
     * template id, has type "B". A missing record counts as an old template.
     */
    private boolean isNewTpl(String tplId) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bos_manageprinttpl", "id,type,printtplid_id", new QFilter[]{new QFilter("PRINTTPLID", "=", tplId)});
        if (dynamicObject == null) {
            return false;
        }
        String type = dynamicObject.getString("type");
        if ("B".equals(type)) {
            return true;
        }
        return false;
    }

    /**
     * Delegates to the old print helper to build a data provider from the given type, page id,
     * entity type and print metadata.
     */
    public IPrintDataProvider createDataProvider(String type, String pageId, MainEntityType entityType, PrintMetadata printMeta) {
        return OldPrintOperationHelper.createDataProvider(type, pageId, entityType, printMeta);
    }
}
