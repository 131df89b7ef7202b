/*
 * Builds and submits print jobs for old-style print templates. printOldTpl chooses a path: jobs
 * supplied in the parameter are sent as they are, and otherwise the print type picks how to fetch
 * page data. For those types, the default template's metadata and an entity type feed
 * createDataProvider, createPrtJob wraps the provider in a job, and doPrint sends it. doPrint
 * marks every submission as a business operation before calling the print service, and getFormView
 * finds a page's view in the current session.
 */
package kd.bos.form.plugin.print;

import com.kingdee.bos.ctrl.reportone.r1.print.data.IPrintDataProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListModel;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportView;
import kd.bos.print.PrintJob;
import kd.bos.print.business.utils.OldPrintTemplateUtil;
import kd.bos.print.validation.FieldScanner;
import kd.bos.servicehelper.PrintServiceHelper;
import kd.bos.servicehelper.print.dataprovider.PrintDataProviderFactory;

public class OldPrintOperationHelper {
  private static final Log log = LogFactory.getLog(OldPrintOperationHelper.class);

  /** 业务数据打印方法 */
  public static String doPrint(
      String taskId,
      String printType,
      List<PrintJob> jobs,
      Map<String, Object> extParam) {
    // A null map is replaced so the flag can still be added; a map passed in is modified in place.
    if (extParam == null) {
      extParam = new HashMap<String, Object>();
    }
    extParam.put("isBizOp", true);
    return PrintServiceHelper.execPrint(taskId, printType, jobs, extParam);
  }

  /** 业务数据打印方法 */
  public static String doPrint(String taskId, String printType, List<PrintJob> jobs) {
    // Passing null makes the four-argument version create a fresh parameter map.
    return doPrint(taskId, printType, jobs, null);
  }

  /**
   * Returns the print service's task id, or the given task id unchanged when there is no default
   * template or the type is not report, querylist or dynamic. Supplied jobs take precedence over
   * the template and type, and every path prints as pdf.
   */
  public static String printOldTpl(PrintOperationHelper.PrintOperateParam param) {
    String pageId = param.getPageId();
    String formId = param.getFormId();
    String printTaskId = param.getPrintTaskId();
    String defaultTplId = param.getDefaultTplId();
    String printType = param.getPrintType();
    List<Object> pkIds = param.getPkIds();
    List<PrintJob> printJobs = param.getPrintJobs();
    // 处理printJobs
    if (printJobs != null) {
      return doPrint(printTaskId, "pdf", printJobs);
    }
    // 没有默认模板时直接返回
    if (StringUtils.isBlank(defaultTplId)) {
      return printTaskId;
    }
    // 报表
    if ("report".equals(printType)) {
      PrintMetadata pMeta = OldPrintTemplateUtil.findOldPrintMetadata(defaultTplId);
      MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(formId);
      IPrintDataProvider provider = createDataProvider("report", pageId, mainEntityType, pMeta);
      ReportView rptFormView = (ReportView) getFormView(pageId);
      // The report provider takes its query parameter from the live report view for this page.
      provider.setQueryParam(rptFormView.getQueryParam());
      // The template id is turned into its number here, and createPrtJob maps that number back to
      // an id.
      String tplFromId = MetadataDao.getNumberById(defaultTplId);
      return doPrint(
          printTaskId, "pdf", createPrtJob(pageId, formId, tplFromId, "", provider));
    } else if ("querylist".equals(printType)) {
      // 列表
      FormView formView = (FormView) getFormView(pageId);
      // For lists the entity type comes from the list model rather than from formId, and the pk
      // ids limit which rows print.
      ListView listformView = (ListView) formView;
      ListModel listModel = (ListModel) listformView.getListModel();
      MainEntityType entityType = (MainEntityType) listModel.getDataEntityType();
      String tplFromId = MetadataDao.getNumberById(defaultTplId);
      PrintMetadata pMeta = OldPrintTemplateUtil.findOldPrintMetadata(defaultTplId);
      IPrintDataProvider provider = createDataProvider("querylist", pageId, entityType, pMeta);
      provider.setPkIds(pkIds);
      return doPrint(
          printTaskId, "pdf", createPrtJob(pageId, formId, tplFromId, "", provider));
    } else if ("dynamic".equals(printType)) {
      // The dynamic path sets neither a query parameter nor pk ids on its provider.
      String tplFromId = MetadataDao.getNumberById(defaultTplId);
      PrintMetadata pMeta = OldPrintTemplateUtil.findOldPrintMetadata(defaultTplId);
      MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(formId);
      IPrintDataProvider provider = createDataProvider("dynamic", pageId, mainEntityType, pMeta);
      return doPrint(
          printTaskId, "pdf", createPrtJob(pageId, formId, tplFromId, "", provider));
    } else {
      return printTaskId;
    }
  }

