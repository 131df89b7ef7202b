// Stand-in for the host platform's application caches: one in-memory map per app id.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCache implements IAppCache {
    private static final Map<String, AppCache> CACHES = new ConcurrentHashMap<>();
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public static IAppCache get(String appId) {
        return CACHES.computeIfAbsent(appId == null ? "" : appId, k -> new AppCache());
    }

    public void put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public <T> T get(String key, Class<T> type) {
        Object v = values.get(key);
        return v == null ? null : type.cast(v);
    }

    public void remove(String key) {
        values.remove(key);
    }
}
