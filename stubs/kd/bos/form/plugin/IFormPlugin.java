// Stand-in for the host platform's IFormPlugin: the events a form plug-in receives.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;

public interface IFormPlugin {
    void setView(IFormView view);
    IFormView getView();
    default void initialize() {}
    default void registerListener(EventObject e) {}
    default void createNewData(BizDataEventArgs e) {}
    default void afterCreateNewData(EventObject e) {}
    default void beforeBindData(EventObject e) {}
    default void afterBindData(EventObject e) {}
    default void propertyChanged(PropertyChangedArgs e) {}
    default void beforeItemClick(BeforeItemClickEvent e) {}
    default void itemClick(ItemClickEvent e) {}
    default void click(EventObject e) {}
    default void beforeF7Select(BeforeF7SelectEvent e) {}
    default void closedCallBack(ClosedCallBackEvent e) {}
    default void confirmCallBack(MessageBoxClosedEvent e) {}
    default void beforeDoOperation(BeforeDoOperationEventArgs e) {}
    default void afterDoOperation(AfterDoOperationEventArgs e) {}
    default void beforeClosed(BeforeClosedEvent e) {}
    default void onGetControl(OnGetControlArgs e) {}
}
