/*
 * Backs a printing-scheme form bound to one bill form. It resolves the bill form identifier and
 * fills two template combo boxes, checks the condition rows before save, and after a successful
 * save clears the preference flag on the other schemes of that bill form. The bill form number is
 * looked up in order from the show parameter, the bound field and the page cache, and is then
 * cached so a later bind can reuse it. Clicking a row's filter name opens a modal filter editor,
 * and closedCallBack writes the returned name and condition back into the current row.
 */
package kd.bos.form.plugin.print;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.print.business.utils.OldPrintTemplateUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.template.orgctrl.service.PrintTemplateServiceFactory;
import kd.bos.template.orgctrl.utils.ParamUtils;

public class PrintingSchemePlugin extends AbstractBasePlugIn implements ClickListener, BeforeF7SelectListener {
    private static final String F_FILTERTEMPLATEID = "filtertemplateid";
    private static final String F_DEFAULTTEMPLATE = "defaulttemplate";
    private static final String F_FILTERNAME = "filtername";
    public static final String F_BILLFORMID = "billformid";
    private static final String EE_ENTRYENTITY = "complexsetting";
    /**
     * The table name is left as %s; the fid <> ? clause keeps the scheme being saved out of the
     * update.
     */
    private static final String UPDATE_SQL = "update %s set fmodifytime = ?, fispreference = ? where fbillformid = ? and fid <> ?";
    private static final String TABLENAME = "t_bas_printingscheme";
    private static final String BOS_NOTEPRINT = "bos-noteprint";

    public PrintingSchemePlugin() {
    }

