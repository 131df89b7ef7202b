// Stand-in for the host platform's parameter reader: bill parameters registered by whoever plays the host.
package kd.bos.param;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import kd.bos.dataentity.entity.DynamicObject;

public class ParameterReader {
    private static final Map<String, DynamicObject> BILL_PARAMS = new ConcurrentHashMap<>();

    public static DynamicObject getBillParameter(String formId) {
        return formId == null ? null : BILL_PARAMS.get(formId);
    }

    public static void setBillParameter(String formId, DynamicObject param) {
        if (param == null) BILL_PARAMS.remove(formId); else BILL_PARAMS.put(formId, param);
    }
}
