/*
 * When template organisation isolation is on, this form plugin fills the creating organisation of
 * a new print template record and, on close, writes the chosen creating organisation and control
 * strategy to the stored print template data. For new data it takes the organisation from this
 * page's cache, then the parent page's cache, or, with no parent page, from the model or the
 * request context. A preset template named by the formId and tplId custom parameters can then
 * override it with values from bas_manageprinttpl. On close it reads the template identifier from
 * the view's data returned to the parent, then updates and allocates in a new transaction.
 */
package kd.bos.template.orgctrl.plugin;

import java.lang.reflect.Field;
import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.support.util.ReflectionUtils;
import kd.bos.form.AbstractFormView;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.template.orgctrl.service.PrintTemplateDataService;
import kd.bos.template.orgctrl.utils.CtrlStrategy;
import kd.bos.template.orgctrl.utils.ParamUtils;

public class TemplateDataFormPlugin extends TemplateBaseFormPlugin {

    private static final Log log = LogFactory.getLog(TemplateDataFormPlugin.class);

    private final static String CREATE_ORG_KEY = "createorg";

    /**
     * Page-cache flag meaning the organisation was already written for this page; while it holds
     * "true", later calls leave createorg as it is.
     */
    private final static String NEW_FLAG_KEY = "new";

    /**
     * 新建时，自动填入创建组织
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // With isolation off nothing is filled, and afterBindData hides the fields.
        if (!ParamUtils.isTemplateOrgIsolated()) {
            return;
        }
        // The parent is looked up by the page id in the show parameter; it is null when the form
        // was opened without a parent page.
        IFormView parentView = getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        String useOrg;

        if (parentView != null) {
            //上级页面进入的
            //优先通过缓存
            useOrg = getPageCache().get("newOrgValue");
            if (StringUtils.isEmpty(useOrg)) {
                IPageCache pageCache = parentView.getService(IPageCache.class);
                useOrg = pageCache.get("createOrg");
            } else {
                //清除新建标记
                getPageCache().put("new", null);
            }
        } else {
            // Without a parent page, an organisation already on the model is kept; otherwise the
            // current request's organisation is used.
            if (getModel().getValue(CREATE_ORG_KEY) instanceof DynamicObject) {
                useOrg = ((DynamicObject) getModel ()
                        .getValue (CREATE_ORG_KEY)).getPkValue ().toString ();
            } else {
                useOrg = Long.toString (RequestContext.getOrCreate ().getOrgId ());
            }
        }

        if (StringUtils.isNotBlank(useOrg)) {
            // useOrg must be decimal digits, for example "100" becomes 100L; any other text makes
            // Long.parseLong throw.
            long createOrgId = Long.parseLong(useOrg);
            if (getPageCache().get(NEW_FLAG_KEY) == null) {
                getPageCache().put(NEW_FLAG_KEY, "true");
                this.getModel().setValue(CREATE_ORG_KEY, createOrgId);
            }
        } else {
            // A blank id falls back to the request's organisation, and this write ignores the
            // page-cache flag.
            long createOrgId = RequestContext.getOrCreate().getOrgId();
            this.getModel().setValue(CREATE_ORG_KEY, createOrgId);
        }

        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // 系统预置的模板，带出原模板的创建组织和控制策略
        String formId = (String) customParams.get("formId"); // 表单标识

        String tplId = (String) customParams.get("tplId"); // 模板id
        if (StringUtils.isNotBlank(formId) && StringUtils.isNotBlank(tplId)) {
            // Loads only the creating organisation and strategy of the managed template entry
            // whose printtplid matches tplId.
            Map<Object, DynamicObject> data = BusinessDataServiceHelper.loadFromCache("bas_manageprinttpl", "createorg.id,ctrlstrategy", new QFilter[]{new QFilter("printtplid.id", "=", tplId)});
            if (data != null && !data.isEmpty() && !CollectionUtils.isEmpty(data.values())) {
                // If several rows match, only the first one returned is used.
                DynamicObject value = data.values().iterator().next();
                Object createOrgId = value.get("createorg.id");
                String strategy = value.getString("ctrlstrategy");
                // The organisation is copied only when the loaded id is a Long, so an absent value
                // keeps the organisation chosen above.
                if (createOrgId instanceof Long) {
                    getModel().setValue(CREATE_ORG_KEY, createOrgId);
                }
                if (StringUtils.isNotBlank(strategy)) {
                    getModel().setValue("ctrlstrategy", strategy);
                }
                // 锁定创建组织和控制策略
                this.getView().setEnable(Boolean.FALSE, "createorg", "ctrlstrategy");
            }
        }
    }

    /**
     * Hides the organisation and strategy fields when isolation is off, matching the early return
     * in afterCreateNewData.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if (!ParamUtils.isTemplateOrgIsolated()) {
            getView().setVisible(Boolean.FALSE, "createorg", "ctrlstrategy");
        }
    }

    /**
     * 关闭时更新打印模版的创建组织和控制策略
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        if (!ParamUtils.isTemplateOrgIsolated()) {
            return;
        }
        // Defaults are the GLOBAL strategy and the current request's organisation, used when the
        // model holds no value.
        String ctrlStrategy = CtrlStrategy.GLOBAL.getValue();
        Object strategyValue = getModel().getValue("ctrlstrategy");
        Object orgValue = getModel().getValue(CREATE_ORG_KEY);
        if (strategyValue != null) {
            ctrlStrategy = strategyValue.toString();
        }
        long createOrg = RequestContext.get().getOrgId();
        if (orgValue != null) {
            // The model value is cast to DynamicObject, and the text of its primary key is parsed
            // to a long.
            createOrg = Long.parseLong(((DynamicObject) orgValue).getPkValue().toString());
        }

        Object source = e.getSource();
        if (source instanceof FormView) {
            try {
                FormView view = (FormView) source;
                // The return data sits in the private field returnToParentData of AbstractFormView
                // and is read by reflection. This happens only when the view's direct superclass
                // is AbstractFormView; otherwise no update is made.
                Class<?> parent = view.getClass().getSuperclass();
                if (parent == AbstractFormView.class) {
                    Field field = parent.getDeclaredField("returnToParentData");
                    ReflectionUtils.makeAccessible(field);
                    Map<String, Object> returnParentData = (Map<String, Object>) field.get(view);
                    String formId = "";
                    // formid takes precedence, and tplId is used only when formid is absent.
                    if (returnParentData != null && returnParentData.get("formid") != null) {
                        formId = returnParentData.get("formid").toString();
                        // The update and the allocation share a separate transaction; on failure
                        // it is marked for rollback so neither write is kept, and the error is
                        // only logged so the close goes on.
                        try (TXHandle requiresNew = TX.requiresNew()) {
                            try {
                                PrintTemplateDataService.updateByFormId(formId, createOrg, ctrlStrategy);
                                PrintTemplateDataService.addAllocateData(formId, ctrlStrategy, createOrg);
                            } catch (Exception err) {
                                requiresNew.markRollback();
                                log.error("更新打印模版数据发生异常回滚", err);
                            }
                        }

                    } else if (returnParentData != null && returnParentData.get("tplId") != null) {
                        // The template id is passed to the same update and allocation calls as a
                        // form id would be.
                        formId = returnParentData.get("tplId").toString();
                        try (TXHandle requiresNew = TX.requiresNew()) {
                            try {
                                PrintTemplateDataService.updateByFormId(formId, createOrg, ctrlStrategy);
                                PrintTemplateDataService.addAllocateData(formId, ctrlStrategy, createOrg);
                            } catch (Exception err) {
                                requiresNew.markRollback();
                                log.error("更新打印模版数据发生异常回滚", err);
                            }
                        }
                    }
                }
            } catch (Exception err) {
                // Reflection, cast or parse errors are logged and do not stop the form from
                // closing.
                log.error("更新打印模版数据发生异常", err);
            }
        }
    }
}
