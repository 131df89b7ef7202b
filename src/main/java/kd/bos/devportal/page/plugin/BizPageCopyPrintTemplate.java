/*
 * Provides a dialog that copies an existing print template under a new code and name. The source
 * template is chosen in the bizentity base-data field, whose F7 list only offers print models.
 * Choosing a source, or opening the dialog with a source in its custom params, fills in a
 * suggested code through createNewNumber. On OK, finish checks that a developer is registered and
 * validates the code and name. It may switch the target app to an extension app of the current
 * developer, then calls the print service to copy, logs the operation, and returns the service
 * result to the parent form before closing.
 */
package kd.bos.devportal.page.plugin;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.util.MetaDataUtil;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.PrintServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.log.LogServiceHelper;

public class BizPageCopyPrintTemplate extends AbstractFormPlugin implements BeforeF7SelectListener {
    private final static Log log = LogFactory.getLog(BizPageCopyPrintTemplate.class);
    /**
     * Key of the source-template base-data field; afterCreateNewData also reads a custom param
     * under the same name.
     */
    private static final String KEY_PRINTTPL = "bizentity";
    /**
     * ISV id compared with the current developer's id; it picks the code suffix in createNewNumber
     * and widens the ISV filters in the extension-app lookups.
     */
    private static final String ISV_KINGDEE = "kingdee";
    private static final String KEY_NUMBER = "number";
    /**
     * Resource project passed to every ResManager.loadKDString call in this class.
     */
    private final static String BOS_DEVPORTAL_PLUGIN="bos-devportal-plugin";
    
    @Override
    public void initialize() {
        this.addClickListeners("btncancel","btnok");
        // The control may be absent from the form, so the F7 listener is only attached when it
        // exists.
        BasedataEdit bsdPrintTpl = (BasedataEdit) this.getView().getControl(KEY_PRINTTPL);
        if(bsdPrintTpl != null) {
            bsdPrintTpl.addBeforeF7SelectListener(this);
        }
    }
    
