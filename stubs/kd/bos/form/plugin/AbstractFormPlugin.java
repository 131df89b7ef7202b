// Stand-in for the host platform's AbstractFormPlugin: base of form plug-ins (view, model, page cache, empty event methods).
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;

public abstract class AbstractFormPlugin implements IFormPlugin, ClickListener, ItemClickListener {
    private IFormView view;

    public AbstractFormPlugin() {
    }

    @Override
    public void setView(IFormView view) { this.view = view; }

    @Override
    public IFormView getView() { return view; }

    public IDataModel getModel() { return view == null ? null : view.getModel(); }

    public IPageCache getPageCache() { return view == null ? null : view.getPageCache(); }

    public <T extends Control> T getControl(String key) { return view.getControl(key); }

    /** Registers this plug-in as click listener of the controls. */
    public void addClickListeners(String... keys) {
        for (String k : keys) view.getControl(k).addClickListener(this);
    }

    /** Registers this plug-in as item click listener of the toolbars. */
    public void addItemClickListeners(String... keys) {
        for (String k : keys) view.getControl(k).addItemClickListener(this);
    }

    @Override
    public void initialize() {}
    @Override
    public void registerListener(EventObject e) {}
    @Override
    public void createNewData(BizDataEventArgs e) {}
    @Override
    public void afterCreateNewData(EventObject e) {}
    @Override
    public void beforeBindData(EventObject e) {}
    @Override
    public void afterBindData(EventObject e) {}
    @Override
    public void propertyChanged(PropertyChangedArgs e) {}
    @Override
    public void beforeItemClick(BeforeItemClickEvent e) {}
    @Override
    public void itemClick(ItemClickEvent e) {}
    @Override
    public void beforeClick(BeforeClickEvent e) {}
    @Override
    public void click(EventObject e) {}
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {}
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {}
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {}
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {}
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {}
    @Override
    public void beforeClosed(BeforeClosedEvent e) {}
    @Override
    public void onGetControl(OnGetControlArgs e) {}
}
