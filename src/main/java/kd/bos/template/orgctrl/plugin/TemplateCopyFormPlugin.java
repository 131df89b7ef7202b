/*
 * Handles the form used to copy a print template when templates are isolated by organization. On
 * new data it fills the creation organization, from the page cache or the parent page's cache when
 * there is a parent page, else from the model or the current request; the "new" page-cache flag
 * makes this happen once. After binding it hides the source-template field, and the organization
 * fields when isolation is off. Before closing it reads the returned template id through
 * reflection and, in a new transaction, updates the template's organization and strategy and adds
 * its allocation data.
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
import kd.bos.template.orgctrl.service.PrintTemplateDataService;
import kd.bos.template.orgctrl.utils.CtrlStrategy;
import kd.bos.template.orgctrl.utils.ParamUtils;

public class TemplateCopyFormPlugin extends TemplateBaseFormPlugin {
    private static final Log log = LogFactory.getLog(TemplateCopyFormPlugin.class);

    private static final String CREATE_ORG_KEY="createorg";
    private static final String SOURCE_TEMPLATE_KEY = "oritpl";
    private static final String NEW_FLAG_KEY = "new";
    @Override
    public void afterCreateNewData(final EventObject e){

        if (!ParamUtils.isTemplateOrgIsolated()) {
            return;
        }

        // Fetched without plugins, only to read the parent page's cache.
        IFormView parentView = getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
        String createOrg ;
        String newOrgValue = this.getPageCache().get("newOrgValue");
        // 复制打印模版时
        if(parentView!=null){
            // A value in "newOrgValue" wins over the parent's "createOrg".
            if(StringUtils.isEmpty(newOrgValue)){
                IPageCache pageCache = parentView.getService(IPageCache.class);
                createOrg = pageCache.get("createOrg");
            }else{
                createOrg = newOrgValue;
                // 清除新标，以便下面重新给创建组织赋值
                this.getPageCache().put("new", null);
            }
        }else{
            if(this.getModel().getValue(CREATE_ORG_KEY) instanceof DynamicObject){
                createOrg = ((DynamicObject) this.getModel().getValue(CREATE_ORG_KEY)).getPkValue().toString();
            }else {
                //获取当前组织
                createOrg = Long.toString(RequestContext.getOrCreate().getOrgId());
            }
        }
        // Any blank result, including a blank value from a parent cache, falls back to the
        // request's organization.
        if(StringUtils.isBlank(createOrg)){
            // 获取当前组织
            createOrg = Long.toString(RequestContext.getOrCreate().getOrgId());
        }
        long createOrgId = Long.parseLong(createOrg);

        // The flag is set the first time, so later calls leave the organization alone unless the
        // flag was cleared above.
        if (this.getPageCache().get(NEW_FLAG_KEY) == null) {
           this.getPageCache().put(NEW_FLAG_KEY, "true"); // 打新标
            this.getModel().setValue(CREATE_ORG_KEY, createOrgId);
        }
    }

    @Override
    public void afterBindData(final EventObject e){
        super.afterBindData(e);
        this.getView().setVisible(Boolean.FALSE, new String[]{SOURCE_TEMPLATE_KEY});

        if (!ParamUtils.isTemplateOrgIsolated()) {
            this.getView().setVisible(Boolean.FALSE, new String[]{CREATE_ORG_KEY, "ctrlstrategy"});
        }
    }


    @Override
    public void beforeClosed(final BeforeClosedEvent e){

        super.beforeClosed(e);

        if (!ParamUtils.isTemplateOrgIsolated()) {
            return;
        }

        // 获取当前组织和控制策略
        Object strategyValue = this.getModel().getValue("ctrlstrategy");
        Object orgValue = this.getModel().getValue(CREATE_ORG_KEY);

        // Defaults are the global strategy and the request's organization, each replaced by the
        // model's value when one is set; with both fields empty the template is saved under GLOBAL
        // and the current org id.
        String ctrlStrategy = CtrlStrategy.GLOBAL.getValue();

        long createOrg = RequestContext.get().getOrgId();

        ctrlStrategy = strategyValue != null ? strategyValue.toString() : ctrlStrategy;
        createOrg = orgValue != null ? Long.parseLong(((DynamicObject) orgValue).getPkValue().toString()) : createOrg;


        Object formView = e.getSource();

        // 直接获取父类 AbstractFormView 类中的字段
        if (formView instanceof FormView) {
            // The returned data is a private field of AbstractFormView read by reflection, so only
            // a view whose direct superclass is AbstractFormView is handled; any other view
            // returns without updating.
            try {
                FormView view = (FormView) formView;
                Class<?> parent = view.getClass().getSuperclass();
                if (parent != AbstractFormView.class) {
                    return;
                }
                Field field = parent.getDeclaredField("returnToParentData");
                ReflectionUtils.makeAccessible(field);
                Map<String, Object> returnParentData = (Map<String, Object>) field.get(view);

                if (null == returnParentData) {
                    return;
                }

                // The template id is taken from "id", then "bizpageid", then "tplId", the first
                // non-blank one winning.
                Object formId = returnParentData.get("id");

                if (StringUtils.isBlank(formId)) {
                    formId = returnParentData.get("bizpageid");
                }

                if (StringUtils.isBlank(formId)) {
                    formId = returnParentData.get("tplId");
                }

                if (StringUtils.isBlank(formId)) {
                    log.error("复制打印模版数据返回的formId为空");
                } else {
                    // Both updates run in their own new transaction; on failure it is marked for
                    // rollback and the error only logged, so the form still closes and neither
                    // change is kept.
                    try (TXHandle txHandle = TX.requiresNew()) {
                        try {
                            PrintTemplateDataService.updateByFormId(formId.toString(), createOrg, ctrlStrategy);
                            PrintTemplateDataService.addAllocateData(formId.toString(), ctrlStrategy, createOrg);
                        } catch (Exception error) {
                            txHandle.markRollback();
                            log.error("复制打印模版数据发生异常回滚", error);
                        }
                    }
                }
            }catch(Exception err){
                // Reflection or lookup errors are logged and not rethrown, so closing goes on.
                log.error("复制打印模版数据发生异常", err);
            }

    }

    }


}
