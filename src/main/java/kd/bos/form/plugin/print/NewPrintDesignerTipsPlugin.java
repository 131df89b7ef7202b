/*
 * Handles the confirm button on a tips dialog by saving a per-user setting, then opening the print
 * template management list in a new main tab of the parent page and closing the dialog.
 * registerListener binds the button, and click does the work in a fixed order: save the setting,
 * build and show the list, push the parent's actions, close.
 */
package kd.bos.form.plugin.print;

import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

public class NewPrintDesignerTipsPlugin extends AbstractFormPlugin {

  private static final String BTN_OK = "btnok";
  private static final String SHOWTIPSKEY = "ShowNewPrintDesignerTipsKey";
  private static final String SHOWTIPS = "ShowNewPrintDesignerTips";

  @Override
  public void registerListener(EventObject evt) {
    this.addClickListeners(new String[] {BTN_OK});
  }

  @Override
  public void click(EventObject evt) {
    Button btn = (Button) evt.getSource();
    if (BTN_OK.equals(btn.getKey())) {
      long userId = RequestContext.get().getCurrUserId();
      // The fixed value goes under the fixed key for the current user only, so other users keep
      // their own setting.
      UserConfigServiceHelper.setSetting(userId, SHOWTIPSKEY, SHOWTIPS);
      IFormView parentView =
          getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
      ListShowParameter parameter = new ListShowParameter();
      parameter.setBillFormId("bos_manageprinttpl");
      parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
      // The app's menu entry for the management list supplies part of the new tab's page id.
      List<AppMenuInfo> apps =
          AppMetadataCache.getAppMenusInfoByAppId(getView().getFormShowParameter().getAppId());
      AppMenuInfo ami = null;
      for (AppMenuInfo app : apps) {
        if (!"bos_manageprinttpl".equals(app.getFormId())) {
          continue;
        }
        ami = app;
        break;
      }
      if (ami != null) {
        // The page id is the menu id joined to the main view's page id, e.g. menu "m1" and main
        // page "p9" give "m1p9". With no matching menu the page id is left unset.
        parameter.setPageId(ami.getId() + getView().getMainView().getPageId());
      }
      parentView.showForm(parameter);
      // The form is shown on the parent view, so its pending actions are sent through this view
      // before the dialog is closed.
      getView().sendFormAction(parentView);
      getView().close();
    }
  }
}
