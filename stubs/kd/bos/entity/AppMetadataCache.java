// Stand-in for the host platform's application metadata: menus registered per app by whoever plays the host.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppMetadataCache {
    private static final Map<String, List<AppMenuInfo>> MENUS = new ConcurrentHashMap<>();

    public static void registerMenu(String appId, AppMenuInfo menu) {
        MENUS.computeIfAbsent(appId, k -> new ArrayList<>()).add(menu);
    }

    public static List<AppMenuInfo> getAppMenusInfoByAppId(String appId) {
        return appId == null ? new ArrayList<>() : new ArrayList<>(MENUS.getOrDefault(appId, new ArrayList<>()));
    }
}