  /**
   * Prefers the session's full view and falls back to the view without plugins when none is found
   * or the lookup throws; the exception is logged.
   */
  private static IFormView getFormView(String pageId) {
    try {
      IFormView view = SessionManager.getCurrent().getView(pageId);
      if (view != null) {
        return view;
      }
      return SessionManager.getCurrent().getViewNoPlugin(pageId);
    } catch (Exception e) {
      log.error(e);
      return SessionManager.getCurrent().getViewNoPlugin(pageId);
    }
  }

  /** 创建数据提供器 */
  public static IPrintDataProvider createDataProvider(
      String type, String pageId, MainEntityType entityType, PrintMetadata printMeta) {
    // 检查插件列表，如果不为空，执行FieldScanner去获取自定义字段，传入dataprovider
    List<Map<String, Object>> pluginMap = new ArrayList<>();
    // pluginMap only decides whether custom fields are scanned, which happens when the template
    // root has at least one enabled plugin.
    for (Plugin plugin : printMeta.getRootAp().getPlugins()) {
      if (plugin.isEnabled()) {
        Map<String, Object> pluginInfo = new HashMap<>(1);
        pluginInfo.put("type", plugin.getType());
        pluginInfo.put("className", plugin.getClassName());
        pluginMap.add(pluginInfo);
      }
    }
    Map<String, Set<String>> customFields = null;
    if (!pluginMap.isEmpty()) {
      FieldScanner fieldScanner = new FieldScanner(printMeta);
      customFields = fieldScanner.scanCustomFields();
    }
    // The integrated format id stays 0 unless the root holds format JSON, e.g. {"id":"123"} gives
    // 123.
    String inteValue = printMeta.getRootAp().getInteFormat();
    Long intePkid = 0L;
    if (inteValue != null) {
      Map<String, Object> inteFormat =
          (Map<String, Object>) SerializationUtils.fromJsonString(inteValue, Map.class);
      // The id must be stored as a numeric string; Long.valueOf rejects anything else.
      intePkid = Long.valueOf((String) inteFormat.get("id"));
    }
    Map<String, DynamicObjectType> allEntities = new HashMap<>();
    allEntities.putAll(entityType.getAllEntities());
    // Template types go in after the entity's, so on a shared key the template's type wins.
    allEntities.putAll(printMeta.getDynamicObjectTypes());
    IPrintDataProvider provider = PrintDataProviderFactory.createProvider(type);
    provider.setInteFormatId(intePkid);
    provider.setPageId(pageId);
    provider.setMainEntityType(entityType);
    provider.setCustomFieldsMap(customFields);
    provider.setCustomDynamicObjectTypes(allEntities);
    return provider;
  }

  /**
   * 在打印任务中增加一个模板
   *
   * @param pageId 页面id
   * @param formId 单据FormId
   * @param templateFormId 打印模板的编码
   * @param pkid 单据主键
   * @param dataProvider 数据提供器
   */
  private static List<PrintJob> createPrtJob(
      String pageId,
      String formId,
      String templateFormId,
      Object pkid,
      IPrintDataProvider dataProvider) {
    // A blank template number or form id yields an empty list, so the print service gets no jobs;
    // otherwise the list holds exactly one job.
    List<PrintJob> jobs = new ArrayList<>(1);
    if (StringUtils.isBlank(templateFormId) || StringUtils.isBlank(formId)) {
      return jobs;
    }
    // Converts the template number back to its id in the Form category.
    String tplId = MetadataDao.getIdByNumber(templateFormId, MetaCategory.Form);
    PrintJob job = new PrintJob(pageId, formId);
    job.setBillId(pkid);
    job.setTemplateId(tplId);
    job.setDataProvider(dataProvider);
    jobs.add(job);
    return jobs;
  }
}
