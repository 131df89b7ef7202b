/*
 * A dialog opened from a list page that lets the user pick an old-style list print template and
 * then previews the list's current page as a PDF. When the dialog opens, afterCreateNewData shows
 * the optional caption text and fills the template combo through initTemplateCombo and
 * getTemplates. Confirming resolves the chosen template and calls preview. preview reads the
 * parent list's paging state, fetches that page's rows, wraps them in a provider from
 * createListDataProvider, and turns a single PrintJob into a PDF URL. getEntityTypeId supplies the
 * entity id both for the template lookup and for the provider.
 */
package kd.bos.form.plugin.print;

import com.kingdee.bos.ctrl.reportone.r1.print.data.IPrintDataProvider;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.PrintServicePluginProxy;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.mvc.form.IFormController;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.mvc.list.ListController;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.print.PrintJob;
import kd.bos.print.business.utils.OldPrintTemplateUtil;
import kd.bos.print.validation.FieldScanner;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.PrintServiceHelper;
import kd.bos.servicehelper.print.dataprovider.ListDataProvider;

@Deprecated
public class ListPrintSettingPlugin
    extends AbstractFormPlugin
    implements ClickListener
{
  private static final String SELECT_TEMPLATE = "selecttemplate";

  public void initialize()
  {
    super.initialize();
    // Both buttons go to click: confirm previews, and cancel only reaches the close at the end of
    // click.
    addClickListeners(new String[] { "btnconfilm", "btncancel" });
  }

  public void afterCreateNewData(EventObject e)
  {
    super.afterCreateNewData(e);
    String text = (String)getView().getFormShowParameter().getCustomParam("text");
    Label label = (Label)getControl("labelap");
    label.setText(text);
    // The image and the label are shown only when the caller passed a "text" custom param;
    // otherwise both stay hidden.
    if (text != null) {
      getView().setVisible(Boolean.valueOf(true), new String[] { "imageap" });
    } else {
      getView().setVisible(Boolean.valueOf(false), new String[] { "imageap" });
      getView().setVisible(Boolean.valueOf(false), new String[] { "labelap" });
    }

    initTemplateCombo();
  }

  public void click(EventObject evt)
  {
    super.click(evt);

    Button btn = (Button)evt.getSource();
    if ("btnconfilm".equals(btn.getKey())) {
      String templateId = (String)getModel().getValue("selecttemplate");

      // The combo value is mapped back to a metadata number. A blank number means no template was
      // chosen or the id is unknown, so a localized tip replaces the preview.
      String templateFormId = MetadataDao.getNumberById(templateId);
      if (StringUtils.isNotBlank(templateFormId)) {
        preview(templateId);
      } else {
        getView()
          .showTipNotification(ResManager.loadKDString("请选择打印模板。", "ListPrintSettingPlugin_1", "bos-noteprint", new Object[0]));
      }
    }
    // Runs for both buttons, even after preview has already closed this view.
    getView().close();
  }

  private void initTemplateCombo() {
    String formId = (String)getView().getFormShowParameter().getCustomParam("formid");
    // The parent is the list page that opened this dialog; only the entity type id taken from it
    // on the next line is used for the lookup.
    IFormView parentView = getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
    formId = parentView.getFormShowParameter().getFormConfig().getListFormId();
    formId = getEntityTypeId(parentView);
    Map<String, String> templates = getTemplates(formId);

    // With no matching templates the combo keeps the items it already has.
    if (!templates.isEmpty()) {
      ComboEdit defaultCombo = (ComboEdit)getView().getControl("selecttemplate");
      List comboItems = new ArrayList(10);

      for (Map.Entry<String, String> entry : templates.entrySet()) {
        ComboItem item = new ComboItem();
        item.setValue(entry.getKey());
        item.setCaption(new LocaleString(entry.getValue()));
        comboItems.add(item);
      }
      defaultCombo.setComboItems(comboItems);
    }
  }

  /**
   * Reads the form metadata for formId to get its entity id, then loads the print models bound to
   * that entity, ordered by name. It keeps only those whose manage record is enabled ("1" or
   * empty) and has templatetype "list", ignoring case. The result maps the template pk as a string
   * to its localized name, and the LinkedHashMap preserves the name order.
   */
  private Map<String, String> getTemplates(String formId)
  {
    String id = MetadataDao.getIdByNumber(formId, MetaCategory.Form);
    FormMetadata formMeta = (FormMetadata)MetadataDao.readMeta(id, MetaCategory.Form);
    String entityId = formMeta.getEntityId();
    Map templateMap = new LinkedHashMap(3);
    QFilter filter = new QFilter("modeltype", "=", "PrintModel");

    QFilter filter1 = new QFilter("basedatafield", "=", entityId);
    QFilter[] filters = { filter, filter1 };
    String orderBy = "name asc";
    DynamicObject[] formmetaMap = OldPrintTemplateUtil.load("id, number, name", filters, orderBy);
    if (formmetaMap.length > 0) {
      for (int i = 0; i < formmetaMap.length; i++) {
        DynamicObject dynamicObject = formmetaMap[i];
        Object pkid = dynamicObject.getPkValue();
        // One query per template finds its manage record through PRINTTPLID; templates without
        // such a record are skipped below.
        DynamicObject printTplInfo = BusinessDataServiceHelper.loadSingle("bas_manageprinttpl", "number, name, enable, templatetype", new QFilter[] { new QFilter("PRINTTPLID", "=", pkid) });

        String name = dynamicObject.getLocaleString("name").getLocaleValue();
        if (printTplInfo != null) {
          Object type = printTplInfo.get("templatetype");
          if (((printTplInfo.get("enable").equals("1")) || (printTplInfo.get("enable").equals(""))) && (StringUtils.isNotBlank(type)) && (type.toString().equalsIgnoreCase("list"))) {
            templateMap.put(pkid.toString(), name);
          }
        }
      }
    }

    return templateMap;
  }

  private void preview(String templateId)
  {
    String parentPageId = getView().getFormShowParameter().getParentPageId();

    IFormView parentView = getView().getViewNoPlugin(parentPageId);

    AbstractListView abstractListView = (AbstractListView)parentView;
    AbstractGrid.GridState state = abstractListView.getGridState();
    ListController listController = (ListController)parentView.getService(IFormController.class);
    // Page indexes are 1-based, so page 3 with 20 rows gives start 40 and end 60.
    int startIndex = (state.getCurrentPageIndex().intValue() - 1) * state.getPageRows().intValue();

    int endIndex = startIndex + state.getPageRows().intValue();
    DynamicObjectCollection rowObjectCollection = listController.getData(startIndex, endIndex);
    // Nothing is printed when the current page has no rows; the dialog stays open with a message.
    if (rowObjectCollection == null || rowObjectCollection.isEmpty()) {
      getView()
        .showMessage(ResManager.loadKDString("无可打印数据。", "ListPrintSettingPlugin_0", "bos-noteprint", new Object[0]));
      return;
    }

    String formId = getEntityTypeId(parentView);
    IPrintDataProvider provider = createListDataProvider(parentPageId, formId, templateId, rowObjectCollection);

    List mjobs = new ArrayList();
    // A single job bound to this page id and the parent's entity carries the chosen template and
    // the row provider.
    PrintJob jb = new PrintJob(getView().getPageId(), parentView.getEntityId());
    jb.setTemplateId(templateId);
    jb.setName("test");
    jb.setDataProvider(provider);
    mjobs.add(jb);
    String pdfUrl = PrintServiceHelper.createPdfUrl(mjobs);
    FormShowParameter parm = buildParameter(pdfUrl);

    IFormView mainView = getView().getMainView();
    // Without a main view the PDF URL is opened directly. Otherwise the preview form is shown from
    // the parent view, and the parent's pending actions are sent to the client.
    if (mainView == null) {
      getView().openUrl(pdfUrl);
    }
    else {
      getView().getParentView().showForm(parm);
      getView().sendFormAction(getView().getParentView());
    }

    getView().close();
  }

  private FormShowParameter buildParameter(String pdfUrl)
  {
    FormShowParameter para = new FormShowParameter();
    para.setFormId("bos_printpreview");
    // Opens the preview form in a new main tab, with the PDF URL passed as the "src" custom param
    // and a reservedSpace flag in the open style.
    para.getOpenStyle().setShowType(ShowType.MainNewTabPage);

    Map reservedSpace = new HashMap();
    reservedSpace.put("reservedSpace", "true");
    para.getOpenStyle().setCustParam(reservedSpace);
    para.setCustomParam("src", pdfUrl);
    return para;
  }

  protected String getEntityTypeId(IFormView view) {
    String entityTypeId = view.getFormShowParameter().getFormConfig().getEntityTypeId();

    // The mobile branch tests this dialog's own view, not the passed one, and then casts the
    // passed view's show parameter to the mobile bill type. A list view supplies its entity type
    // id directly.
    if ((getView() instanceof IMobileView)) {
      MobileBillShowParameter mo = (MobileBillShowParameter)view.getFormShowParameter();
      entityTypeId = mo.getFormConfig().getEntityTypeId();
    } else if ((view instanceof IListView)) {
      entityTypeId = ((ListView)view).getEntityTypeId();
    }
    return entityTypeId;
  }

  /**
   * Collects the template's enabled plugins as type/className maps. Only when at least one exists
   * are a plugin proxy built and the template's custom fields scanned; otherwise both reach
   * ListDataProvider as null.
   */
  public IPrintDataProvider createListDataProvider(String pageId, String formId, String templateId, DynamicObjectCollection dataEntities)
  {
    PrintMetadata printMeta = OldPrintTemplateUtil.findOldPrintMetadata(templateId);
    MainEntityType entityType = EntityMetadataCache.getDataEntityType(formId);

    IPrintDataProvider provider = null;
    List pluginMap = new ArrayList();
    for (Plugin p : printMeta.getRootAp().getPlugins()) {
      if (p.isEnabled()) {
        Map mp = new HashMap(1);
        mp.put("type", p.getType());
        mp.put("className", p.getClassName());
        pluginMap.add(mp);
      }
    }
    PrintServicePluginProxy proxy = null;
    Map customFields = null;
    if (!pluginMap.isEmpty()) {
      proxy = new PrintServicePluginProxy(pluginMap);
      FieldScanner fieldScanner = new FieldScanner(printMeta);
      customFields = fieldScanner.scanCustomFields();
    }

    provider = new ListDataProvider(pageId, entityType, customFields, proxy);

    provider.setDataEntities(dataEntities);

    // The integration format is JSON whose "id" string is parsed to a long, so {"id":"123"} gives
    // 123. When it is absent, the format id is 0.
    String inteValue = printMeta.getRootAp().getInteFormat();
    Long pkid = Long.valueOf(0L);
    if (inteValue != null) {
      Map inteFormat = SerializationUtils.fromJsonString(inteValue, Map.class);
      pkid = Long.valueOf(Long.parseLong((String)inteFormat.get("id")));
      provider.setInteFormatId(pkid);
    } else {
      provider.setInteFormatId(pkid);
    }
    return provider;
  }
}
