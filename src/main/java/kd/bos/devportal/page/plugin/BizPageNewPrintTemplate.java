/*
 * Drives the dialog for creating a print template page. On creation it fills name, number and
 * business entity from the caller's custom parameters; for a PrintModel it derives the number from
 * the entity, and picking another entity recomputes it the same way. The OK button takes the form
 * values, resolves the entity's app and unit, and passes them by reflection to a static
 * buildNewPage helper. On success it writes an operation log, and unless the result holds an ISV
 * check result it returns the result map to the parent and closes.
 */
package kd.bos.devportal.page.plugin;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;

import org.apache.commons.beanutils.MethodUtils;

/**
 * 新建业务页面表单开发插件
 *
 */
public class BizPageNewPrintTemplate extends AbstractFormPlugin implements ClickListener, BeforeF7SelectListener {

	/**
	 * Control keys and keys shared by the caller's custom parameters, the model fields and the map
	 * sent to buildNewPage.
	 */
	public static final String BTN_LAST = "btnlast";
	public static final String BTN_OK = "btnok";
	public static final String BIZ_ENTITY = "bizentity";
	public static final String BIZ_APPID = "bizappid";
	public static final String BIZ_UNITID = "bizunitid";
	public static final String NAME = "name";
	public static final String NUMBER = "number";
	/**
	 * ISV id compared case-insensitively in CreateNewNumber to choose between the two numbering
	 * schemes.
	 */
	public static final String ISV_KINGDEE = "kingdee";

	private static final String MODELTYPE = "modeltype";
	private static final Log log = LogFactory.getLog(BizPageNewPrintTemplate.class);

	@Override
	public void registerListener(EventObject e) {
		// Both buttons are registered, but click only reacts to BTN_OK.
		this.addClickListeners(new String[] { BTN_LAST, BTN_OK });
		// The bizentity picker is routed to beforeF7Select so its list opens under the caller's
		// current node.
		BasedataEdit bsdPrintTpl = (BasedataEdit)this.getView().getControl(BIZ_ENTITY);
		bsdPrintTpl.addBeforeF7SelectListener(this);
	}

	/**
	 * 表单初始化时设置数据 传入isprinttemplate时隐藏"上一步"按钮，否则资源不属于当前开发商时隐藏"确定"按钮
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		Map<String, Object> configInfo = this.getView().getFormShowParameter().getCustomParams();
		// bizappid must be present in the custom parameters, since toString is called on it
		// directly.
		String bizAppId = configInfo.get(BIZ_APPID).toString();
		ILocaleString name = (ILocaleString) configInfo.get(NAME);
		String number = (String) configInfo.get(NUMBER);
		String bizentity = (String) configInfo.get(BIZ_ENTITY);
		String modelType = (String) configInfo.get(MODELTYPE);
		Object isPrintTemplate = configInfo.get("isprinttemplate");
		// For a PrintModel the entity key replaces the caller's number and gets the print suffix;
		// an empty entity leaves the number empty. Other model types keep the caller's number.
		if("PrintModel".equals(modelType)) {
			number=bizentity;
			if (!StringUtils.isEmpty(bizentity)) {
				number = CreateNewNumber(number);
			}
		}
		this.getModel().setValue(NAME, name);
		this.getModel().setValue(NUMBER, number);
		this.getModel().setValue(BIZ_ENTITY, bizentity);
		if(!ObjectUtils.isEmpty(isPrintTemplate)) {
			getView().setVisible(false, new String[] { "btnlast" });
		}else {
			if (!checkResourceBelongsToCurDeveloper(bizAppId)) {
				getView().setVisible(false, new String[] { "btnok" });
			}
		}
	}
	
	
	/**
	 * Adds a print suffix to a number, by a scheme that depends on the current ISV. For kingdee:
	 * "sal_order" gives "sal_order_prt_s", "sal_order_prt" gives "sal_order_prt_s", and "x_s" is
	 * returned unchanged. For any other ISV: "sal_order" gives "sal_order_prt", "x_prt" is
	 * unchanged, and "x_prt_s" drops its last two characters to become "x_prt". The number must
	 * not be null.
	 */
	public String CreateNewNumber(String number) {
		String accountIsv = ISVService.getISVInfo().getId();
		if (ISV_KINGDEE.equalsIgnoreCase(accountIsv)) {
			if (number.endsWith("_prt")) {
				return number + "_s";
			} else if (number.endsWith("_s")) {
				return number;
			}
			return number + "_prt_s";
		}
		
		if (number.endsWith("_prt")) {
			return number;
		} else if (number.endsWith("_s")) {
			return number.substring(0, number.length() - 2);
		}
		return number + "_prt";
	}

