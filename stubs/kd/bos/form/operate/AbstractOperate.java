// Stand-in for the host platform's AbstractOperate: base of operations (key, name, type, entity, option, parameters).
package kd.bos.form.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public abstract class AbstractOperate {
    private IFormView view;
    private String operateKey;
    private Object operateName;
    private String type;
    private String entityId;
    private OperateOption option = OperateOption.create();
    private Map<String, Object> parameter = new HashMap<>();
    private ListSelectedRowCollection listSelectedData = new ListSelectedRowCollection();

    /** Reads the operation's metadata: key, name, type, entityId. */
    public void initialize(Map<String, Object> opMeta) {
        if (opMeta == null) return;
        if (opMeta.get("key") != null) operateKey = String.valueOf(opMeta.get("key"));
        if (opMeta.get("name") != null) operateName = opMeta.get("name");
        if (opMeta.get("type") != null) type = String.valueOf(opMeta.get("type"));
        if (opMeta.get("entityId") != null) entityId = String.valueOf(opMeta.get("entityId"));
    }

    public IFormView getView() { return view; }
    public void setView(IFormView view) { this.view = view; }
    public String getOperateKey() { return operateKey; }
    public void setOperateKey(String operateKey) { this.operateKey = operateKey; }
    public Object getOperateName() { return operateName; }
    public void setOperateName(Object operateName) { this.operateName = operateName; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getEntityId() { return entityId != null ? entityId : view == null ? null : view.getEntityId(); }
    public void setEntityId(String entityId) { this.entityId = entityId; }
    public OperateOption getOption() { return option; }
    public void setOption(OperateOption option) { this.option = option; }
    public Map<String, Object> getParameter() { return parameter; }
    public ListSelectedRowCollection getListSelectedData() { return listSelectedData; }
    public void setListSelectedData(ListSelectedRowCollection rows) { listSelectedData = rows; }
    public boolean needSelectData() { return true; }
}
