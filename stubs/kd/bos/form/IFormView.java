// Stand-in for the host platform's IFormView: what a plug-in can ask of its form.
package kd.bos.form;

import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

/**
 * Only part of the host's IFormView is declared here, so a plug-in calling other view methods will
 * not compile against this stub.
 */
public interface IFormView {
    String getPageId();
    String getEntityId();
    FormShowParameter getFormShowParameter();
    IDataModel getModel();
    IPageCache getPageCache();
    <T extends Control> T getControl(String key);
    <T> T getService(Class<T> type);

    IFormView getParentView();
    IFormView getMainView();
    IFormView getView(String pageId);
    IFormView getViewNoPlugin(String pageId);

    void showForm(FormShowParameter parameter);
    void showMessage(String msg);
    void showMessage(String msg, String detail, MessageTypes type);
    void showMessage(String msg, List<MessageBoxLink> links, MessageTypes type, ConfirmCallBackListener listener);
    void showErrMessage(String msg, String detail);
    void showTipNotification(String msg);
    void showTipNotification(String msg, Integer delay);
    void showErrorNotification(String msg);
    void showSuccessNotification(String msg);
    void showSuccessNotification(String msg, Integer delay);
    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);
    void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);
    void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener,
            Map<Integer, String> btnNames);
    void showConfirm(String msg, List<MessageBoxLink> links, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener, Map<Integer, String> btnNames);
    void showPictureView(String[] urls, int index);

    void returnDataToParent(Object data);
    void close();
    void openUrl(String url);
    void download(String url);
    void previewAttachment(Map<String, Object> attachment);
    void setVisible(Boolean visible, String... keys);
    void setEnable(Boolean enable, String... keys);
    void setEnable(Boolean enable, int row, String... keys);
    void updateView();
    void updateView(String key);
    void updateView(String key, int row);
    void updateControlMetadata(String key, Map<String, Object> metadata);
    void sendFormAction(IFormView view);
    OperationResult invokeOperation(String operateKey);
}
