/*
 * Gives the mobile printer management list the same computed client status as the desktop list.
 * Each fetched row is marked online when its service type is A or its group number is among the
 * online services, and offline otherwise. Unlike the desktop list, the mobile list neither filters
 * nor sorts on the status.
 */
package kd.bos.form.plugin.print;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.plugin.AbstractMobListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.print.service.util.PrintClientUtil;

public class PrinterManageMobileListPlugin extends AbstractMobListPlugin {
    private final static String CLIENT_STATUS = "clientstatus";

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new PrinterManageMobileList());
    }

    private static class PrinterManageMobileList extends ListDataProvider {
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection data = super.getData(start, limit);
            if (data != null && data.size() > 0) {
                DynamicObjectType type = data.getDynamicObjectType();
                DynamicSimpleProperty dynamicSimpleProperty = new DynamicSimpleProperty(CLIENT_STATUS, String.class, "");
                // Adds the status property to the rows' type so that each row can store the
                // computed value.
                type.registerSimpleProperty(dynamicSimpleProperty);
                // The online service list is fetched once for the whole page.
                List<String> onlineService = PrintClientUtil.getAllOnlineService();
                // 客户端状态,服务类型为 A 时默认为在线
                for (DynamicObject row : data) {
                    String serviceN = String.valueOf(row.get("group.number"));
                    String serviceType = String.valueOf(row.get("group.servicetype"));
                    boolean isOnline;
                    if ("A".equals(serviceType)) {
                        isOnline = true;
                    } else {
                        isOnline = onlineService.contains(serviceN);
                    }
                    // Stores the localized online or offline label, using the same resource keys
                    // as the desktop list.
                    row.set(CLIENT_STATUS,
                            isOnline ? ResManager.loadKDString("在线", "PrinterManageListPlugin_0", "bos-noteprint")
                                    : ResManager.loadKDString("离线", "PrinterManageListPlugin_1", "bos-noteprint"));
                }
                return data;
            }
            return data;
        }
    }
}