    public void registerListener(EventObject e) {
        // The F7 listener lets beforeF7Select pass currentNodeId to the bill form lookup, and the
        // click listener on filtername routes to showFilterEditer.
        BasedataEdit bsdPrintTpl = (BasedataEdit) this.getView().getControl("billformid");
        bsdPrintTpl.addBeforeF7SelectListener(this);
        this.addClickListeners(new String[]{"filtername"});
    }

    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }

    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The custom parameter wins; the bound field's number and then the page cache are used
        // only when the earlier source is blank.
        String formId = (String) this.getView().getFormShowParameter().getCustomParam("billformid");
        if (StringUtils.isBlank(formId)) {
            Object bizEntity = this.getModel().getValue("billformid");
            if (bizEntity != null) {
                formId = ((DynamicObject) bizEntity).getString("number");
            }
        }

        if (StringUtils.isBlank(formId)) {
            // This holds the value stored below on an earlier bind, so a rebind without the custom
            // parameter still finds the form.
            formId = this.getPageCache().get("billformid");
        }

        if (StringUtils.isBlank(formId)) {
            this.getView().showMessage(ResManager.loadKDString("单据标识为空。", "PrintingSchemePlugin_0", "bos-noteprint", new Object[0]));
        } else {
            this.getPageCache().put("billformid", formId);
            this.getModel().setValue("billformid", formId);
            // With org isolation, templates come from the service's per-user permission map;
            // otherwise getTemplates reads them from the form's entity metadata.
            Map<String, String> templates = ParamUtils.isTemplateOrgIsolated() ? PrintTemplateServiceFactory.getService().getUserPermOldPrintTemplateMap(formId) : this.getTemplates(formId);
            // An empty or null map leaves both combos with whatever items they already had.
            if (templates != null && templates.size() > 0) {
                // Only defaulttemplate also gets a preselected value from the management tool; the
                // filter combo gets items only.
                this.initDefaultCombo("defaulttemplate", templates, false);
                this.initDefaultCombo("filtertemplateid", templates, true);
            }

            // Setting billformid and the default template above changes the model, so the flag is
            // reset so that those values are not counted as user edits.
            this.getModel().setDataChanged(false);
        }
    }

    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String controlKey = control.getKey();
        if ("filtername".equals(controlKey)) {
            this.showFilterEditer();
        }

    }

    public void afterDoOperation(AfterDoOperationEventArgs arg) {
        super.afterDoOperation(arg);
        if ("save".equals(arg.getOperateKey())) {
            List<IOperateInfo> erroInfos = arg.getOperationResult().getAllErrorOrValidateInfo();
            if (erroInfos.isEmpty()) {
                // Unboxing assumes ispreference is never null.
                boolean isDefault = (Boolean) this.getModel().getValue("ispreference");
                if (isDefault) {
                    Object id = this.getModel().getDataEntity().getPkValue();
                    DynamicObject formObj = (DynamicObject) this.getModel().getValue("billformid");
                    // fbillformid is matched against the bill form's primary key, not its number.
                    Object formId = formObj.getPkValue();
                    // This runs only when the save returned no errors or validation messages, so
                    // other schemes lose their flag only after this one was stored.
                    this.updatePrintInfo(id, formId);
                }
            }
        }

    }

    /**
     * The three checks cancel the save in a fixed priority, and only the first failing message is
     * shown. For example, rows typed 2, 2 and empty give filtertypecount 2, so the "other" message
     * appears even though an empty type also exists.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        if (StringUtils.equals("save", operate.getOperateKey())) {
            DynamicObjectCollection objs = this.getModel().getEntryEntity("complexsetting");
            int filtertypecount = 0;
            boolean existTemplateid = true;
            boolean emptyFiltertype = false;
            Iterator iterator = objs.iterator();

            while (iterator.hasNext()) {
                DynamicObject obj = (DynamicObject) iterator.next();
                // Rows with an empty filtertype are flagged rather than parsed; parseInt still throws
                // on non-numeric text. Type 2 is the one the tip calls "other".
                String filtertype = obj.getString("filtertype");
                if (StringUtils.isEmpty(filtertype)) {
                    emptyFiltertype = true;
                } else if (Integer.parseInt(filtertype) == 2) {
                    ++filtertypecount;
                }

                // Unchecked rows may leave the template empty; only enabled conditions need one.
                if (obj.getBoolean("ischecked") && StringUtils.isEmpty(obj.getString("filtertemplateid"))) {
                    existTemplateid = false;
                }
            }

            if (filtertypecount > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("仅允许添加一条类型为【其它】的条件。", "PrintingSchemePlugin_1", "bos-noteprint", new Object[0]));
                args.setCancel(true);
            } else if (!existTemplateid) {
                this.getView().showTipNotification(ResManager.loadKDString("启用条件时，打印模板不能为空。", "PrintingSchemePlugin_2", "bos-noteprint", new Object[0]));
                args.setCancel(true);
            } else if (emptyFiltertype) {
                this.getView().showTipNotification(ResManager.loadKDString("条件设置类型为空，请选择类型。", "PrintingSchemePlugin_3", "bos-noteprint", new Object[0]));
                args.setCancel(true);
            }
        }

    }

    /**
     * Copies currentNodeId from this form's own custom parameters onto the list the bill form
     * lookup opens; if it is absent, null is forwarded. Non-list show parameters are left
     * unchanged.
     */
    public void beforeF7Select(BeforeF7SelectEvent event) {
        FormShowParameter showParameter = event.getFormShowParameter();
        Map<String, Object> configInfo = this.getView().getFormShowParameter().getCustomParams();
        String currentNodeId = (String) configInfo.get("currentNodeId");
        if (showParameter instanceof ListShowParameter) {
            ListShowParameter listShowParameter = (ListShowParameter) showParameter;
            listShowParameter.setCustomParam("currentNodeId", currentNodeId);
        }

    }

    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // The action id matches the CloseCallBack built in showFilterEditer; a null return leaves
        // the row unchanged.
        if ("filtername".equals(evt.getActionId())) {
            Map<String, Object> retData = (Map) evt.getReturnData();
            if (retData != null) {
                // The row is read at callback time, so the values land on whichever row is current
                // when the editor closes.
                int currentRowIndex = this.getModel().getEntryCurrentRowIndex("complexsetting");
                this.getModel().setValue("filtername", retData.get("name"), currentRowIndex);
                this.getModel().setValue("filtercondition", retData.get("condition"), currentRowIndex);
            }
        }

    }

    /**
     * Opens the filter editor for the current condition row. Type 2 rows return silently with no
     * editor, and a row with no type shows the empty-type tip instead.
     */
    private void showFilterEditer() {
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("complexsetting");
        Object name = this.getModel().getValue("filtername", currentRowIndex);
        Object condition = this.getModel().getValue("filtercondition", currentRowIndex);
        Object type = this.getModel().getValue("filtertype", currentRowIndex);
        if (null != type && !StringUtils.isEmpty(type.toString())) {
            if (Integer.parseInt(type.toString()) == 2) {
                return;
            }

            Map<String, Object> configInfo = this.getView().getFormShowParameter().getCustomParams();
            // Unlike afterBindData, this has no page-cache fallback; only the custom parameter and
            // the bound field are tried.
            String formId = (String) configInfo.get("billformid");
            if (StringUtils.isBlank(formId)) {
                Object bizEntity = this.getModel().getValue("billformid");
                if (bizEntity != null) {
                    formId = ((DynamicObject) bizEntity).getString("number");
                }
            }

            if (StringUtils.isBlank(formId)) {
                this.getView().showMessage(ResManager.loadKDString("单据标识为空。", "PrintingSchemePlugin_0", "bos-noteprint", new Object[0]));
                return;
            }

            // The number is mapped to a metadata id so the form's entity id can be compared with
            // it.
            String id = MetadataDao.getIdByNumber(formId, MetaCategory.Form);
            FormMetadata formMeta = (FormMetadata) MetadataDao.readMeta(id, MetaCategory.Form);
            String entityId = formMeta.getEntityId();
            // When the form is built on a different entity, the editor receives that entity's
            // number, so its conditions are written against the entity's fields.
            if (!id.equals(entityId)) {
                formId = MetadataDao.getNumberById(entityId);
            }

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bos_printfilterediter");
            showParameter.setCustomParam("formid", formId);
            showParameter.setCustomParam("name", name);
            showParameter.setCustomParam("condition", condition);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The "filtername" action id is what closedCallBack uses to recognise this editor's
            // result.
            CloseCallBack closeCallBack = new CloseCallBack(this, "filtername");
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("条件设置类型为空，请选择类型。", "PrintingSchemePlugin_3", "bos-noteprint", new Object[0]));
        }
    }

    // Clears the preference flag on all other schemes of the same bill form.
    private void updatePrintInfo(Object id, Object billFormId) {
        // Sets fispreference to "0" and stamps fmodifytime on every row with the same fbillformid
        // except the one whose fid is id.
        String sql = String.format("update %s set fmodifytime = ?, fispreference = ? where fbillformid = ? and fid <> ?", "t_bas_printingscheme");
        SqlParameter[] params = new SqlParameter[]{new SqlParameter("fmodifytime", 91, new Date()), new SqlParameter("fispreference", 1, "0"), new SqlParameter("fbillformid", 12, billFormId), new SqlParameter("fid", -5, id)};

        try {
            // The finally block closes the handle whether execute succeeds or throws.
            TXHandle handle = TX.beginNew();
            Throwable primaryError = null;

            try {
                DB.execute(DBRoute.basedata, sql, params);
            } catch (Throwable executeError) {
                // The execute error is kept so that an error from close is attached to it as
                // suppressed instead of replacing it.
                primaryError = executeError;
                throw executeError;
            } finally {
                if (handle != null) {
                    if (primaryError != null) {
                        try {
                            handle.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        handle.close();
                    }
                }

            }

        } catch (KDException kdException) {
            throw kdException;
        } catch (OrmException ormException) {
            throw ormException;
        } catch (Exception exception) {
            throw new KDException(exception, BosErrorCode.sQL, new Object[]{String.format("Error:%s.", exception.getMessage())});
        }
    }

    /**
     * Maps template id to localized name for the print-model templates bound to the form's entity,
     * ordered by name. A template is kept only if it has a management record whose enable value is
     * "1" or empty. For example, A with enable "1", B with "0" and C with no record give a map
     * holding only A.
     */
    private Map<String, String> getTemplates(String formId) {
        String id = MetadataDao.getIdByNumber(formId, MetaCategory.Form);
        FormMetadata formMeta = (FormMetadata) MetadataDao.readMeta(id, MetaCategory.Form);
        String entityId = formMeta.getEntityId();
        // LinkedHashMap keeps the name-ascending order of the query, which becomes the combo item
        // order.
        Map<String, String> templateMap = new LinkedHashMap(3);
        QFilter filter = new QFilter("modeltype", "=", "PrintModel");
        QFilter filter1 = new QFilter("basedatafield", "=", entityId);
        QFilter[] filters = new QFilter[]{filter, filter1};
        String selectProperties = "id, number, name";
        String orderBy = "name asc";
        DynamicObject[] formmetaMap = OldPrintTemplateUtil.load(selectProperties, filters, orderBy);
        if (formmetaMap.length > 0) {
            DynamicObject[] templates = formmetaMap;
            int count = formmetaMap.length;

            for (int index = 0; index < count; ++index) {
                DynamicObject dynamicObject = templates[index];
                Object pkid = dynamicObject.getPkValue();
                // One lookup per template, keyed by PRINTTPLID.
                DynamicObject printTplInfo = BusinessDataServiceHelper.loadSingle("bas_manageprinttpl", "number, name, enable", new QFilter[]{new QFilter("PRINTTPLID", "=", pkid)});
                String name = dynamicObject.getLocaleString("name").getLocaleValue();
                // When a record exists, its enable value is assumed non-null.
                if (printTplInfo != null && (printTplInfo.get("enable").equals("1") || printTplInfo.get("enable").equals(""))) {
                    templateMap.put(pkid.toString(), name);
                }
            }
        }

        return templateMap;
    }

    /**
     * Replaces the combo's items with one item per map entry: the key becomes the value and the
     * name becomes the caption, in map iteration order.
     */
    private void initDefaultCombo(String controlKey, Map<String, String> templatesMap, boolean notEmpty) {
        ComboEdit defaultCombo = (ComboEdit) this.getView().getControl(controlKey);
        List<ComboItem> comboItems = new ArrayList(10);

        ComboItem item;
        // The for header adds each item after the loop body has set its value and caption.
        for (Iterator iterator = templatesMap.entrySet().iterator(); iterator.hasNext(); comboItems.add(item)) {
            Map.Entry<String, String> entry = (Map.Entry) iterator.next();
            item = new ComboItem();
            item.setValue(entry.getKey());
            item.setCaption(new LocaleString(entry.getValue()));
        }

        defaultCombo.setComboItems(comboItems);
        if ("defaulttemplate".equals(controlKey)) {
            // The form id here comes only from the custom parameter, not from the fallbacks used
            // in afterBindData.
            String formId = (String) this.getView().getFormShowParameter().getCustomParam("billformid");
            String defaulttpId = this.getDefaulttplInManangeTool(formId);
            // If no default is found, the combo keeps its current selection.
            if (StringUtils.isNotBlank(defaulttpId)) {
                this.getModel().setValue("defaulttemplate", defaulttpId);
            }
        }

    }

    /**
     * Returns the primary key of the first default management record, among those the cache map
     * yields for this form, that references a template, or null if none does. The cast assumes
     * that key is a String.
     */
    protected String getDefaulttplInManangeTool(String formId) {
        String tplId = null;
        QFilter[] qFilters = new QFilter[2];
        qFilters[0] = new QFilter("billformid", "=", formId);
        qFilters[1] = new QFilter("isdefault", "=", Boolean.TRUE);
        Map<Object, DynamicObject> cacheDatas = BusinessDataServiceHelper.loadFromCache("bas_manageprinttpl", "printtplid.id", qFilters);
        if (!cacheDatas.isEmpty()) {
            Iterator iterator = cacheDatas.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<Object, DynamicObject> cacheData = (Map.Entry) iterator.next();
                DynamicObject manageToolObj = cacheData.getValue();
                DynamicObject printtplObj = (DynamicObject) manageToolObj.get("printtplid");
                if (printtplObj != null) {
                    tplId = (String) printtplObj.getPkValue();
                    break;
                }
            }
        }

        return tplId;
    }


}
