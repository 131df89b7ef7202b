// Stand-in for the host platform's form view base: holds the page state and records what a plug-in asks of the UI.
package kd.bos.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.PageCache;

public abstract class AbstractFormView implements IFormView {
    private static final AtomicLong PAGE_SEQ = new AtomicLong();

    /** A confirm box the plug-in asked for. */
    public static class Confirm {
        public final String message;
        public final MessageBoxOptions options;
        public final ConfirmTypes types;
        public final ConfirmCallBackListener listener;
        public final Map<Integer, String> btnNames;
        public final List<MessageBoxLink> links;

        Confirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener,
                Map<Integer, String> btnNames, List<MessageBoxLink> links) {
            this.message = message;
            this.options = options;
            this.types = types;
            this.listener = listener;
            this.btnNames = btnNames;
            this.links = links;
        }
    }

    protected FormShowParameter showParameter;
    protected IDataModel model;
    protected final PageCache pageCache = new PageCache();
    protected final ClientViewProxy clientProxy = new ClientViewProxy(this);
    protected final FormViewPluginProxy pluginProxy = new FormViewPluginProxy();
    protected final Map<String, Control> controls = new LinkedHashMap<>();
    protected final Map<String, FormOperate> operations = new LinkedHashMap<>();
    protected final Map<Class<?>, Object> services = new LinkedHashMap<>();
    private Map<String, Object> returnToParentData;
    private Object returnData;
    private boolean closed;

    protected final List<FormShowParameter> shownForms = new ArrayList<>();
    protected final List<String> messages = new ArrayList<>();
    protected final List<String> tipNotifications = new ArrayList<>();
    protected final List<String> errorNotifications = new ArrayList<>();
    protected final List<String> successNotifications = new ArrayList<>();
    protected final List<Confirm> confirms = new ArrayList<>();
    protected final List<String> openedUrls = new ArrayList<>();
    protected final List<String> downloads = new ArrayList<>();
    protected final List<Map<String, Object>> previewedAttachments = new ArrayList<>();
    protected final List<String[]> pictureViews = new ArrayList<>();
    protected final List<String> updatedViews = new ArrayList<>();
    protected final List<String> invokedOperations = new ArrayList<>();
    protected final List<IFormView> sentActionsTo = new ArrayList<>();
    protected final Map<String, Boolean> visibles = new LinkedHashMap<>();
    protected final Map<String, Boolean> enables = new LinkedHashMap<>();
    protected final Map<String, Map<String, Object>> controlMetadata = new LinkedHashMap<>();

    protected AbstractFormView() {
        this(new FormShowParameter());
    }

    protected AbstractFormView(FormShowParameter parameter) {
        showParameter = parameter == null ? new FormShowParameter() : parameter;
        if (showParameter.getPageId() == null) {
            showParameter.setPageId("page" + PAGE_SEQ.incrementAndGet());
        }
        model = new FormDataModel(this);
        SessionManager.getCurrent().register(this);
    }

    // ---- host side: plug-ins, controls, operations, events ----

    public void addPlugin(IFormPlugin plugin) {
        plugin.setView(this);
        pluginProxy.getPlugIns().add(plugin);
    }

    public List<IFormPlugin> getPlugins() { return pluginProxy.getPlugIns(); }

    public <T extends Control> T addControl(T control) {
        control.setView(this);
        controls.put(control.getKey(), control);
        return control;
    }

    public void setModel(IDataModel model) { this.model = model; }

    /** The control with that key, or null when the form has none (getControl makes a plain one). */
    public Control findControl(String key) { return controls.get(key); }

    /** Makes getService(type) answer this object (e.g. a list controller for IFormController). */
    public void putService(Class<?> type, Object service) { services.put(type, service); }

    public void registerOperation(String operateKey, FormOperate operate) {
        if (operate.getOperateKey() == null) operate.setOperateKey(operateKey);
        operations.put(operateKey, operate);
    }

    /** Fires the opening events in the host's order. */
    public void open() {
        EventObject e = new EventObject(this);
        for (IFormPlugin p : getPlugins()) p.initialize();
        for (IFormPlugin p : getPlugins()) p.registerListener(e);
        kd.bos.entity.datamodel.events.BizDataEventArgs be = new kd.bos.entity.datamodel.events.BizDataEventArgs();
        for (IFormPlugin p : getPlugins()) p.createNewData(be);
        if (be.getDataEntity() != null && model instanceof FormDataModel) ((FormDataModel) model).setDataEntity(be.getDataEntity());
        for (IFormPlugin p : getPlugins()) p.afterCreateNewData(e);
        for (IFormPlugin p : getPlugins()) p.beforeBindData(e);
        for (IFormPlugin p : getPlugins()) p.afterBindData(e);
    }

    /** Clicks a control: tells the click listeners registered on it (beforeClick, then click unless cancelled). */
    public void fireClick(String key) {
        Control c = getControl(key);
        kd.bos.form.control.events.BeforeClickEvent be = new kd.bos.form.control.events.BeforeClickEvent(c, false);
        for (ClickListener l : new ArrayList<>(c.getClickListeners())) l.beforeClick(be);
        if (be.isCancel()) return; // a listener cancelled the click before it happened
        for (ClickListener l : new ArrayList<>(c.getClickListeners())) l.click(new EventObject(c));
    }

    /** Clicks a toolbar item: tells the item click listeners of the toolbars (every plug-in when none registered). */
    public void fireItemClick(String itemKey, String operationKey) {
        java.util.Set<ItemClickListener> ls = new java.util.LinkedHashSet<>();
        for (Control c : controls.values()) ls.addAll(c.getItemClickListeners());
        if (ls.isEmpty()) ls.addAll(getPlugins().stream().filter(p -> p instanceof ItemClickListener)
                .map(p -> (ItemClickListener) p).collect(java.util.stream.Collectors.toList()));
        ItemClickEvent e = new ItemClickEvent(this, itemKey, operationKey);
        for (ItemClickListener l : ls) l.itemClick(e);
        if (ls.isEmpty()) for (IFormPlugin p : getPlugins()) p.itemClick(e);
    }

    /** A basedata picker is about to open: tells the F7 listeners of the field (every plug-in when none registered). */
    public BeforeF7SelectEvent fireBeforeF7Select(String key, int row, FormShowParameter listParameter) {
        Control c = controls.get(key);
        List<BeforeF7SelectListener> ls = c instanceof BasedataEdit ? ((BasedataEdit) c).getBeforeF7SelectListeners() : List.of();
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(c == null ? this : c,
                new kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty(key, Object.class, null), row, listParameter);
        if (ls.isEmpty()) for (IFormPlugin p : getPlugins()) p.beforeF7Select(e);
        else for (BeforeF7SelectListener l : new ArrayList<>(ls)) l.beforeF7Select(e);
        return e;
    }

    /** Answers the last confirm box asked for. */
    public void fireConfirm(MessageBoxResult result) {
        Confirm c = confirms.get(confirms.size() - 1);
        answer(c.listener, result);
    }

    public void answer(ConfirmCallBackListener l, MessageBoxResult result) {
        if (l == null) return;
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, l.getCallBackId(), result);
        Object h = l.getHandler();
        if (h instanceof FormOperate) {
            if (result == MessageBoxResult.Yes || result == MessageBoxResult.OK) ((FormOperate) h).rerunAfterConfirm(l.getOperateOption());
        } else if (h instanceof IConfirmCallBack) ((IConfirmCallBack) h).confirmCallBack(e);
        else if (h instanceof IFormPlugin) ((IFormPlugin) h).confirmCallBack(e);
        else for (IFormPlugin p : getPlugins()) p.confirmCallBack(e);
    }

    /** Tells this view's plug-ins that a child form closed. */
    public void fireClosedCallBack(String actionId, Object returnData) {
        ClosedCallBackEvent e = new ClosedCallBackEvent(this, actionId, returnData);
        for (IFormPlugin p : getPlugins()) p.closedCallBack(e);
    }

    // ---- recorded UI effects ----

    public List<FormShowParameter> getShownForms() { return shownForms; }
    public FormShowParameter getLastShownForm() { return shownForms.isEmpty() ? null : shownForms.get(shownForms.size() - 1); }
    public List<String> getMessages() { return messages; }
    public List<String> getTipNotifications() { return tipNotifications; }
    public List<String> getErrorNotifications() { return errorNotifications; }
    public List<String> getSuccessNotifications() { return successNotifications; }
    public List<Confirm> getConfirms() { return confirms; }
    public List<String> getOpenedUrls() { return openedUrls; }
    public List<String> getDownloads() { return downloads; }
    public List<Map<String, Object>> getPreviewedAttachments() { return previewedAttachments; }
    public List<String[]> getPictureViews() { return pictureViews; }
    public List<String> getUpdatedViews() { return updatedViews; }
    public List<String> getInvokedOperations() { return invokedOperations; }
    public List<IFormView> getSentActionsTo() { return sentActionsTo; }
    public Map<String, Boolean> getVisibles() { return visibles; }
    public Map<String, Boolean> getEnables() { return enables; }
    public Boolean getVisible(String key) { return visibles.get(key); }
    public Boolean getEnable(String key) { return enables.get(key); }
    public Map<String, Map<String, Object>> getControlMetadata() { return controlMetadata; }
    public Object getReturnData() { return returnData; }
    public boolean isClosed() { return closed; }
    public ClientViewProxy getClientProxy() { return clientProxy; }

    // ---- IFormView ----

    @Override
    public String getPageId() { return showParameter.getPageId(); }

    @Override
    public String getEntityId() {
        FormConfig fc = showParameter.getFormConfig();
        return fc != null && fc.getEntityTypeId() != null ? fc.getEntityTypeId() : showParameter.getFormId();
    }

    @Override
    public FormShowParameter getFormShowParameter() { return showParameter; }

    @Override
    public IDataModel getModel() { return model; }

    @Override
    public IPageCache getPageCache() { return pageCache; }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            c = addControl(new Control(key));
        }
        return (T) c;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> type) {
        if (services.containsKey(type)) return (T) services.get(type);
        if (type.isInstance(clientProxy)) return (T) clientProxy;
        if (type.isInstance(pluginProxy)) return (T) pluginProxy;
        if (type.isInstance(pageCache)) return (T) pageCache;
        if (type.isInstance(model)) return (T) model;
        return null;
    }

    @Override
    public IFormView getParentView() { return SessionManager.getCurrent().getView(showParameter.getParentPageId()); }

    @Override
    public IFormView getMainView() { return SessionManager.getCurrent().getView(showParameter.getRootPageId()); }

    @Override
    public IFormView getView(String pageId) { return SessionManager.getCurrent().getView(pageId); }

    @Override
    public IFormView getViewNoPlugin(String pageId) { return SessionManager.getCurrent().getViewNoPlugin(pageId); }

    /**
     * The host opens the requested form for the user; this stub opens nothing and only fills in a
     * missing parent, root and page id before recording the parameter in shownForms.
     */
    @Override
    public void showForm(FormShowParameter parameter) {
        if (parameter.getParentPageId() == null) parameter.setParentPageId(getPageId());
        if (parameter.getRootPageId() == null) parameter.setRootPageId(showParameter.getRootPageId());
        if (parameter.getPageId() == null) parameter.setPageId("page" + PAGE_SEQ.incrementAndGet());
        shownForms.add(parameter);
    }

    /**
     * The host shows the message box to the user; this stub keeps the text in messages and adds a
     * showMessage action on the client proxy.
     */
    @Override
    public void showMessage(String msg) {
        messages.add(msg);
        clientProxy.addAction("showMessage", msg);
    }

    /**
     * The detail text and message type are ignored here and only the message text is recorded,
     * whereas the host shows them in the box.
     */
    @Override
    public void showMessage(String msg, String detail, MessageTypes type) { showMessage(msg); }

    /**
     * The links, type and listener are dropped by this stub, so closing this box never reaches the
     * listener as it does in the host.
     */
    @Override
    public void showMessage(String msg, List<MessageBoxLink> links, MessageTypes type, ConfirmCallBackListener listener) {
        showMessage(msg);
    }

    @Override
    public void showErrMessage(String msg, String detail) { showMessage(msg); }

    /**
     * The host pops these notifications up for the user; this stub only appends the text, and any
     * delay argument is ignored.
     */
    @Override
    public void showTipNotification(String msg) { tipNotifications.add(msg); }

    @Override
    public void showTipNotification(String msg, Integer delay) { tipNotifications.add(msg); }

    @Override
    public void showErrorNotification(String msg) { errorNotifications.add(msg); }

    @Override
    public void showSuccessNotification(String msg) { successNotifications.add(msg); }

    @Override
    public void showSuccessNotification(String msg, Integer delay) { successNotifications.add(msg); }

    /**
     * The host shows a confirm box and later calls the listener with the user's answer; here the
     * box is only recorded in confirms, and nothing answers it until fireConfirm or answer is
     * called.
     */
    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirms.add(new Confirm(msg, options, ConfirmTypes.Default, listener, null, null));
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        confirms.add(new Confirm(msg, options, types, listener, null, null));
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener,
            Map<Integer, String> btnNames) {
        confirms.add(new Confirm(msg, options, types, listener, btnNames, null));
    }

    @Override
    public void showConfirm(String msg, List<MessageBoxLink> links, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener, Map<Integer, String> btnNames) {
        confirms.add(new Confirm(msg, options, types, listener, btnNames, links));
    }

    /**
     * The host shows the pictures to the user; this stub records only the url array, and the start
     * index is ignored.
     */
    @Override
    public void showPictureView(String[] urls, int index) { pictureViews.add(urls); }

    @SuppressWarnings("unchecked")
    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        returnToParentData = data instanceof Map ? (Map<String, Object>) data : null;
    }

    /** Closes the page as the host does: beforeClosed, then the opener's close callback with the returned data. */
    @Override
    public void close() {
        if (closed) return;
        BeforeClosedEvent be = new BeforeClosedEvent(this);
        for (IFormPlugin p : getPlugins()) p.beforeClosed(be);
        if (be.isCancel()) return;
        closed = true;
        SessionManager.getCurrent().remove(getPageId());
        CloseCallBack cb = showParameter.getCloseCallBack();
        if (cb == null) return;
        IFormView parent = getParentView();
        ClosedCallBackEvent e = new ClosedCallBackEvent(parent, cb.getActionId(), returnData);
        Object target = cb.getPlugin();
        if (target == null && cb.getClassName() != null) {
            try {
                target = Class.forName(cb.getClassName()).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException(ex);
            }
        }
        if (target instanceof IFormPlugin) ((IFormPlugin) target).closedCallBack(e);
        else if (target instanceof ICloseCallBack) ((ICloseCallBack) target).closedCallBack(e);
    }

    /**
     * The host opens or downloads the URL in the user's browser; this stub and download below only
     * append it to openedUrls or downloads.
     */
    @Override
    public void openUrl(String url) { openedUrls.add(url); }

    @Override
    public void download(String url) { downloads.add(url); }

    @Override
    public void previewAttachment(Map<String, Object> attachment) { previewedAttachments.add(attachment); }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String k : keys) {
            visibles.put(k, visible);
            Control c = controls.get(k);
            if (c != null) c.setVisible(visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String k : keys) {
            enables.put(k, enable);
            Control c = controls.get(k);
            if (c != null) c.setEnable(enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String k : keys) enables.put(k + "#" + row, enable);
    }

    /**
     * The host refreshes the controls on the client; this stub refreshes nothing and records an
     * empty string for the whole view, the key, or key#row for one row.
     */
    @Override
    public void updateView() { updatedViews.add(""); }

    @Override
    public void updateView(String key) { updatedViews.add(key); }

    @Override
    public void updateView(String key, int row) { updatedViews.add(key + "#" + row); }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) { controlMetadata.put(key, metadata); }

    @Override
    public void sendFormAction(IFormView view) { sentActionsTo.add(view); }

    /** Runs a registered operation as the host does: beforeDoOperation, the operation, afterDoOperation. */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        invokedOperations.add(operateKey);
        FormOperate op = operations.get(operateKey);
        if (op == null) return null;
        op.setView(this);
        if (this instanceof kd.bos.list.IListView) {
            op.getListSelectedData().clear();
            op.getListSelectedData().addAll(((kd.bos.list.IListView) this).getSelectedRows());
        }
        BeforeDoOperationEventArgs be = new BeforeDoOperationEventArgs(op);
        for (IFormPlugin p : getPlugins()) p.beforeDoOperation(be);
        if (be.isCancel()) return null;
        OperationResult r = op.execute();
        AfterDoOperationEventArgs ae = new AfterDoOperationEventArgs(op, operateKey, r);
        for (IFormPlugin p : getPlugins()) p.afterDoOperation(ae);
        return r;
    }
}