    /**
     * 接收参数：bizentity（源模板）、number（模板编码）
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> configinfo = this.getView().getFormShowParameter().getCustomParams();
        if(configinfo != null) {
            String bizentity = (String)configinfo.get("bizentity");
            String number = (String)configinfo.get("number");
            // A suggested code is derived only when a source template is passed in; otherwise the
            // passed number is shown unchanged.
            if(!StringUtils.isEmpty(bizentity)) {
                number = createNewNumber(number);
            }
            getModel().setValue(KEY_PRINTTPL, bizentity);
            getModel().setValue("number", number);
        }
    }
    
    @Override
    public void click(EventObject evt) {
        Control c = (Control)evt.getSource();
        // The key is lower-cased before matching, so the cases match button keys in any letter
        // case.
        switch(c.getKey().toLowerCase()) {
            case "btncancel": {
                this.getView().close();
                break;
            }
            case "btnok": {
                finish();
                break;
            }
            default: break;
        }
    }
    
    private void finish() {
        // A missing developer registration stops the flow before any field is read or validated.
        String isvName = ISVService.getISVInfo().getName();
        if (isvName == null) {
            this.getView().showErrorNotification(ResManager.loadKDString(
                    "当前数据中心未注册开发商，请用超级用户登录并注册开发商。",
                    "BizPageCopyPrintTemplate_9",BOS_DEVPORTAL_PLUGIN,new Object[0]));
            return;
        }
        
        // The name is copied into a fresh LocaleString; an empty field leaves it empty, and
        // validateNameAndNumber then reports the name as blank.
        ILocaleString objName = (ILocaleString) this.getModel().getValue("name");
        LocaleString name = new LocaleString();
        if (objName != null) {
            name = LocaleString.fromMap(objName);
        }
        
        String number = (String)this.getModel().getValue(KEY_NUMBER);//目标模板编码
        DynamicObject printEntity = (DynamicObject)this.getModel().getValue(KEY_PRINTTPL);//源模板
        // The source is checked before code and name, so a missing source shows only this one
        // message.
        if(printEntity == null) {
            this.getView().showTipNotification(ResManager.loadKDString("“源模板”不能为空。",
                    "BizPageCopyPrintTemplate_0",BOS_DEVPORTAL_PLUGIN,new Object[0]));
            return;
        }
        // Every code and name problem comes back in one string and is shown in a single
        // notification.
        String errorMsg = validateNameAndNumber(number, name);
        if (StringUtils.isNotBlank(errorMsg)) {
            this.getView().showTipNotification(errorMsg);
            return;
        }
        Map<String, Object> configinfo = this.getView().getFormShowParameter().getCustomParams();
        // Target unit and app come from the custom params the parent form passed in.
        String bizUnitId = (String)configinfo.get("bizunitid");
        String bizAppId = (String)configinfo.get("bizappid");
        // 非金蝶且应用不属于当前开发商、也不是扩展应用时，改用该应用的扩展应用
            // 先判断是否已经有扩展APP，有则查询出来使用，没有则创建
        String isv=ISVService.getISVInfo().getId();
        // The app is redirected only when the current developer is not ISV_KINGDEE, does not own
        // the app, and the app is not already an extension app. An existing extension app is
        // reused; otherwise one is created.
        if (!ISV_KINGDEE.equalsIgnoreCase(isv) &&
                !BizAppServiceHelp.getAppIsvByAppId(bizAppId).equals(isv)&&
                !isExtendedAPP(bizAppId,"bos_devportal_bizapp")) {
            String extappid = sourceHasExtendedAPP(bizAppId,"bos_devportal_bizapp");
            if (StringUtils.isEmpty(extappid)) {
                // If creation returns null, bizAppId keeps the original app id and the copy goes
                // there.
                Map<String, Object> extAppInfo = BizAppServiceHelp.createExtAppMetadata(bizAppId,"");
                if (extAppInfo != null) {
                    bizAppId = (String) extAppInfo.get("extappid");
                }
            } else {
                bizAppId = extappid;
            }
        }
        
        // The copy is keyed by the source template's primary key; the returned map carries a
        // boolean "success" and, on failure, a "message".
        Map<String, Object> result = PrintServiceHelper.copyPrintMetadata(printEntity.getPkValue().toString(),
                bizAppId, bizUnitId, number, name);
        boolean isSuccess = (boolean)result.get("success");
        if(!isSuccess) {
            this.getView().showTipNotification(result.get("message").toString());
        }else {
            // 记录操作日志
            try {
                // Logging sits in its own try block, so a logging failure is only written to the
                // log, and the successful copy is still returned and the dialog closed.
                AppLogInfo appLogInfo = new AppLogInfo();
                appLogInfo.setUserID(Long.parseLong(RequestContext.get().getUserId()));
                appLogInfo.setOrgID(RequestContext.get().getOrgId());
                appLogInfo.setClientIP(RequestContext.get().getLoginIP());
                appLogInfo.setOpTime(new Date());
                // The app id for the log is the primary key of the bos_devportal_bizapp row whose
                // number equals this form's app id.
                appLogInfo.setBizAppID(
                        String.valueOf(BusinessDataServiceHelper
                                .loadSingleFromCache(
                                        "bos_devportal_bizapp",
                                        new QFilter[]{new QFilter("number",
                                                "=",
                                                this.getView().getFormShowParameter().getAppId())}
                                ).getPkValue())
                );
                // The business object logged is the bos_entityobject row numbered
                // bas_manageprinttpl.
                appLogInfo.setBizObjID(String.valueOf(BusinessDataServiceHelper.loadSingleFromCache("bos_entityobject",
                        new QFilter[] {new QFilter("number", "=", "bas_manageprinttpl")}).getPkValue()));
                appLogInfo.setClientType(RequestContext.get().getClient());
                appLogInfo.setOpName(ResManager.loadKDString("复制","BizPageCopyPrintTemplate_10"
                        ,BOS_DEVPORTAL_PLUGIN,new Object[0]));
                appLogInfo.setOpDescription(String.format(ResManager.loadKDString("编号%s，复制成功","BizPageCopyPrintTemplate_11"
                        ,BOS_DEVPORTAL_PLUGIN,new Object[0]),number));
                LogServiceHelper.addLog(appLogInfo);
            } catch (Exception exception) {
                log.error("记录操作日志失败：", exception);
            }
            
            // The parent form receives the whole result map from copyPrintMetadata.
            this.getView().returnDataToParent(result);
            this.getView().close();
        }
    }

    /**
     * 校验编码和名称，返回所有错误提示，校验通过时返回空串
     */
    private String validateNameAndNumber(String number, ILocaleString name) {
        MetaDataUtil metaDataUtil = new MetaDataUtil();
        // Messages are appended in turn, each ending in CRLF, so the result can hold one code line
        // and one name line.
        StringBuilder buffer = new StringBuilder();
        String regex = "[a-z0-9_]+";
        
        // The checks form an else-if chain, so at most one code message is given, for the first
        // rule that fails. For example, "Sal_x" fails the pattern, "_sal" passes the pattern but
        // fails the underscore rule, and the duplicate lookup runs only for a well-formed code of
        // 36 characters or fewer.
        if (StringUtils.isBlank(number)) {
            buffer.append(ResManager.loadKDString("“编码”不能为空。\r\n","BizPageCopyPrintTemplate_1"
                    ,BOS_DEVPORTAL_PLUGIN,new Object[0]));
        } else if (number.endsWith("_devportal")) {
            buffer.append(ResManager.loadKDString("为了区分svn脚本文件命名，编码不能以\"_devportal结尾。\"\r\n"
                    ,"BizPageCopyPrintTemplate_2",BOS_DEVPORTAL_PLUGIN,new Object[0]));
        } else if (!Pattern.matches(regex, number)) {
            buffer.append(ResManager.loadKDString("编码必须由小写字母、数字或下划线组成。\r\n","BizPageCopyPrintTemplate_3"
                    ,BOS_DEVPORTAL_PLUGIN,new Object[0]));
        } else if (number.startsWith("_") || number.endsWith("_")) {
            buffer.append(ResManager.loadKDString("编码不能以下划线开头或结尾。\r\n","BizPageCopyPrintTemplate_4"
                    ,BOS_DEVPORTAL_PLUGIN,new Object[0]));
        } else if (number.length() > 36) {
            buffer.append(ResManager.loadKDString("编码长度不能大于36。\r\n","BizPageCopyPrintTemplate_5"
                    ,BOS_DEVPORTAL_PLUGIN,new Object[0]));
        } else if (metaDataUtil.checkNumber(number)) {
            buffer.append(ResManager.loadKDString("您输入的编码已存在，请重新输入。\r\n","BizPageCopyPrintTemplate_6"
                    ,BOS_DEVPORTAL_PLUGIN,new Object[0]));
        }
        
        // The name is checked on its own, after and apart from the code, so both kinds of problem
        // can be reported together.
        if (StringUtils.isBlank(name)) {
            buffer.append(ResManager.loadKDString("“名称”不能为空。\r\n","BizPageCopyPrintTemplate_7"
                    ,BOS_DEVPORTAL_PLUGIN,new Object[0]));
        }else if (metaDataUtil.checkName(name.getLocaleValue())) {
            buffer.append(ResManager.loadKDString("您输入的名称已存在，请重新输入。\r\n","BizPageCopyPrintTemplate_8"
                    ,BOS_DEVPORTAL_PLUGIN,new Object[0]));
        }
        return buffer.toString();
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String property = e.getProperty().getName();
        // Stays null when the source is cleared, so clearing the source also clears the code.
        String number = null;
        if (KEY_PRINTTPL.equals(property)) {
            DynamicObject bizentity = (DynamicObject) this.getModel().getValue(KEY_PRINTTPL);
            if(!ObjectUtils.isEmpty(bizentity)) {
                number = (String)bizentity.get("number");
                number = createNewNumber(number);
            }
            this.getModel().setValue(KEY_NUMBER, number);
        }
    }


