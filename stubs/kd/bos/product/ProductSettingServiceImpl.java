// Stand-in implementation of the product setting service: hidden controls per form, as the host (test) sets them.
package kd.bos.product;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProductSettingServiceImpl implements ProductSettingService {
    private static final Map<String, List<String>> HIDDEN = new ConcurrentHashMap<>();

    public static void setFormDisVistCtl(String entityId, List<String> controls) {
        HIDDEN.put(entityId, controls);
    }

    @Override
    public List<String> getFormDisVistCtl(String entityId) {
        return new ArrayList<>(HIDDEN.getOrDefault(entityId, new ArrayList<>()));
    }
}
