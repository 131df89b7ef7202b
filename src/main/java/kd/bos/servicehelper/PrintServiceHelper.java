/*
 * Builds print requests as PrintJob lists and forwards them to a remote "PrintService", or to
 * IPrintService for print settings. Before each remote call, the code checks whether the svc-print
 * application is deployed. If it is, the call goes there; otherwise it goes to the application
 * that owns the form of the first job. The many overloads resolve a template number to an id,
 * expand bill ids into one job each, and end in a few list-taking methods that do the routing.
 * Script printing can look up the current user's default printer from the user printer setting
 * table. The class also copies print template metadata in two separate transactions and merges PDF
 * byte arrays locally with PdfCopy; its only shared state is constants and the logger.
 */
package kd.bos.servicehelper;

import com.kingdee.bos.ctrl.reportone.r1.print.data.IPrintDataProvider;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.BadPdfFormatException;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.mservice.form.FormService;
import kd.bos.mservice.print.IPrintService;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.print.PrintJob;
import kd.bos.print.business.utils.OldPrintTemplateUtil;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.svc.acl.AclAdapter;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class PrintServiceHelper {
    /**
     * Loads the localized "template id must not be empty" message on each call. The script print
     * methods put it into a KDException with BosErrorCode.nullError.
     */
    private static String getIdTemplatePkIdNotnull() {
        return ResManager.loadKDString("模板ID[templatePkId]参数不允许为空。", "PrintServiceHelper_0",
                "bos-noteprint", new Object[0]);
    }


    /**
     * Loads the localized "printer id must not be empty" message. The script print overloads throw
     * it when a printer id is empty or cannot be resolved.
     */
    private static String getPrintIdTemplatePkId() {
        return ResManager.loadKDString("打印机ID[templatePkId]参数不允许为空。", "PrintServiceHelper_1",
                "bos-noteprint", new Object[0]);
    }


    /**
     * Logs the chosen routing application id and the errors that this class catches and does not
     * rethrow.
     */
    private final static Log log = LogFactory.getLog(PrintServiceHelper.class);
    /**
     * Names the remote service for every invokeBOSService call here. The method name string passed
     * with it must exist on that service.
     */
    private static final String PRINT_SERVICE = "PrintService";
    /**
     * 打印机id字段
     */
    private static final String FPRINTERID = "fprinterid";
    /**
     * Resource project for the messages loaded in this class with this key, separate from the
     * "bos-noteprint" project used by the other messages.
     */
    private static final String PACKAGE_NAME_KEY = "bos-servicehelper";
    /**
     * Preferred routing target. When this application is deployed, every dispatching method sends
     * its call here whatever the form is.
     */
    private final static String SVC_PRINT = "svc-print";

    /**
     * 获取打印服务。
     *
     * @return IPrintService。
     */
    private static IPrintService getService() {
        // Used only by readPrintSetting, which calls the print service directly instead of going
        // through the app routing that the other methods use.
        return ServiceFactory.getService(IPrintService.class);
    }

    /**
     * Throws even when reached through reflection, so the helper can only be used through its
     * static methods.
     */
    private PrintServiceHelper() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * 触发打印。
     *
     * @param taskId    打印任务ID。
     * @param printType 打印类型。
     * @param jobs      打印作业列表。
     * @param extParam  扩展参数
     * @return 打印任务ID。
     */
    public static String execPrint(String taskId, String printType, List<PrintJob> jobs, Map<String, Object> extParam) {
        // A null map is replaced so the flag can be added. A map supplied by the caller is changed
        // in place and keeps the flag afterwards.
        if (extParam == null) {
            extParam = new HashMap<>(4);
        }
        // This flag is the only difference from the deprecated doPrint overloads, which reach
        // runPrint without it.
        extParam.put("isBizOp", "true");
        return runPrint(taskId, printType, jobs, extParam);
    }

    /**
     * 该方法已经不再维护，请改调用execPrint方法
     *
     * @param taskId    taskid
     * @param printType 打印类型
     * @param jobs      打印数据
     * @return taskid
     */
    @Deprecated
    public static String doPrint(String taskId, String printType, List<PrintJob> jobs) {
        log.info("该方法已经不再维护，请改调用execPrint方法。");
        // Passes a null extParam, which runPrint replaces with an empty map, so no isBizOp flag is
        // sent.
        return doPrint(taskId, printType, jobs, null);
    }

    /**
     * 该方法已经不再维护，请改调用execPrint方法
     *
     * @param taskId    taskid
     * @param printType 打印类型
     * @param jobs      打印数据
     * @param extParam  扩展参数
     * @return taskid
     */
    @Deprecated
    public static String doPrint(String taskId, String printType, List<PrintJob> jobs, Map<String, Object> extParam) {
        log.info("该方法已经不再维护，请改调用execPrint方法。");
        // Forwards the caller's map unchanged, unlike execPrint, which adds isBizOp first.
        return runPrint(taskId, printType, jobs, extParam);
    }

    /**
     * Shared routing for execPrint and doPrint. It returns the remote task id, or the caller's
     * taskId when nothing is dispatched.
     */
    private static String runPrint(String taskId, String printType, List<PrintJob> jobs, Map<String, Object> extParam) {
        if (extParam == null) {
            extParam = new HashMap<>(4);
        }
        // Only the first job's form decides the route, so all jobs in one call go to that form's
        // application. A null or empty list gives "", and nothing is dispatched.
        String formId = CollectionUtils.isEmpty(jobs) ? "" : jobs.get(0).getFormId();
        if (StringUtils.isNotBlank(formId)) {
            String appId = SVC_PRINT;
            // 判断是否已经部署svc-print，若已部署则打印路由到svc-print，否则路由到表单所属应用.
            if (!hasDeployedAppId(appId)) {
                // Falls back to the application that owns the form, so the print runs where that
                // form's metadata lives.
                appId = ServiceFactory.getService(FormService.class).getAppId(formId);
            }
            log.info("##print-路由id：" + appId);
            // 路由到对应appId上
            taskId = (String) DispatchServiceHelper.invokeBOSService(appId, PRINT_SERVICE, "doPrint",
                    new Object[]{taskId, printType, jobs, extParam});
        }
        return taskId;
    }

    /**
     * 获得PDF打印模板的样板访问链接。
     *
     * @param pageId         页面ID。
     * @param formId         表单ID。
     * @param templateFormId 打印模板的表单编码。
     * @return 对应的URL地址。
     */
    public static String createSamplePdfUrl(String pageId, String formId, String templateFormId) {
        // Both the template number and the form id are required; if either is blank, no job is
        // built and "" is returned.
        if (!StringUtils.isBlank(templateFormId) && !StringUtils.isBlank(formId)) {
            // Turns the template number into a metadata id in the Form category, because PrintJob
            // carries template ids, not numbers.
            String tplId = MetadataDao.getIdByNumber(templateFormId, MetaCategory.Form);
            PrintJob job = new PrintJob(pageId, formId);
            // Marks the job as a sample so a template preview can be made even when the form has
            // no bills.
            job.setSample(true);
            job.setTemplateId(tplId);
            try {
                // 取第一条单据作为样例数据，查询失败时忽略
                List<Object> pkids = QueryServiceHelper.queryPrimaryKeys(formId, null, null, 1);
                if (!CollectionUtils.isEmpty(pkids)) {
                    Object firstPk = pkids.get(0);
                    job.setBillId(firstPk);
                }
            } catch (Exception e) {
            }
            List<PrintJob> jobs = new ArrayList<>(1);
            jobs.add(job);
            String appId = SVC_PRINT;
            // 判断是否已经部署svc-print，若已部署则打印路由到svc-print，否则路由到表单所属应用.
            if (!hasDeployedAppId(appId)) {
                appId = ServiceFactory.getService(FormService.class).getAppId(formId);
            }
            log.info("##print-路由id：" + appId);
            // 路由到对应appId上
            Object url = DispatchServiceHelper.invokeBOSService(appId, PRINT_SERVICE, "createPdfUrl",
                    new Object[]{jobs});
            // The remote result is cast directly; a null result stays null instead of becoming "".
            return (String) url;
        }
        return "";
    }

    /**
     * 获得PDF打印模板的访问链接。
     *
     * @param pageId         页面ID。
     * @param formId         表单ID。
     * @param templateFormId 打印模板的表单编码。
     * @return 对应的URL地址。
     */
    @Deprecated
    public static String createPdfUrl(String pageId, String formId, String templateFormId) {
        // Passes a null bill id, so the job is rendered without a specific bill.
        return createPdfUrl(pageId, formId, templateFormId, null);
    }

    /**
     * 获得PDF打印模板的访问链接。
     *
     * @param pageId         页面ID。
     * @param formId         表单ID。
     * @param templateFormId 打印模板的表单编码。
     * @param pkid           单据ID。
     * @return 对应的URL地址。
     */
    @Deprecated
    public static String createPdfUrl(String pageId, String formId, String templateFormId, Object pkid) {
        // The typed variable selects the IPrintDataProvider overload. A bare null would also match
        // the overload whose last parameter is a Map of entry filters, and the call would not
        // compile.
        IPrintDataProvider dataProvider = null;
        return createPdfUrl(pageId, formId, templateFormId, pkid, dataProvider);
    }

    /**
     * 获得PDF打印模板的访问链接。
     *
     * @param pageId         页面ID。
     * @param formId         表单ID。
     * @param templateFormId 打印模板的表单编码。
     * @param pkid           单据ID。
     * @param dataProvider   打印数据提供者
     * @return 对应的URL地址。
     */
    @Deprecated
    public static String createPdfUrl(String pageId, String formId, String templateFormId, Object pkid,
                                      IPrintDataProvider dataProvider) {
        // Blank template or form returns "" without contacting any service; otherwise one job is
        // built and routed through createPdfUrl(List).
        if (!StringUtils.isBlank(templateFormId) && !StringUtils.isBlank(formId)) {
            String tplId = MetadataDao.getIdByNumber(templateFormId, MetaCategory.Form);
            List<PrintJob> jobs = new ArrayList<>();
            PrintJob job = new PrintJob(pageId, formId);
            job.setBillId(pkid);
            job.setTemplateId(tplId);
            job.setDataProvider(dataProvider);
            jobs.add(job);
            return createPdfUrl(jobs);
        }
        return "";
    }

    /**
     * 获得PDF打印模板的访问链接。
     *
     * @param pageId         页面ID。
     * @param formId         表单ID。
     * @param templateFormId 打印模板的表单编码。
     * @param pkids          单据ID。
     * @return 对应的URL地址。
     */
    public static String createPdfUrl(String pageId, String formId, String templateFormId, Object[] pkids) {
        // A typed null is needed here too, because an Object[] also matches the Object-plus-Map
        // overload.
        IPrintDataProvider dataProvider = null;
        return createPdfUrl(pageId, formId, templateFormId, pkids, dataProvider);
    }

    /**
     * 获得PDF打印模板的访问链接。
     *
     * @param pageId         页面ID。
     * @param formId         表单ID。
     * @param templateFormId 打印模板的表单编码。
     * @param pkids          单据ID。
     * @param dataProvider   打印数据提供者
     * @return 对应的URL地址。
     */
    public static String createPdfUrl(String pageId, String formId, String templateFormId, Object[] pkids,
                                      IPrintDataProvider dataProvider) {
        if (!StringUtils.isBlank(templateFormId) && !StringUtils.isBlank(formId)) {
            String tplId = MetadataDao.getIdByNumber(templateFormId, MetaCategory.Form);
            List<PrintJob> jobs = new ArrayList<>();
            // With no ids, one job without a bill id is still produced, so the template is
            // rendered once instead of returning nothing.
            if (pkids == null || pkids.length == 0) {
                PrintJob job = new PrintJob(pageId, formId);
                job.setTemplateId(tplId);
                job.setDataProvider(dataProvider);
                jobs.add(job);
            } else {
                // Builds one job per id in array order, each with the same template and data
                // provider. For example, ids {a, b} give two jobs in one PDF request.
                for (int i = 0; i < pkids.length; i++) {
                    PrintJob job = new PrintJob(pageId, formId);
                    job.setBillId(pkids[i]);
                    job.setTemplateId(tplId);
                    job.setDataProvider(dataProvider);
                    jobs.add(job);
                }
            }
            return createPdfUrl(jobs);
        }
        return "";
    }

    /**
     * 获得PDF打印模板的访问链接。
     *
     * @param pageId 页面ID。
     * @param formId 表单ID。
     * @param btMap  需要合并打印的单据ID和模板ID的组合。
     * @return 对应的URL地址。
     */
    public static String createPdfUrl(String pageId, String formId, Map<Object, String> btMap) {
        // Starts as "" so that a null or empty map or a blank form id returns an empty string and
        // nothing is dispatched.
        String url = "";
        List<PrintJob> jobs = new ArrayList<>();
        if (btMap != null && btMap.size() > 0 && StringUtils.isNotBlank(formId)) {
            // Each entry pairs a bill id with a template id that is used as is, with no
            // number-to-id lookup. Job order follows the iteration order of the supplied map.
            for (Map.Entry<Object, String> mp : btMap.entrySet()) {
                PrintJob job = new PrintJob(pageId, formId);
                job.setBillId(mp.getKey());
                job.setTemplateId(mp.getValue());
                jobs.add(job);
            }
            url = createPdfUrl(jobs);
        }
        return url;
    }

    /**
     * 获得PDF打印模板的访问链接。
     *
     * @param fileName 打印作业文件名，可使用占位符【格式"..${数据内容}.."】。
     * @param jobs     打印作业列表。
     * @return 对应的URL地址。
     */
    public static String createPdfUrl(LocaleString fileName, List<PrintJob> jobs) {
        return createPdfUrl(jobs);
    }

    /**
     * 获得PDF打印模板的访问链接。
     *
     * @param jobs 打印作业列表。
     * @return 对应的URL地址。
     */
    public static String createPdfUrl(List<PrintJob> jobs) {
        // Routing uses the first job's form. An empty or null list leaves formId blank, so nothing
        // is dispatched.
        String formId = CollectionUtils.isEmpty(jobs) ? "" : jobs.get(0).getFormId();
        // Starts as "" so the blank-form case returns an empty string rather than null.
        Object url = "";
        if (StringUtils.isNotBlank(formId)) {
            String appId = SVC_PRINT;
            // 判断是否已经部署svc-print，若已部署则打印路由到svc-print，否则路由到表单所属应用.
            if (!hasDeployedAppId(appId)) {
                appId = ServiceFactory.getService(FormService.class).getAppId(formId);
            }
            log.info("##print-路由id：" + appId);
            // 路由到对应appId上
            url = DispatchServiceHelper.invokeBOSService(appId, PRINT_SERVICE, "createPdfUrl", new Object[]{jobs});
        }
        // The remote result is converted with toString, so a URL returned as any object type
        // becomes a String.
        return url.toString();
    }

    /**
     * 获得Xls打印模板的访问链接。
     *
     * @param jobs 打印作业列表。
     * @return 对应的URL地址。
     */
    public static String createXlsUrl(List<PrintJob> jobs) {
        // Sends a null parameter map to the remote createXlsUrl.
        return createXlsUrl(jobs, null);
    }

    /**
     * 获得Xls打印模板的访问链接。
     *
     * @param jobs 打印作业列表。
     * @param para 配置参数
     * @return 对应的URL地址。
     */
    public static String createXlsUrl(List<PrintJob> jobs, Map<String, Object> para) {
        // Same first-job routing as createPdfUrl(List); a blank or missing form returns "".
        String formId = CollectionUtils.isEmpty(jobs) ? "" : jobs.get(0).getFormId();
        Object url = "";
        if (StringUtils.isNotBlank(formId)) {
            String appId = SVC_PRINT;
            // 判断是否已经部署svc-print，若已部署则打印路由到svc-print，否则路由到表单所属应用.
            if (!hasDeployedAppId(appId)) {
                appId = ServiceFactory.getService(FormService.class).getAppId(formId);
            }
            log.info("##print-路由id：" + appId);
            // 路由到对应appId上
            url = DispatchServiceHelper.invokeBOSService(appId, PRINT_SERVICE, "createXlsUrl",
                    new Object[]{jobs, para});
        }
        return url.toString();
    }

    /**
     * 直接打印。
     *
     * @param pageId         页面ID。
     * @param formId         表单ID。
     * @param templateFormId 打印模板Number。
     * @param printerId      打印机ID
     * @return 是否成功
     */
    public static boolean createPrintJob(String pageId, String formId, String templateFormId, Object printerId) {
        // Chains to the overload with a null bill id and then a null data provider.
        return createPrintJob(pageId, formId, templateFormId, printerId, null);
    }

    /**
     * 直接打印。
     *
     * @param pageId         页面ID。
     * @param formId         表单ID。
     * @param templateFormId 打印模板Number
     * @param printerId      打印机ID
     * @param pkid           单据ID。
     * @return 是否成功
     */
    public static boolean createPrintJob(String pageId, String formId, String templateFormId, Object printerId,
                                         Object pkid) {
        return createPrintJob(pageId, formId, templateFormId, printerId, pkid, null);
    }

    /**
     * 直接打印接口。
     *
     * @param pageId         页面ID。
     * @param formId         表单ID。
     * @param templateFormId 打印模板Number
     * @param printerId      打印机ID
     * @param pkid           单据ID。
     * @param dataProvider   打印数据提供者
     * @return 是否成功
     */
    public static boolean createPrintJob(String pageId, String formId, String templateFormId, Object printerId,
                                         Object pkid, IPrintDataProvider dataProvider) {
        // The printer id is required here as well; if any of the three values is blank, false is
        // returned and nothing is dispatched.
        if (!StringUtils.isBlank(templateFormId) && !StringUtils.isBlank(formId)
                && !StringUtils.isBlank(printerId)) {
            // Resolves the template number to its id once for this single job.
            String tplId = MetadataDao.getIdByNumber(templateFormId, MetaCategory.Form);
            List<PrintJob> jobs = new ArrayList<>();
            PrintJob job = new PrintJob(pageId, formId);
            job.setBillId(pkid);
            job.setTemplateId(tplId);
            job.setPrinterId(printerId);
            job.setPageId(pageId);
            job.setFormId(formId);
            job.setDataProvider(dataProvider);
            jobs.add(job);
            return createPrintJob(jobs);
        }
        return false;
    }

    /**
     * 直接批量打印接口。
     *
     * @param pageId         页面ID。
     * @param formId         表单ID。
     * @param templateFormId 打印模板Number
     * @param printerId      打印机ID
     * @param pkids          单据ID。
     * @return 是否成功
     */
    public static boolean createPrintJob(String pageId, String formId, String templateFormId, Object printerId,
                                         Object[] pkids) {
        // Rejects a null or empty id array up front and returns false. This overload builds no job
        // without a bill id, unlike the PDF overload.
        if (pkids == null || pkids.length == 0 || StringUtils.isBlank(templateFormId)
                || StringUtils.isBlank(formId) || StringUtils.isBlank(printerId)) {
            return false;
        }
        // Looks up the template once and shares the id across all jobs in the batch.
        String tplId = MetadataDao.getIdByNumber(templateFormId, MetaCategory.Form);
        // Capacity matches the id count, because exactly one job is added per id.
        List<PrintJob> jobs = new ArrayList<>(pkids.length);
        for (int i = 0; i < pkids.length; i++) {
            PrintJob job = new PrintJob(pageId, formId);
            job.setBillId(pkids[i]);
            job.setTemplateId(tplId);
            job.setPrinterId(printerId);
            job.setPageId(pageId);
            job.setFormId(formId);
            jobs.add(job);
        }
        return createPrintJob(jobs);
    }

    /**
     * 直接打印接口。
     *
     * @param jobs 打印作业列表。
     * @return 是否成功
     */
    public static boolean createPrintJob(List<PrintJob> jobs) {
        // Unlike the URL methods, this has no blank-form guard. An empty list is still dispatched,
        // and the fallback route is looked up with an empty form id.
        String formId = CollectionUtils.isEmpty(jobs) ? "" : jobs.get(0).getFormId();
        String appId = SVC_PRINT;
        // 判断是否已经部署svc-print，若已部署则打印路由到svc-print，否则路由到表单所属应用.
        if (!hasDeployedAppId(appId)) {
            appId = ServiceFactory.getService(FormService.class).getAppId(formId);
        }
        // 路由到对应appId上
        Object result = DispatchServiceHelper.invokeBOSService(appId, PRINT_SERVICE, "createPrintJob",
                new Object[]{jobs});
        return (boolean) result;
    }

    /**
     * 直接打印接口。
     *
     * @param fileName 打印作业文件名，可使用占位符【格式"..${数据内容}.."】。
     * @param jobs     打印作业列表。
     * @return 是否成功
     */
    @Deprecated
    public static boolean createPrintJob(LocaleString fileName, List<PrintJob> jobs) {
        // The fileName argument is not forwarded; only the jobs reach the remote call.
        return createPrintJob(jobs);
    }

    /**
     * 触发打印同步返回PDF二进制流。
     *
     * @param pageId         页面ID。
     * @param formId         表单ID。
     * @param templateFromId 打印模板的表单编码。
     * @param pkId           单据主键。
     * @return 对应的PDF二进制流。
     */
    public static byte[] createSinglePdf(String pageId, String formId, String templateFromId, Object pkId) {
        // The form id is used directly for routing. All four arguments are forwarded as given,
        // with no local template lookup or job building.
        Object result = null;
        String appId = SVC_PRINT;
        // 判断是否已经部署svc-print，若已部署则打印路由到svc-print，否则路由到表单所属应用.
        if (!hasDeployedAppId(appId)) {
            appId = ServiceFactory.getService(FormService.class).getAppId(formId);
        }
        log.info("##print-路由id：" + appId);
        // 路由到对应appId上
        result = DispatchServiceHelper.invokeBOSService(appId, PRINT_SERVICE, "createSinglePdf",
                new Object[]{pageId, formId, templateFromId, pkId});
        // A null remote result is returned as null instead of an empty array.
        return result == null ? null : (byte[]) result;
    }

    /**
     * 触发打印同步返回PDF二进制流。
     *
     * @param jobs 打印作业列表。
     * @return 对应PDF二进制流。
     */
    public static byte[] createCrossPdf(List<PrintJob> jobs) {
        // Routes by the first job's form, the same way as createPrintJob(List).
        String formId = CollectionUtils.isEmpty(jobs) ? "" : jobs.get(0).getFormId();
        String appId = SVC_PRINT;
        // 判断是否已经部署svc-print，若已部署则打印路由到svc-print，否则路由到表单所属应用.
        if (!hasDeployedAppId(appId)) {
            appId = ServiceFactory.getService(FormService.class).getAppId(formId);
        }
        log.info("##print-路由id：" + appId);
        // 路由到对应appId上
        Object result = DispatchServiceHelper.invokeBOSService(appId, PRINT_SERVICE, "createCrossPdf",
                new Object[]{jobs});
        // Passes null through; any other result is cast to a byte array.
        return result == null ? null : (byte[]) result;
    }

    /**
     * 直接打印接口。
     *
     * @param formId       表单ID。
     * @param billPkId     单据ID 主键
     * @param templatePkId 模板ID
     * @param printerPkId  打印机ID
     * @return 是否成功
     */
    public static boolean createScriptPrintJob(String formId, Object billPkId, String templatePkId, String printerPkId) {
        // Checks both ids before delegating. The overload it calls checks them again, so the same
        // messages come from either entry point.
        if (ObjectUtils.isEmpty(templatePkId)) {
            throw new KDException(BosErrorCode.nullError, new Object[]{getIdTemplatePkIdNotnull()});
        }
        if (ObjectUtils.isEmpty(printerPkId)) {
            throw new KDException(BosErrorCode.nullError, new Object[]{getPrintIdTemplatePkId()});
        }
        // Uses no separator and hides it after the last row, then continues down the path toward
        // the seven-argument overload.
        return createScriptPrintJob(formId, billPkId, templatePkId, printerPkId, "", false);
    }

    /**
     * 脚本插件 直接打印接口。
     *
     * @param formId       表单ID
     * @param billPkId     单据ID 主键
     * @param templatePkId 模板ID
     * @return true or false
     */
    public static boolean createScriptPrintJob(String formId, Object billPkId, Object templatePkId) {
        // Delegates to the overload that looks up the current user's default printer.
        return createScriptPrintJob(formId, billPkId, templatePkId, "", false);
    }

    /**
     * 脚本插件 直接打印接口。
     *
     * @param formId        表单ID。
     * @param billPkId      单据ID 主键
     * @param templatePkId  模板ID
     * @param separator     分隔符
     * @param isShowLastSep 最后一行是否展示分隔符
     * @return 是否成功
     */
    public static boolean createScriptPrintJob(String formId, Object billPkId, Object templatePkId,
                                               String separator, Boolean isShowLastSep) {
        if (ObjectUtils.isEmpty(templatePkId)) {
            throw new KDException(BosErrorCode.nullError, new Object[]{getIdTemplatePkIdNotnull()});
        }
        // Finds the current user's default printer. That lookup returns null when the user has no
        // setting, and throws when the setting exists but its printer record is missing or
        // disabled.
        Object printerPkId = getPrinterIdByUserId();
        // A null result is treated as blank, so a user without a printer setting gets the "no
        // default printer" error here.
        if (StringUtils.isBlank(printerPkId)) {
            throw new KDException(BosErrorCode.nullError, new Object[]{ResManager.loadKDString("没有找到默认的打印机。", "PrintServiceHelper_1",
                    PACKAGE_NAME_KEY, new Object[0])});
        }
        // Both ids are converted to strings so the call reaches the String-typed overload that
        // validates the printer id.
        return createScriptPrintJob(formId, billPkId, templatePkId.toString(), printerPkId.toString(), separator, isShowLastSep);
    }

    /**
     * Same flow as the previous overload, but it passes the caller's entry-splitting flag instead
     * of false.
     */
    public static boolean createScriptPrintJob(String formId, Object billPkId, Object templatePkId,
                                               String separator, Boolean isShowLastSep, Boolean isSplitEntry) {
        if (ObjectUtils.isEmpty(templatePkId)) {
            throw new KDException(BosErrorCode.nullError, new Object[]{getIdTemplatePkIdNotnull()});
        }
        Object printerPkId = getPrinterIdByUserId();
        if (StringUtils.isBlank(printerPkId)) {
            throw new KDException(BosErrorCode.nullError, new Object[]{ResManager.loadKDString("没有找到默认的打印机。", "PrintServiceHelper_1",
                    PACKAGE_NAME_KEY, new Object[0])});
        }
        // Goes straight to the seven-argument overload, where the ids are checked again before
        // dispatch.
        return createScriptPrintJob(formId,billPkId,templatePkId.toString(),printerPkId.toString(),separator,isShowLastSep,isSplitEntry);
    }


    /**
     * 脚本插件 直接打印接口。
     *
     * @param formId        表单ID。
     * @param billPkId      单据ID 主键
     * @param templatePkId  模板ID
     * @param printerPkId   打印机ID
     * @param separator     分隔符
     * @param isShowLastSep 最后一行是否展示分隔符
     * @return 是否成功
     */
    public static boolean createScriptPrintJob(String formId, Object billPkId, String templatePkId,
                                               String printerPkId, String separator, Boolean isShowLastSep) {
        if (ObjectUtils.isEmpty(templatePkId)) {
            throw new KDException(BosErrorCode.nullError, new Object[]{getIdTemplatePkIdNotnull()});
        }
        if (ObjectUtils.isEmpty(printerPkId)) {
            throw new KDException(BosErrorCode.nullError, new Object[]{getPrintIdTemplatePkId()});
        }
        // Fixes entry splitting to false; every script print variant ends in the seven-argument
        // overload.
        return createScriptPrintJob(formId,billPkId,templatePkId,printerPkId,separator,isShowLastSep,false);
    }

    /**
     * 脚本插件 直接打印接口。
     *
     * @param formId        表单ID。
     * @param billPkId      单据ID 主键
     * @param templatePkId  模板ID
     * @param printerPkId   打印机ID
     * @param separator     分隔符
     * @param isShowLastSep 最后一行是否展示分隔符
     * @param isSplitEntry  是否拆分分录
     * @return 是否成功
     */
    public static boolean createScriptPrintJob(String formId, Object billPkId, String templatePkId,
                                               String printerPkId, String separator, Boolean isShowLastSep, Boolean isSplitEntry) {
        // Final stop for the bill-based script print overloads. The checks are repeated so that
        // direct callers get the same errors.
        if (ObjectUtils.isEmpty(templatePkId)) {
            throw new KDException(BosErrorCode.nullError, new Object[]{getIdTemplatePkIdNotnull()});
        }
        if (ObjectUtils.isEmpty(printerPkId)) {
            throw new KDException(BosErrorCode.nullError, new Object[]{getPrintIdTemplatePkId()});
        }
        String appId = SVC_PRINT;
        // 判断是否已经部署svc-print，若已部署则打印路由到svc-print，否则路由到表单所属应用.
        if (!hasDeployedAppId(appId)) {
            appId = ServiceFactory.getService(FormService.class).getAppId(formId);
        }
       // 路由到对应appId上
       Object result = DispatchServiceHelper.invokeBOSService(appId, PRINT_SERVICE, "createScriptPrintJob",
                new Object[]{formId,billPkId, templatePkId, printerPkId, separator, isShowLastSep, isSplitEntry});
        // A null remote result counts as failure (false) instead of failing on unboxing.
        return result == null ? false : ((boolean) result);
    }

    /**
     * 简单脚本插件直接打印接口
     *
     * @param formId       表单id
     * @param templatePkId 模板pkid
     * @param printerPkId  打印机pkid
     * @param values       填值
     * @return boolean
     */
    public static boolean createScriptPrintJob(String formId, Object templatePkId, Object printerPkId,
                                               Map<String, String> values) {
        // Simple script printing fills the template from the values map and needs no bill id.
        if (ObjectUtils.isEmpty(templatePkId)) {
            throw new KDException(BosErrorCode.nullError, new Object[] {
                    getIdTemplatePkIdNotnull() });
        }
        // An explicit printer wins; only a blank one triggers the lookup of the user's default
        // printer.
        Object printerPK = printerPkId;
        if (StringUtils.isBlank(printerPkId)) {
            printerPK = getPrinterIdByUserId();
        }
        // Still empty after the lookup means the user has no printer setting, so the
        // missing-printer message is thrown.
        if (ObjectUtils.isEmpty(printerPK)) {
            throw new KDException(BosErrorCode.nullError, new Object[] {
                    getPrintIdTemplatePkId() });
        }
        String appId = SVC_PRINT;
        // 判断是否已经部署svc-print，若已部署则打印路由到svc-print，否则路由到表单所属应用.
        if (!hasDeployedAppId(appId)) {
            appId = ServiceFactory.getService(FormService.class).getAppId(formId);
        }
        // 路由到对应appId上
        Object result = DispatchServiceHelper.invokeBOSService(appId, PRINT_SERVICE, "createEasyScriptPrintJob",
                new Object[] { formId, templatePkId, printerPK, values });
        return result == null ? false : ((boolean) result);
    }

    /**
     * 打印命令生成接口，暂不支持。
     *
     * @param formId      表单ID。
     * @param printerPkId 打印机ID。
     * @param pkId        单据ID。
     * @return 打印命令。
     */
    public static String createPrintCommand(String formId, Object printerPkId, Object pkId) {
        // Always throws; no print command is generated.
        throw new IllegalStateException(
                ResManager.loadKDString("还没支持", "PrintServiceHelper_2", "bos-noteprint", new Object[0]));
    }

    /**
     * 获取打印机，暂不支持。
     *
     * @param formId 表单ID
     * @return 打印机列表。
     */
    public static Map<String, String> getPrinter(String formId) {
        // Always throws; no printer list is returned.
        throw new IllegalStateException(
                ResManager.loadKDString("还没支持", "PrintServiceHelper_2", "bos-noteprint", new Object[0]));
    }

    /**
     * Returns the printer id from the current user's setting row. It returns null when there is no
     * row and throws when the linked setting record is missing or not enabled.
     */
    private static Object getPrinterIdByUserId() {
        // 获取当前登录人id动态获取系统配置中默认的打印机id
        String sql = String.format("select " + FPRINTERID + ",fid from %s where fuserid = ? ", "t_bas_userprintersetting");
        // The user id is bound as a long (BIGINT).
        SqlParameter[] params = new SqlParameter[]
                {new SqlParameter(":fuserid", java.sql.Types.BIGINT, RequestContext.get().getUserId())};
        Map<String, String> query = DB.query(DBRoute.base, sql, params,
                new ResultSetHandler<Map<String, String>>() {
                    @Override
                    public Map<String, String> handle(ResultSet rs) throws Exception {
                        // Stays empty when the user has no row, which leads to the null return
                        // below.
                        Map<String, String> codeRuleMap = new HashMap<>();
                        // Only the first matching row is read. Without ORDER BY, it is not fixed
                        // which row wins when a user has several.
                        if (rs.next()) {
                            String fprinterid = rs.getString(FPRINTERID);
                            String fid = rs.getString("fid");
                            codeRuleMap.put(FPRINTERID, fprinterid);
                            codeRuleMap.put("fid", fid);
                        }
                        return codeRuleMap;
                    }
                });
        // When no row was found there is no fid, so the method returns null and lets each caller
        // decide how to report it.
        if (query != null && !StringUtils.isEmpty(query.get("fid"))) {
            // Loads the setting row as a bos_userprinter object by its fid so that its enable flag
            // can be read.
            DynamicObject userprinter = BusinessDataServiceHelper.loadSingle(query.get("fid"), "bos_userprinter");
            if (userprinter == null) {
                throw new KDException(BosErrorCode.nullError, new Object[]{ResManager
                        .loadKDString("没有找到打印机，请检查打印机是否配置或禁用。", "PrintServiceHelper_2", PACKAGE_NAME_KEY,
                                new Object[0])});
            }
            Object fenable = userprinter.get("enable");
            // Only the string "1" counts as enabled. For example, a value of "0" skips this return
            // and throws the error below.
            if ("1".equals(fenable.toString())) {
                // Returns the printer id taken from the SQL row, not from the loaded object.
                return query.get(FPRINTERID);
            }
            throw new KDException(BosErrorCode.nullError, new Object[]{ResManager
                    .loadKDString("没有找到打印机，请检查打印机是否配置或禁用。", "PrintServiceHelper_2", PACKAGE_NAME_KEY, new Object[0])});
        }
        return null;
    }

    /**
     * 复制开发态打印元数据和模板元数据。
     *
     * @param tplId     源单据的模板ID。
     * @param bizAppId  目标应用元数据的ID。
     * @param bizUnitId 业务单元ID。
     * @param newNumber 打印模板元数据的编码。
     * @param newName   打印模板元数据的名称。
     * @return 操作成功则返回打印模板元数据ID，否则返回失败提示消息。
     */
    public static Map<String, Object> copyPrintMetadata(String tplId, String bizAppId, String bizUnitId, String newNumber,
                                                        LocaleString newName) {
        // Loads the source template metadata and then overwrites its identity fields, so saving it
        // creates a copy instead of changing the source.
        PrintMetadata metadata = OldPrintTemplateUtil.findOldPrintMetadata(tplId);
        metadata.setKey(newNumber);
        // A freshly generated id makes the save create a new metadata record.
        metadata.setId(DBServiceHelper.genStringId());
        metadata.setName(newName);
        metadata.setBizappId(bizAppId);
        // The copy belongs to the ISV of the current environment, not to the source template's
        // ISV.
        String currentIsv = ISVService.getISVInfo().getId();
        metadata.setIsv(currentIsv);
        Map<String, Object> saveResult = new HashMap<>(4);
        // The metadata save and the business-unit relation row are written in a transaction that
        // joins the current one or starts one.
        try (TXHandle h = TX.required()) {
            MetadataWriter writer = new MetadataWriter("PrintModel");
            // The writer returns a result map whose "success" entry drives the rest of the method.
            saveResult = writer.save(false, new AbstractMetadata[]{metadata});
            boolean isSuccess = (boolean) saveResult.get("success");
            if (isSuccess) {
                // Adds the new template id to the result so the caller, and the second transaction
                // below, can find the copy.
                saveResult.put("id", metadata.getId());
                DynamicObject dObject = BusinessDataServiceHelper.newDynamicObject("bos_devportal_unitrelform");
                if (StringUtils.isNotBlank(bizAppId)) {
                    dObject.set("bizapp", bizAppId);
                } else {
                    dObject.set("bizapp", metadata.getBizappId());
                }
                dObject.set("bizunit", bizUnitId);
                // Links the new template to the business unit and application in the developer
                // portal relation table.
                dObject.set("form", metadata.getId());
                SaveServiceHelper.save(new DynamicObject[]{dObject});
            }
        } catch (Throwable e) {
            if (e instanceof KDException) {
                throw (KDException) e;
            }
            if (e instanceof OrmException) {
                throw (OrmException) e;
            }
            throw new KDException(e, BosErrorCode.bOS, new Object[]{String.format("Error:%s.", e.getMessage())});
        }

        // An empty result means the save reported nothing, so a failure flag and a localized
        // message are filled in for the caller.
        if (saveResult.size() == 0) {
            saveResult.put("success", false);
            saveResult.put("message",
                    ResManager.loadKDString("复制打印模板元数据错误，请查看日志！", "PrintServiceHelper_0", PACKAGE_NAME_KEY,
                            new Object[0]));
        } else if (Boolean.TRUE.equals(saveResult.get("success"))) {
            // A separate new transaction registers the template in bos_print_meta. If it fails,
            // the error is only logged, and the metadata copy saved above stays in place.
            try (TXHandle h = TX.requiresNew()) {
                String newTplId = String.valueOf(saveResult.get("id"));
                PrintMetadata formMeta = metadata;
                DynamicObject metaObj = BusinessDataServiceHelper.newDynamicObject("bos_print_meta");
                String tplNum = formMeta.getKey();
                // If the number is already taken, "(old)" is appended once. For example, "tpl01"
                // becomes "tpl01(old)"; that new value is not checked again.
                boolean isExist = QueryServiceHelper.exists("bos_print_meta", new QFilter[]{new QFilter("number", "=", tplNum)});
                if (isExist) {
                    tplNum = tplNum + "(old)";
                }
                String creator = RequestContext.get().getUserId();
                // The id and the master id both reuse the new metadata id, which ties the catalog
                // row to the copied template.
                metaObj.set("id", newTplId);
                metaObj.set("masterid", newTplId);
                metaObj.set("number", tplNum);
                metaObj.set("name", formMeta.getName());
                // Stores the number of the bound entity, looked up from the entity id held in the
                // metadata.
                metaObj.set("formid", MetadataDao.getNumberById(formMeta.getEntityId()));
                metaObj.set("creator", creator);
                metaObj.set("modifier", creator);
                // 打印模板类型占位都设置为A
                metaObj.set("type", "A");
                metaObj.set("bizappid", formMeta.getBizappId());
                metaObj.set("createtime", new Date());
                metaObj.set("modifytime", new Date());
                // New rows are stored with fixed status "C", enabled "1" and version "1".
                metaObj.set("status", "C");
                metaObj.set("enable", "1");
                metaObj.set("version", "1");
                SaveServiceHelper.save(new DynamicObject[]{metaObj});
            } catch (Exception e) {
                log.info("往bos_print_meta写入数据失败:", e);
            }
        }
        return saveResult;
    }

    /**
     * 合并多个打印模板的pdf
     *
     * @param pdfPages 存储多个pdf的数组
     */
    public static byte[] mergeMultiPdf(List<byte[]> pdfPages) {

        // PdfCopy appends pages from each input in list order into this in-memory stream.
        ByteArrayOutputStream newOutput = new ByteArrayOutputStream();
        Document document = new Document();
        try {
            PdfCopy copy = new PdfCopy(document, newOutput);
            document.open();
            // Each input is read on its own. An input that fails with IOException is logged and
            // skipped, and the remaining inputs are still merged.
            for (int i = 0; i < pdfPages.size(); i++) {
                try {
                    PdfReader reader = new PdfReader(pdfPages.get(i));
                    int n = reader.getNumberOfPages();

                    // PdfReader pages are numbered from 1, so page is incremented before use. With
                    // n = 3 the pages copied are 1, 2 and 3.
                    for (int page = 0; page < n; ) {
                        try {
                            page++;
                            copy.addPage(copy.getImportedPage(reader, page));
                        } catch (BadPdfFormatException e) {
                            log.error(e.getMessage());
                        }
                    }
                    // Frees the reader from the copy before closing it, so its data is released
                    // before the next input is opened.
                    copy.freeReader(reader);
                    reader.close();
                } catch (IOException e) {
                    log.error(e.getMessage());
                }

            }
        } catch (DocumentException e) {
            // A failure while setting up the copy is only logged; the method still returns
            // whatever bytes were written.
            log.error(e.getMessage());
        } finally {
            // Closing the document finishes the PDF output; this has to happen before the bytes
            // are read at the end.
            if (document.isOpen()) {
                document.close();
            }
            try {
                if (newOutput != null) {
                    // Closing a ByteArrayOutputStream has no effect, so toByteArray still works
                    // afterwards.
                    newOutput.close();
                }
            } catch (IOException ioe) {
                log.error(ioe.getMessage());
            }
        }
        return newOutput.toByteArray();
    }

    /**
     * Forwards the entry filter expressions to the remote createPdfBytes. There is no blank-form
     * guard, so routing uses formId as given.
     */
    public static byte[] createPdfBytes(String pageId, String formId, String templateFromId, Object billPkId,
                                        Map<String, List<String>> entryFilterExp) {
        Object result = null;
        String appId = SVC_PRINT;

        if (!hasDeployedAppId(appId)) {
            appId = ServiceFactory.getService(FormService.class).getAppId(formId);
        }
        log.info("##print-路由id：" + appId);
        result = DispatchServiceHelper.invokeBOSService(appId, PRINT_SERVICE, "createPdfBytes",
                new Object[]{pageId, formId, templateFromId, billPkId, entryFilterExp});
        // A null remote result is returned as null; anything else is cast to a byte array.
        return result == null ? null : (byte[]) result;
    }

    /**
     * Differs from the other five-argument createPdfUrl only by the Map parameter, and sends the
     * bill-level arguments instead of a job list.
     */
    public static String createPdfUrl(String pageId, String formId, String templateFromId, Object billPkId,
                                      Map<String, List<String>> entryFilterExp) {
        Object result = null;
        String appId = SVC_PRINT;

        if (!hasDeployedAppId(appId)) {
            appId = ServiceFactory.getService(FormService.class).getAppId(formId);
        }
        result = DispatchServiceHelper.invokeBOSService(appId, PRINT_SERVICE, "createPdfUrl",
                new Object[]{pageId, formId, templateFromId, billPkId, entryFilterExp});
        // The result is converted with toString directly; there is no empty-string default as in
        // createPdfUrl(List).
        return result.toString();
    }


    /**
     * 获取打印设置。
     */
    public static Map<Object, List<Object>> readPrintSetting(String formId, String userId, List<Object> pks) {
        // Calls the print service directly, with no svc-print or form-application routing.
        return getService().readPrintSetting(formId, userId, pks);
    }

    /**
     * Maps a form id to the entity type id in its cached form config. If any exception occurs, it
     * logs and returns the input id unchanged; for example, a failed lookup for "x" returns "x".
     */
    public static String getRealBillFormId(String formId) {
        String tableNumber = formId;
        FormConfig formConfig;
        try {
            formConfig = FormMetadataCache.getFormConfig(formId);
            tableNumber = formConfig.getEntityTypeId();
        } catch (Exception e) {
            log.error(e);
        }
        return tableNumber;
    }

    /**
     * 判断应用是否已部署
     *
     * @param appId 应用ID
     * @return 是否部署
     */
    private static boolean hasDeployedAppId(String appId) {
        // Asks the ACL service lookup on every call; nothing is cached here, so each routing
        // decision makes its own deployment check.
        return AclAdapter.getAclServiceLookup().hasDeployedAppId(appId);
    }
}