	@Override
	public void click(EventObject evt) {
		Control c = (Control) evt.getSource();
		String key = c.getKey().toLowerCase();
		if (key.equals(BTN_OK)) {
			this.finish();
		}
	}

	/**
	 * 点击确定按钮执行的逻辑
	 */
	private void finish() {
		// Nothing is read or created while the environment reports a deployment in progress.
		if(EnvTypeHelper.isDeploying()) {
			String msg = ResManager.loadKDString("平台正在进行系统升级，暂不允许进行此操作，请稍后再试。", "MainPlugin_8", "bos-designer-plugin");
			this.getView().showErrorNotification(msg);
			return;
		}
		Map<String, Object> configInfo = this.getView().getFormShowParameter().getCustomParams();
		ILocaleString name = (ILocaleString) this.getModel().getValue(NAME);
		String number = (String) this.getModel().getValue(NUMBER);
		String modelType = (String)configInfo.get(MODELTYPE);
		boolean isPrintTemplate =false;
		// The print flag is set only for a modelType of "PrintModel", compared case-insensitively
		// here but case-sensitively in afterCreateNewData and propertyChanged.
		if(StringUtils.isNotBlank(modelType)&&"PrintModel".equalsIgnoreCase(modelType))
			isPrintTemplate = true;
		DynamicObject layoutEntity = (DynamicObject) this.getModel().getValue(BIZ_ENTITY);
		if (layoutEntity == null) {
			this.getView().showTipNotification(ResManager.loadKDString("“业务实体”不能为空！", "BizPageNewPrintTemplate_0", "bos-devportal-plugin"));
			return;
		}
		// The entity's dentityid is the form metadata id. The app id is taken from that metadata,
		// not from the custom parameters, and the unit is found through the unit relation table.
		String layoutEntityId = (String) layoutEntity.get("dentityid");
		FormMetadata formMeta = (FormMetadata) MetadataDao.readMeta(layoutEntityId, MetaCategory.Form);
		String bizAppId = formMeta.getBizappId();
		String bizUnitId = this.getUnitId(layoutEntityId);
		// Request map for buildNewPage: the typed number becomes the page id, and isprint is
		// always true.
		Map<String, Object> map = new HashMap<>();
		map.put("entityId", layoutEntityId);
		map.put("id", number);
		map.put(NAME, name);
		map.put(BIZ_APPID, bizAppId);
		map.put(BIZ_UNITID, bizUnitId);
		map.put("isprint", Boolean.TRUE);
		map.put("modelType", modelType);
		Map<String, Object> message = buildNewPage(map, bizAppId, bizUnitId, this.getView(), isPrintTemplate);
		// Success requires a non-blank success entry, and that entry is cast to Boolean.
		if (StringUtils.isNotBlank(message.get("success")) && ((Boolean) message.get("success")).booleanValue()) {
			// The log records the user, org, IP, time, the app found by the show parameter's app
			// id, and the bas_manageprinttpl entity object. Any exception while logging is caught
			// and ignored, so the dialog still returns.
			try {
				AppLogInfo appLogInfo = new AppLogInfo();
				appLogInfo.setUserID(Long.parseLong(RequestContext.get().getUserId()));
				appLogInfo.setOrgID(RequestContext.get().getOrgId());
				appLogInfo.setClientIP(RequestContext.get().getLoginIP());
				appLogInfo.setOpTime(new Date());
				DynamicObject bizApp = BusinessDataServiceHelper.loadSingleFromCache("bos_devportal_bizapp",
						new QFilter[] { new QFilter("number", "=", this.getView().getFormShowParameter().getAppId()) });
				appLogInfo.setBizAppID(String.valueOf(bizApp.getPkValue()));
				DynamicObject bizObj = BusinessDataServiceHelper.loadSingleFromCache("bos_entityobject",
						new QFilter[] { new QFilter("number", "=", "bas_manageprinttpl") });
				appLogInfo.setBizObjID(String.valueOf(bizObj.getPkValue()));
				appLogInfo.setClientType(RequestContext.get().getClient());
				appLogInfo.setOpName(ResManager.loadKDString("新增", "BizPageNewPrintTemplate_1", "bos-devportal-plugin"));
				appLogInfo.setOpDescription(
						String.format(ResManager.loadKDString("编号%s，新增成功", "BizPageNewPrintTemplate_2", "bos-devportal-plugin"), number));
				LogServiceHelper.addLog(appLogInfo);
				
			} catch (Exception e) {
			}
		}
		// A non-blank isvcheckresult keeps the dialog open. Otherwise the whole result map goes
		// back to the parent, even the empty map a failed call produces.
		if (StringUtils.isBlank(message.get("isvcheckresult"))) {
			getView().returnDataToParent(message);
			this.getView().close();
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String property = e.getProperty().getName();
		String number = null;
		Map<String, Object> configInfo = this.getView().getFormShowParameter().getCustomParams();
		String modelType = (String)configInfo.get(MODELTYPE);
		if (BIZ_ENTITY.equals(property)) {
			if("PrintModel".equals(modelType)) {
				DynamicObject bizentity= (DynamicObject) this.getModel().getValue(BIZ_ENTITY);
				if(bizentity == null) {
					return;
				}
				number=(String) bizentity.get("number");
				if (!ObjectUtils.isEmpty(bizentity)) {
				    number=CreateNewNumber(number);
				}
			}
			this.getModel().setValue(NUMBER, number);
		}
	}
	
	/**
	 * Passes the current node id to the picker list unchanged. It also becomes the tree root id
	 * with every "app_" and "cloud_" removed, e.g. "app_123" gives "123". currentNodeId must be
	 * present when the picker is a list.
	 */
	public void beforeF7Select(BeforeF7SelectEvent event) {
		FormShowParameter showParameter = event.getFormShowParameter();
		Map<String, Object> configInfo = this.getView().getFormShowParameter().getCustomParams();
		String currentNodeId = (String)configInfo.get("currentNodeId");
		if (showParameter instanceof ListShowParameter) {
			ListShowParameter listShowParameter = (ListShowParameter)showParameter;
			listShowParameter.setCustomParam("currentNodeId", currentNodeId);
			String curNodeId=currentNodeId.replace("app_", "");
			curNodeId=curNodeId.replace("cloud_", "");
			listShowParameter.setCustomParam("treeRootNodeId", curNodeId);
		}
	}

	/**
	 * 获取单据的业务单元
	 */
	private String getUnitId(String fromId){
		// Returns the bizunit of the form's unit relation row, or "" when the form has no such
		// row.
		QFilter qFormId = new QFilter("form", "=", fromId);
		DynamicObject pageRelInfo = QueryServiceHelper.queryOne("bos_devportal_unitrelform", "bizapp,bizunit",
				new QFilter[] { qFormId });
		if (StringUtils.isBlank(pageRelInfo)) {
			return "";
		}
		String unitId = pageRelInfo.getString("bizunit");
		return unitId;
	}
	
	/**
	 * Loads DevportalUtil by name through TypesContainer and calls its static buildNewPage with
	 * the five arguments. Any failure is logged and an empty map is returned, which finish treats
	 * as not successful.
	 */
	private Map<String, Object> buildNewPage(Map<String, Object> map,String bizAppId, String bizUnitId, IFormView view ,boolean isPrintTemplate) {
		String className = "kd.bos.devportal.util.DevportalUtil";
		try
		{
			Class<?> factory = TypesContainer.getOrRegister(className);
		    Object[] params = { map, bizAppId, bizUnitId, view, isPrintTemplate };
		    return (Map<String,Object>)MethodUtils.invokeStaticMethod(factory, "buildNewPage", params);
		}
		catch (Exception e){
			log.error(e.getMessage());
		}
		return Collections.emptyMap();
	}
	
	/**
	 * 验证应用是否属于当前开发商
	 */
	private boolean checkResourceBelongsToCurDeveloper(String bizAppId) {
		// A blank app id counts as not belonging. Otherwise the app's ISV must equal the current
		// ISV id.
		return (StringUtils.isBlank(bizAppId)) ? false : getIsvByAppId(bizAppId).equals(getDeveloperInfo());
	}

	private String getIsvByAppId(String bizAppId) {
		return AppMetaServiceHelper.getIsvByAppId(bizAppId);
	}

	private static String getDeveloperInfo() {
		return ISVService.getISVInfo().getId();
	}
}
