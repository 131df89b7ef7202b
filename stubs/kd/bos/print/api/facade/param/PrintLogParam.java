// Stand-in for the host platform's print operation log parameter.
package kd.bos.print.api.facade.param;

import java.util.Map;

public class PrintLogParam {
    private String entityId;
    private String opName;
    private Map<Object, String> pkBillNoMap;

    public String getEntityId() { return entityId; }
    public void setEntityId(String entityId) { this.entityId = entityId; }
    public String getOpName() { return opName; }
    public void setOpName(String opName) { this.opName = opName; }
    public Map<Object, String> getPkBillNoMap() { return pkBillNoMap; }
    public void setPkBillNoMap(Map<Object, String> pkBillNoMap) { this.pkBillNoMap = pkBillNoMap; }
}