    /**
     * 复制模板，为目标模板编码加后缀。非金蝶加 _prt，金蝶加 _prt_s
     * 
     * <pre>
     * 1，  如果是 金蝶， 如果后面追加 _prt, 则 再加上 _s,
     *      其它未以 _s 结尾的打印模板号后面加上 _prt_s,
     * 2，  如果不是 金蝶，未以 _prt 结尾的打印模板号后面加上 _prt
     * </pre>
     */
    public String createNewNumber(String number) {
        String accountIsv = ISVService.getISVInfo().getId();
        // For ISV_KINGDEE the code must end in "_s": "sal_order" becomes "sal_order_prt_s",
        // "sal_order_prt" becomes "sal_order_prt_s", and "x_s" stays as it is.
        if (ISV_KINGDEE.equals(accountIsv)) {
            if (number.endsWith("_prt")) {
                number = number + "_s";
            } else if (!number.endsWith("_s")) {
                number = number + "_prt_s";
            } 
        } else {
            // For other developers the code must end in "_prt": "sal_order" becomes
            // "sal_order_prt", and "sal_order_prt" stays as it is.
            if (!number.endsWith("_prt")) {
                number = number + "_prt";
            } else if (number.endsWith("_s")) {
                number = number.substring(0, number.length() - 2);
            } 
        }
        return number;
    }
    
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        FormShowParameter showParameter = event.getFormShowParameter();
        if (showParameter instanceof ListShowParameter) {
            ListShowParameter listShowParameter = (ListShowParameter)showParameter;
                // 仅显示打印模型
            QFilter f = new QFilter("modeltype", "=", "PrintModel");
            // Only rows whose modeltype is PrintModel are offered in the source-template F7 list.
            listShowParameter.getListFilterParameter().setFilter(f); 
        }
    }
    
    
    /**
     * @return  Array[parentid,type,isv]
     */
    private QFilter[] sourceBeloneToIsv(String sourceId){
        String currentIsv = ISVService.getISVInfo().getId();
        //parentid=id and type=2 and (isv is null or isv=' ' or isv=当前isv)
        QFilter q =new QFilter("parentid", "=", sourceId);
        q =q.and(new QFilter("type", "=", "2"));
        QFilter qIsv=new QFilter("isv", "=",currentIsv);
        // 金蝶是公共ISV。当用户是金蝶时，isv不用是自己的
        if(ISV_KINGDEE.equalsIgnoreCase(currentIsv)){
            // For ISV_KINGDEE, rows whose isv is null or a single space also match, in addition to
            // rows owned by ISV_KINGDEE itself.
            QFilter qIsvNull=new QFilter("isv", "is null", true);
            qIsvNull=qIsvNull.or(new QFilter("isv","="," "));
            qIsv=qIsv.or(qIsvNull);
        }
        // The query applies both filters, so a row must pass the parent and type filter and also
        // the ISV filter.
        QFilter[] filters = { q, qIsv };
        return filters;
    }
    
    /**
     * 判断某个源应用是否已经有扩展应用
     * @param sourceId 源应用表示
     * @return 有则返回其id，没有则返回null
     */
    private String sourceHasExtendedAPP(String sourceId,String entityname){
        String extappid = null;
        QFilter[] filters = sourceBeloneToIsv(sourceId);
        // queryOne gives at most one row, and its id is read as a String, so the first matching
        // extension app is the one reused.
        DynamicObject extAppInfo = QueryServiceHelper.queryOne(entityname, "id", filters);
        if(extAppInfo!=null){
            extappid = (String) extAppInfo.get("id");
        }
        return extappid;
    }
    
    /**
     * Unlike sourceHasExtendedAPP, this matches the app's own id rather than its parent, telling
     * whether the target app is itself an extension app visible to the current developer.
     */
    private boolean isExtendedAPP(String sourceId,String entityname){
        boolean isExtapp = false;
        String currentIsv = ISVService.getISVInfo().getId();
        //id=id and type=2 and (isv is null or isv=' ' or isv=当前isv)
        QFilter qId=new QFilter("id", "=", sourceId);
        QFilter q =new QFilter("type", "=", "2");
        QFilter qIsv=new QFilter("isv", "=",currentIsv);
        // 金蝶是公共ISV。当用户是金蝶时，isv不用是自己的
        if(ISV_KINGDEE.equalsIgnoreCase(currentIsv)){
            QFilter qIsvNull=new QFilter("isv", "is null", true);
            qIsvNull=qIsvNull.or(new QFilter("isv","="," "));
            qIsv=qIsv.or(qIsvNull);
        }
        QFilter[] filters = { q, qIsv, qId };

        // Only existence is checked; no row is loaded.
        isExtapp = QueryServiceHelper.exists(entityname, filters);
        return isExtapp;
        
    }
    
    
}
