// Stand-in for the host platform's user settings: text settings per user and key, held in memory.
package kd.bos.servicehelper.user;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserConfigServiceHelper {
    private static final Map<String, String> SETTINGS = new ConcurrentHashMap<>();

    public static String getSetting(long userId, String key) {
        return SETTINGS.get(userId + "|" + key);
    }

    public static boolean setSetting(long userId, String key, String value) {
        if (value == null) SETTINGS.remove(userId + "|" + key); else SETTINGS.put(userId + "|" + key, value);
        return true;
    }

    public static void clearSetting(long userId, String key) {
        SETTINGS.remove(userId + "|" + key);
    }
}
