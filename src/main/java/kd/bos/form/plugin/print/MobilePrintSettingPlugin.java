/*
 * A mobile dialog that lets the user choose a print template, a cloud print service and a printer
 * for a bill, then save the choice or print right away. The choices are stored per user as JSON
 * under "<entityid>_printsetting". afterCreateNewData restores the saved setting or falls back to
 * the managed default template, fills the template combo (cached in the page cache), and
 * auto-selects any list with exactly one entry. propertyChanged keeps printer and service
 * consistent, and beforeF7Select narrows printer lookups to the chosen service and org, cancelling
 * a lookup that has zero or one candidate. Confirm saves the setting; print saves it, runs the
 * parent's "print" operation and closes only on success.
 */
package kd.bos.form.plugin.print;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.MobileFormPosition;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.MobileListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.print.service.util.PrintClientUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

public class MobilePrintSettingPlugin
  extends AbstractFormPlugin
  implements ClickListener, BeforeF7SelectListener
{
  private static final String TEMPLATE = "template";
  private static final String DEFAULTPRINTER = "defaultprinter";
  private static final String ENTITYID = "entityid";
  private static final String PRINTSERVICEID = "printserviceid";
  private static final String SERVICEID = "serviceid";
  /**
   * Page-cache key for the template map JSON, so a later call on the same page skips the template
   * query.
   */
  private static final String TEMPLATE_CACHE_KEY = "TEMPLATE_CACHE_KEY";

  public void registerListener(EventObject e)
  {
    // Either lookup control may be absent from the layout, so the listener is attached only when
    // the control is found.
    BasedataEdit printerBsd = (BasedataEdit)getView().getControl("defaultprinter");

    if (printerBsd != null) {
      printerBsd.addBeforeF7SelectListener(this);
    }
    BasedataEdit serviceBsd = (BasedataEdit)getView().getControl("printserviceid");
    if (serviceBsd != null) {
      serviceBsd.addBeforeF7SelectListener(this);
    }
    addClickListeners(new String[] { "btnok", "btncancel", "btprint" });
  }

  public void afterCreateNewData(EventObject e)
  {
    super.afterCreateNewData(e);
    String entityFormId = (String)getView().getFormShowParameter().getCustomParam("entityid");

    String settingData = getSettingData();
    if (StringUtils.isNotBlank(settingData)) {
      initSetting(settingData);
    } else {
      // A saved setting takes precedence; the managed default template is used only when nothing
      // is saved.
      String defaultTemplateId = PrintSettingPlugin.getManageDefaultTemplateId(entityFormId);
      if (StringUtils.isNotBlank(defaultTemplateId)) {
        getModel().setValue("template", defaultTemplateId);
      }
    }
    String appId = getView().getFormShowParameter().getAppId();
    Map<String, String> printTpls = getTemplates(entityFormId, appId);

    ComboEdit comboEdit = (ComboEdit)getView().getControl("template");
    List comboItems = new ArrayList(10);
    for (Map.Entry<String, String> entry : printTpls.entrySet()) {
      ComboItem item = new ComboItem();
      item.setValue(entry.getKey());
      item.setCaption(new LocaleString(entry.getValue()));
      comboItems.add(item);
    }
    comboEdit.setComboItems(comboItems);
    // A single available template is selected even if a saved or default value was set above.
    if (printTpls.size() == 1) {
      String tplId = printTpls.keySet().iterator().next();
      getModel().setValue("template", tplId);
    }

    // Services and printers are auto-filled the same way, counting all enabled records.
    DynamicObject[] printServices = getPrintServices();
    if (printServices.length == 1) {
      getModel().setValue("printserviceid", printServices[0].get("id"));
    }
    DynamicObject[] printPrinter = getPrintPrinter();
    if (printPrinter.length == 1) {
      getModel().setValue("defaultprinter", printPrinter[0].get("id"));
    }
  }

  private String getSettingData() {
    String entityFormId = (String)getView().getFormShowParameter().getCustomParam("entityid");

    String userId = RequestContext.get().getUserId();
    // For entity "abc" the key is "abc_printsetting". The user id string must parse as a long;
    // saveSetting writes under getCurrUserId instead.
    String key = entityFormId + "_printsetting";
    String settingData = UserConfigServiceHelper.getSetting(Long.parseLong(userId), key);
    return settingData;
  }

  public void click(EventObject evt) {
    Control control = (Control)evt.getSource();
    String controlKey = control.getKey();
    // btnok saves and closes, and btncancel simply closes. btprint closes only on a non-null
    // successful result; otherwise it returns and leaves the dialog open.
    switch (controlKey) {
    case "btnok":
      saveSetting();
      break;
    case "btprint":
      OperationResult result = doPrint();
      if ((result != null) && (result.isSuccess()))
        break;
      return;
    case "btncancel":
    }

    // The dirty flag is cleared right before closing.
    getModel().setDataChanged(false);
    getView().close();
  }

  private OperationResult doPrint()
  {
    // The setting is stored even when the parent's print operation then fails.
    saveSetting();
    IFormView parentView = getParentView();
    OperationResult result = (OperationResult)parentView.invokeOperation("print");
    getView().sendFormAction(parentView);
    return result;
  }

  private IFormView getParentView() {
    try {
      // Prefers the direct parent view and falls back to a lookup by parent page id when it is
      // null or when getting it throws.
      IFormView parentView = getView().getParentView();
      if (parentView == null)
        parentView = getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
      return parentView;
    }
    catch (Exception e) {
      // fall back to looking the parent up by its page id
    }
    return getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
  }

  public void propertyChanged(PropertyChangedArgs e)
  {
    super.propertyChanged(e);
    String properyName = e.getProperty().getName();
    ChangeData[] changeSet = e.getChangeSet();
    if ("defaultprinter".equals(properyName)) {
      if ((changeSet != null) && (changeSet.length > 0)) {
        Object newValue = changeSet[0].getNewValue();
        if (newValue != null) {
          DynamicObject dynamicObject = (DynamicObject)newValue;
          // Choosing a printer loads its record from cache and sets the service to the printer's
          // group_id, so the service follows the printer.
          dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(dynamicObject.getPkValue(), "bos_cloudprintmanage");

          getModel().setValue("printserviceid", dynamicObject.get("group_id"));
        }
      }
    }
    else if (("printserviceid".equals(properyName)) && 
      (changeSet != null) && (changeSet.length > 0) && 
      (changeSet[0].getOldValue() != null))
      getModel().setValue("defaultprinter", null);
  }

  public void beforeF7Select(BeforeF7SelectEvent evt)
  {
    MobileListShowParameter para = (MobileListShowParameter)evt.getFormShowParameter();
    // Lookup lists open centred; the cast assumes a mobile list show parameter.
    para.setPosition(MobileFormPosition.Middle);

    // The printer list is filtered only once a service is chosen, by that service's pk plus the
    // org base-data filter. The zero-or-one check below counts all enabled printers, not just the
    // filtered ones.
    if ("bos_cloudprintmanage".equalsIgnoreCase(para.getBillFormId())) {
      Object serviceObj = getModel().getValue("printserviceid");
      if (serviceObj != null) {
        List filters = new ArrayList();
        QFilter filter = new QFilter("group", "=", ((DynamicObject)serviceObj).getPkValue());
        filters.add(filter);

        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bos_cloudprintmanage", RequestContext.get().getOrgId());
        filters.add(orgFilter);
        ListFilterParameter listFilterParameter = new ListFilterParameter(filters, null);
        para.setListFilterParameter(listFilterParameter);

        DynamicObject[] printPrinter = getPrintPrinter();
        if (printPrinter.length == 1) {
          getView()
            .showSuccessNotification(ResManager.loadKDString("当前只有一个打印机。", "MobilePrintSettingPlugin_0", "bos-noteprint", new Object[0]));

          evt.setCancel(true);
        }
        if (printPrinter.length == 0) {
          getView()
            .showErrorNotification(ResManager.loadKDString("当前无打印机。", "MobilePrintSettingPlugin_1", "bos-noteprint", new Object[0]));

          evt.setCancel(true);
        }
      }
    }

    // An empty or single-entry service list cancels the lookup with a notification instead of
    // opening it.
    if ("bos_cloudprintservice".equalsIgnoreCase(para.getBillFormId())) {
      DynamicObject[] printServices = getPrintServices();
      if (printServices.length == 1) {
        getView()
          .showSuccessNotification(ResManager.loadKDString("当前只有一个办公点。", "MobilePrintSettingPlugin_3", "bos-noteprint", new Object[0]));

        evt.setCancel(true);
      }
      if (printServices.length == 0) {
        getView()
          .showErrorNotification(ResManager.loadKDString("当前无办公点。", "MobilePrintSettingPlugin_4", "bos-noteprint", new Object[0]));

        evt.setCancel(true);
      }
    }
  }

  private void initSetting(String settingData) {
    // Saved JSON keys are templateid, printerid and serviceid. When the saved printer resolves to
    // a cloud printer, that printer's service id replaces the stored serviceid.
    Map jsonData = SerializationUtils.fromJsonString(settingData, Map.class);
    Object templateId = jsonData.get("templateid");
    Object printerId = jsonData.get("printerid");
    getModel().setValue("template", templateId);
    getModel().setValue("defaultprinter", printerId);
    getModel().setValue("printserviceid", jsonData.get("serviceid"));
    if (printerId != null) {
      PrintClientUtil.CloudPrinter printer = PrintClientUtil.getCloudPrinter(Long.parseLong(printerId.toString()));
      if (printer != null)
        getModel().setValue("printserviceid", Long.valueOf(printer.getServiceId()));
    }
  }

  private void saveSetting() {
    String jsonData = buildJsonData();
    String entityFormId = (String)getView().getFormShowParameter().getCustomParam("entityid");

    String key = entityFormId + "_printsetting";
    UserConfigServiceHelper.setSetting(RequestContext.get().getCurrUserId(), key, jsonData);
  }

  private String buildJsonData() {
    // New values are merged into the existing saved map, so a field left empty does not erase its
    // earlier value. Printer and service are stored as pks, the template as its raw combo value.
    String settingData = getSettingData();
    Map data;
    if (StringUtils.isNotBlank(settingData)) {
      data = SerializationUtils.fromJsonString(settingData, Map.class);
    }
    else
      data = new LinkedHashMap(4);
    Object printerObj = getModel().getValue("defaultprinter");
    Object templateObj = getModel().getValue("template");
    Object serviceObj = getModel().getValue("printserviceid");
    if (templateObj != null)
      data.put("templateid", templateObj);
    if (printerObj != null) {
      data.put("printerid", ((DynamicObject)printerObj).getPkValue());
    }
    if (serviceObj != null) {
      data.put("serviceid", ((DynamicObject)serviceObj).getPkValue());
    }
    return SerializationUtils.toJsonString(data);
  }

  private Map<String, String> getTemplates(String formId, String appId) {
    String cacheJson = getPageCache().get("TEMPLATE_CACHE_KEY");
    // Once cached, the template map is served from the page cache for the life of the page.
    if (StringUtils.isNotBlank(cacheJson)) {
      Map templatesMap = SerializationUtils.fromJsonString(cacheJson, Map.class);

      return templatesMap;
    }

    Map templates = PrintSettingPlugin.getTemplates(formId, appId);
    getPageCache().put("TEMPLATE_CACHE_KEY", SerializationUtils.toJsonString(templates));

    return templates;
  }

  private DynamicObject[] getPrintServices() {
    // Loads only FNumber of enabled services; callers use the records' count and their "id".
    DynamicObject[] printServices = BusinessDataServiceHelper.load("bos_cloudprintservice", "FNumber", new QFilter[] { new QFilter("Enable", "=", "1") });

    return printServices;
  }

  private DynamicObject[] getPrintPrinter()
  {
    DynamicObject[] printPrinter = BusinessDataServiceHelper.load("bos_cloudprintmanage", "FNumber", new QFilter[] { new QFilter("Enable", "=", "1") });

    return printPrinter;
  }
}
