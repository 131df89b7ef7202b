/*
 * Handles the answer to the print settings prompt. Only when the box with callback id
 * printSettingsTips closes with Yes does it open the print setting form modally over the source
 * view, passing the business form id as the custom parameter "formid". Other ids or answers do
 * nothing.
 */
package kd.bos.form.plugin.print;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListShowParameter;

public class PrintConfirmCallBackListener implements IConfirmCallBack {

  public static final String PRINT_SETTINGS_TIPS = "printSettingsTips";

  @Override
  public void confirmCallBack(MessageBoxClosedEvent event) {
    String callBackId = event.getCallBackId();
    IFormView view = (IFormView) event.getSource();
    if (PRINT_SETTINGS_TIPS.equals(callBackId) && event.getResult() == MessageBoxResult.Yes) {
      FormShowParameter parameter = new FormShowParameter();
      parameter.setFormId("bos_printsetting");
      parameter.getOpenStyle().setShowType(ShowType.Modal);
      FormShowParameter formShowParameter = view.getFormShowParameter();
      String bizFormId;
      // A list view's own form id names the list form, so its bill form id is used instead. Other
      // views pass their form id directly.
      if (formShowParameter instanceof ListShowParameter) {
        ListShowParameter listShowParameter = (ListShowParameter) formShowParameter;
        bizFormId = listShowParameter.getBillFormId();
      } else {
        bizFormId = formShowParameter.getFormId();
      }
      parameter.setCustomParam("formid", bizFormId);
      view.showForm(parameter);
    }
  }
}
