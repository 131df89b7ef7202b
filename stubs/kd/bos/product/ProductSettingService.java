// Stand-in for the host platform's product setting service: controls of a form that must not be shown.
package kd.bos.product;

import java.util.List;

public interface ProductSettingService {
    List<String> getFormDisVistCtl(String entityId);
}
