/*
 * Stores a per-user printer name. On new data the saved setting, if not blank, fills the printer
 * name field. The save button writes the field back under the same setting key and reports success
 * or failure with a notification.
 */
package kd.bos.designer.property.print;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

public class PrinterSettingPlugin extends AbstractFormPlugin {
	
	private final static String BTN_SAVE = "btnsave";
	private final static String PRINTER_NAME = "printername";
	// 当前请求的用户
	private final Long USER_ID = Long.valueOf(RequestContext.get().getUserId());
	private final static String SETTING_KEY = "54printersetting";
    
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button save = (Button) getView().getControl(BTN_SAVE);
        save.addClickListener(this);
    }
    
    //获取用户默认打印设备
    public void afterCreateNewData(EventObject e) {
    	String setting = UserConfigServiceHelper.getSetting(USER_ID, SETTING_KEY);
    	if (StringUtils.isNotBlank(setting)) {
    		getModel().setValue(PRINTER_NAME, setting);
    	}
    }
    
    public void click(EventObject evt) {
    	Control source = (Control) evt.getSource();
    	if (BTN_SAVE.equals(source.getKey())) {
    		saveSetting();
    	}
    }

	private void saveSetting() {
		// The field value goes through String.valueOf, so whatever the model holds is saved in its
		// string form.
		boolean result = UserConfigServiceHelper.setSetting(USER_ID, SETTING_KEY, String.valueOf(getModel().getValue(PRINTER_NAME)));
		// Only setSetting's boolean result decides between the success and error message.
		if (result) {
			getView().showSuccessNotification(ResManager.loadKDString("保存成功", "PrinterSettingPlugin_0", "bos-designer-plugin", new Object[0]));
		}else {
			getView().showErrorNotification(ResManager.loadKDString("保存失败", "PrinterSettingPlugin_1", "bos-designer-plugin", new Object[0]));
		}
	}
    
}
